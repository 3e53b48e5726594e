package com.weltevia.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ShareCompat;
import android.support.v7.app.AlertDialog;

import com.weltevia.R;
import com.weltevia.blueprints.BaseFragment;
import com.weltevia.blueprints.BasePublicActivity;
import com.weltevia.fragments.SignUpFragment1;
import com.weltevia.utilities.AnalyticsUtil;

/**
 * Sign-up conversation in four pages (SignUpFragment1 to 4). The pages keep what the user typed in
 * the public fields here, so the values survive moving between pages.
 */
public class SignUpActivity extends BasePublicActivity {

    public String name, email, phone, callingCode, password;
    public String vc1, vc2, vc3, vc4;
    /**
     * Spinner position of the chosen country on page two; 0 is the placeholder.
     */
    public int callingCodeIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsUtil.logPageOpened("Sign_Up_Page");
        // The first page is not on the back stack, so Back on it closes the activity.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new SignUpFragment1())
                    .commit();
        }
    }

    /**
     * Shows the next page. Each page goes on the back stack, so Back returns to the one before.
     */
    public void changePage(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, fragment)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onBackPressed() {
        // The page saves its entries on Back. Its return value is not used, so every page, the
        // code page included, can be left to correct an earlier entry.
        Fragment f = getSupportFragmentManager().findFragmentById(android.R.id.content);
        if (f instanceof BaseFragment) {
            ((BaseFragment) f).onBackPressed();
        }
        super.onBackPressed();
    }

    public void requestHelp() {
        ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(this);
        builder.setType("message/rfc822");
        builder.addEmailTo("helpdesk@mail.example");
        builder.setSubject("Help Needed: Sign up");
        builder.setChooserTitle("Send email");
        builder.setText("Dear Admin,\nI am having trouble signing up. Please help me resolve this the soonest.");
        builder.startChooser();
    }

    /**
     * The number is already registered: offers the log-in page with the number and password
     * filled in, or Back to stay and change the number.
     */
    public void showRerouteDialog() {
        String message = getString(R.string.register_account_exists).replace("%", callingCode + phone);
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(getString(R.string.register_failed_login), (dialog, id) -> {
                    dialog.dismiss();
                    Intent i = new Intent(this, LoginActivity.class);
                    i.putExtra("phone_number", phone);
                    i.putExtra("password", password);
                    startActivity(i);
                    finish();
                })
                .setNegativeButton(getString(R.string.dialog_back), (dialog, id) -> dialog.dismiss())
                .show();
    }
}
