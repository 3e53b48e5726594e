package com.weltevia.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.weltevia.R;
import com.weltevia.blueprints.BaseActivity;
import com.weltevia.network.RequestHelper;
import com.weltevia.network.apis.DataPageApi;
import com.weltevia.network.blueprints.MObserver;
import com.weltevia.network.response_models.ReferralCode;
import com.weltevia.preferences.UserPreferences;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Invites friends: Invite fetches the user's referral link and shares it as text, as the settings
 * page does.
 */
public class InviteFriendsActivity extends BaseActivity {

    private View btnInvite;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_friends);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.invite_friends_title);
        }
        ((TextView) findViewById(R.id.tvMessage)).setText(getMessage());
        btnInvite = findViewById(R.id.btnInvite);
        btnInvite.setOnClickListener(v -> getReferralCode());
    }

    /**
     * The explanation shown above the button.
     */
    protected int getMessage() {
        return R.string.invite_friends_message;
    }

    /**
     * The button stays disabled while the link is requested, so one tap makes one request.
     */
    private void getReferralCode() {
        btnInvite.setEnabled(false);
        new RequestHelper(this).getBuilder().create(DataPageApi.class).getReferralCode()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
                .subscribe(new MObserver<ReferralCode>() {
                    @Override
                    public void onError(Throwable e) {
                        btnInvite.setEnabled(true);
                        if (!super.onError(e, InviteFriendsActivity.this))
                            Toast.makeText(InviteFriendsActivity.this, getString(R.string.error_unknown), Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onNext(ReferralCode referralCode) {
                        btnInvite.setEnabled(true);
                        share(referralCode.getLink());
                    }
                });
    }

    /**
     * In the invite text every "%" becomes the link and "_1_" the user's name.
     */
    private void share(String link) {
        String fullName = new UserPreferences(this).getFullName();
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, "Invitation from " + fullName);
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.referral_invite_message).replace("%", link).replace("_1_", fullName));
        startActivity(Intent.createChooser(intent, getString(R.string.share_title_invite)));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
