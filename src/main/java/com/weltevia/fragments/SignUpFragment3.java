/*
 * Third sign-up page: the user enters a password, sees its length update as they type and can
 * toggle whether it is masked, while the page shows the calling code and phone number saved by the
 * previous page. The password is written to SignUpActivity's password field on both next and back,
 * and onViewCreated restores it from there. Next accepts only passwords of at least 6 characters
 * and then opens SignUpFragment4.
 */
package com.weltevia.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.weltevia.R;
import com.weltevia.activities.SignUpActivity;
import com.weltevia.blueprints.BaseFragment;

public class SignUpFragment3 extends BaseFragment {

    Button btnNext;
    TextView tvHelp;
    EditText etPassword;
    /**
     * Set in onCreate and used by all listeners; the host activity must be a SignUpActivity.
     */
    private SignUpActivity context;
    private TextView tvUserId;
    private TextView tvTogglePasswordVisibilty;
    private TextView tvPasswordCount;
    /**
     * Each tap flips this before choosing the input type, so starting from true the first tap
     * hides the text and sets the label to "show".
     */
    boolean isPasswordVisible = true;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = (SignUpActivity) getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_sign_up_page_3, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        btnNext = (Button) view.findViewById(R.id.btnNext);
        tvHelp = (TextView) view.findViewById(R.id.tvHelpMe);
        tvHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.requestHelp();
            }
        });
        etPassword = (EditText) view.findViewById(R.id.etPassword);
        tvUserId = (TextView) view.findViewById(R.id.tvUserId);
        tvTogglePasswordVisibilty = (TextView) view.findViewById(R.id.tvTogglePasswordVisibilty);
        tvPasswordCount = (TextView) view.findViewById(R.id.tvPasswordCount);

        // The password is restored before the watcher is attached, so the counter is set here
        // directly.
        etPassword.setText(context.password);
        // Concatenating with "" turns the length into text, e.g. a restored 7-character password
        // shows "7".
        tvPasswordCount.setText("" + etPassword.length());
        etPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // s is the whole current text, so this shows the total length after each edit, not
                // the size of the change.
                tvPasswordCount.setText("" + s.length());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        tvTogglePasswordVisibilty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isPasswordVisible = !isPasswordVisible;
                if (isPasswordVisible) {
                    tvTogglePasswordVisibilty.setText(getString(R.string.sign_up_conv_page_3_hide_password));
                    // The visible-password variation shows the characters, while the password
                    // variation below masks them.
                    etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else {
                    tvTogglePasswordVisibilty.setText(getString(R.string.sign_up_conv_page_3_show_password));
                    etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
            }
        });

        // Every "%" is replaced by the calling code, a space and the phone number, e.g. "+44
        // 7123456".
        tvUserId.setText(getString(R.string.sign_up_conv_user_id).replace("%", context.callingCode + " " + context.phone));


        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isFormValid()) {
                    goToNextPage();
                }
            }
        });


    }

    /**
     * Clears the previous error, then rejects an empty password or one shorter than 6 characters
     * (5 fails, 6 passes); only length is checked.
     */
    private boolean isFormValid() {
        boolean valid = false;

        etPassword.setError(null);

        if (etPassword.length() == 0) {
            etPassword.setError(getString(R.string.form_error_password_empty));
            etPassword.requestFocus();
        } else if (etPassword.length() < 6) {
            etPassword.setError(getString(R.string.form_error_password_invalid));
            etPassword.requestFocus();
        } else
            valid = true;

        return valid;
    }

    private void goToNextPage() {
        // Stored before the page change so the following pages can read it from the activity.
        context.password = etPassword.getText().toString();
        context.changePage(new SignUpFragment4());
    }

    @Override
    public boolean onBackPressed() {
        // Saving here lets onViewCreated restore the password when the user returns to this page.
        context.password = etPassword.getText().toString();

        return super.onBackPressed();
    }
}
