/*
 * Resets the password of the phone number stored in UserPreferences using a four-digit SMS code.
 * As soon as the screen opens it requests a code and starts a 60-second timer that hides the
 * resend button. The response supplies a registration id, which resetPassword later sends together
 * with the code and the new password. Both requests run on a new thread and report back on the
 * main thread. A help button opens an email chooser that includes the phone number.
 */
package com.weltevia.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.ShareCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.weltevia.R;
import com.weltevia.blueprints.BasePublicActivity;
import com.weltevia.network.RequestHelper;
import com.weltevia.network.apis.AccessApi;
import com.weltevia.network.blueprints.MObserver;
import com.weltevia.network.request.ForgotPasswordRequest;
import com.weltevia.network.request.ResetPasswordRequest;
import com.weltevia.network.response_models.ErrorResponse;
import com.weltevia.network.response_models.ForgotPasswordResponse;
import com.weltevia.preferences.UserPreferences;

import retrofit.RetrofitError;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ChangePasswordActivity extends BasePublicActivity {
    EditText etVC1;
    EditText etVC2;
    EditText etVC3;
    EditText etVC4;
    EditText etPassword;
    AccessApi accessService;
    String verificationCode;
    String password;
    private Button btnNext;
    private Button btnHelp;
    private String phoneNumber;
    private Button btnResend;
    private String registrationId;
    TextView tvResendTimer;
    // Counts down the 60 seconds before the code can be requested again
    CountDownTimer cdt = new CountDownTimer(60000, 1000) {

        public void onTick(long millisUntilFinished) {
            String text = getString(R.string.info_message_sms_time);
            text = text.format(text, (int) (millisUntilFinished / 1000));
            tvResendTimer.setText(text);
        }

        // The resend button comes back only after the full minute has passed.
        public void onFinish() {
            btnResend.setVisibility(View.VISIBLE);
            tvResendTimer.setVisibility(View.GONE);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);
        RequestHelper requestHelper = new RequestHelper(this);
        this.accessService = requestHelper.getBuilder().create(AccessApi.class);
        UserPreferences prefs = new UserPreferences(this);
        phoneNumber = prefs.getPhoneNumber();

        etVC1 = (EditText) findViewById(R.id.etVerificationCode1);
        etVC2 = (EditText) findViewById(R.id.etVerificationCode2);
        etVC3 = (EditText) findViewById(R.id.etVerificationCode3);
        etVC4 = (EditText) findViewById(R.id.etVerificationCode4);

        // Moves focus to the next box once this one holds a character, so the four boxes can be
        // typed in one go. The last box has no watcher because no box follows it.
        etVC1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 1)
                    etVC2.requestFocus();
            }
        });
        etVC2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 1)
                    etVC3.requestFocus();
            }
        });
        etVC3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 1) {
                    etVC4.requestFocus();
                }
            }
        });
        etPassword = (EditText) findViewById(R.id.etPassword);
        btnNext = (Button) findViewById(R.id.btnNext);
        btnResend = (Button) findViewById(R.id.btnResend);
        btnHelp = (Button) findViewById(R.id.btnHelp);
        tvResendTimer = (TextView) findViewById(R.id.tvResendTimer);

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The code is the four boxes joined in order, so boxes holding "1", "2", "3" and
                // "4" give "1234".
                verificationCode = etVC1.getText().toString() + etVC2.getText().toString() + etVC3.getText().toString() + etVC4.getText().toString();
                password = etPassword.getText().toString();
                if (isFormValid()) {
                    resetPassword();
                }

            }
        });
        btnResend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestVerification();
            }
        });
        btnHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestHelp();
            }
        });
        // A code is requested as soon as the screen opens, without waiting for a click.
        requestVerification();

    }

    @Override
    protected void onDestroy() {
        // Stops the timer so it no longer updates views after the activity is gone.
        cdt.cancel();
        super.onDestroy();
    }

    private void requestHelp() {
        ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(this);
        // The "message/rfc822" type limits the chooser to apps that can send email.
        builder.setType("message/rfc822");
        builder.addEmailTo("support@tradehub.example");
        builder.setSubject("Help Needed: Change password verification");
        builder.setChooserTitle("Send email");
        builder.setText("Dear Admin,\nI am having trouble in getting sms verification. Please help me resolve this the soonest. My contact number is : " + phoneNumber);
        builder.startChooser();
    }

    private void requestVerification() {
        // The timer is started before the request, so resend is hidden even if the request fails.
        startTimer();

        ForgotPasswordRequest request = new ForgotPasswordRequest(phoneNumber);

        accessService.forgotPassword(request).observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread()).subscribe(new MObserver<ForgotPasswordResponse>() {
            @Override
            public void onNext(ForgotPasswordResponse data) {
                // resetPassword sends registrationId as stored here, so it stays null until this
                // response has arrived.
                registrationId = data.getData().getId();
            }

            @Override
            public void onError(Throwable e) {
                // When the shared MObserver handler returns true the screen closes; a
                // RetrofitError is then handled as well.
                if (super.onError(e, ChangePasswordActivity.this)) {
                    finish();
                }
                if (e instanceof RetrofitError) {
                    handleFailedPasswordReset((RetrofitError) e);
                }

            }
        });

    }

    /**
     * Both paths show "Failed" and close the screen; the catch covers a body that cannot be read
     * as ErrorResponse.
     */
    private void handleFailedPasswordReset(RetrofitError e) {
        ErrorResponse errorResponse = null;
        String errorMsgUnknown = "Failed";
        try {
            errorResponse = (ErrorResponse) e.getBodyAs(ErrorResponse.class);


            Toast.makeText(ChangePasswordActivity.this, errorMsgUnknown, Toast.LENGTH_LONG).show();
            finish();


        } catch (Exception e1) {
            e1.printStackTrace();
            Toast.makeText(ChangePasswordActivity.this, errorMsgUnknown, Toast.LENGTH_LONG).show();
            finish();
        }
    }


    private void goToSignUpPage() {
        Intent i = new Intent();
        setResult(RESULT_OK, i);
        finish();
    }

    private void startTimer() {
        btnResend.setVisibility(View.GONE);
        tvResendTimer.setVisibility(View.VISIBLE);
        String text = getString(R.string.info_message_sms_time);
        // The text shows 60 straight away rather than waiting for the first tick.
        text = text.format(text, 60);
        tvResendTimer.setText(text);
        cdt.start();
    }


    private void resetPassword() {
        ResetPasswordRequest request = new ResetPasswordRequest(registrationId, verificationCode, password);

        accessService.resetPassword(request).observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread()).subscribe(new MObserver<Void>() {
            @Override
            public void onNext(Void aVoid) {
                Toast.makeText(getApplicationContext(), "Success", Toast.LENGTH_LONG).show();
                finish();
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                // A toast and finish follow only when the shared MObserver handler returns false.
                if (!super.onError(e, ChangePasswordActivity.this)) {
                    Toast.makeText(getApplicationContext(), "Failed. Try again.", Toast.LENGTH_LONG).show();
                    finish();
                }

            }
        });


    }

    /**
     * Both checks always run, so both errors can show at the same time. The code must be exactly 4
     * characters, with the error placed on the last box, and the password at least 8. A field's
     * error is cleared once it passes.
     */
    private boolean isFormValid() {
        boolean valid = true;
        if (verificationCode.length() != 4) {
            etVC4.setError("Verification code must be 4 digits.");
            valid = false;
        } else {
            etVC4.setError(null);
        }
        if (password.length() < 8) {
            etPassword.setError("Password must be at least 8 characters.");
            valid = false;
        } else {
            etPassword.setError(null);
        }
        return valid;
    }

}
