/*
 * Handles a password reset through an SMS code for the phone number passed in the "phoneNumber"
 * intent extra. On creation it asks the server to send a code, stores the returned registration id
 * and starts a 60-second countdown before Resend reappears. The user fills four single-character
 * code boxes and a new password; Next joins the boxes, validates both fields and sends id, code
 * and password to resetPassword. A USER_NONEXISTS error on the code request opens a dialog that
 * can return RESULT_OK to the caller for sign-up, while other failures show a toast and close.
 * Help opens an email chooser prefilled with the phone number.
 */
package com.weltevia.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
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
import com.weltevia.utilities.AnalyticsUtil;

import retrofit.RetrofitError;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ForgotPasswordActivity extends BasePublicActivity {

    public static final int NOT_FOUND = 8867;
    public static final int RESET = 8856;

    /**
     * getStringExtra returns null when the extra is absent, and phoneNumber then goes into the
     * request and the help text as null.
     */
    private Intent callingIntenet;
    private String phoneNumber;
    private Button btnNext;
    private Button btnResend;
    private Button btnHelp;
    /**
     * Taken from the forgotPassword response and null until that response arrives. resetPassword
     * sends whatever value is held at that moment.
     */
    private String registrationId;
    TextView tvResendTimer;
    String verificationCode;
    EditText etPassword, etVC1, etVC2, etVC3, etVC4;
    String password;
    AccessApi accessService;

    /**
     * Counts down 60000 ms in 1000 ms ticks. The single instance is restarted by each call to
     * startTimer.
     */
    CountDownTimer cdt = new CountDownTimer(60000, 1000) {

        public void onTick(long millisUntilFinished) {
            String text = getString(R.string.info_message_sms_time);
            // Converts the remaining milliseconds to whole seconds for the label, for example
            // 45300 ms becomes 45.
            text = String.format(text, (int) (millisUntilFinished / 1000));
            tvResendTimer.setText(text);
        }

        // When the countdown ends, the label is swapped for the Resend button.
        public void onFinish() {
            btnResend.setVisibility(View.VISIBLE);
            tvResendTimer.setVisibility(View.GONE);
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);

        accessService = new RequestHelper(this).getBuilder().create(AccessApi.class);
        AnalyticsUtil.logPageOpened("Reset_Password_Page");
        callingIntenet = getIntent();
        phoneNumber = callingIntenet.getStringExtra("phoneNumber");
        etVC1 = (EditText) findViewById(R.id.etVerificationCode1);
        etVC2 = (EditText) findViewById(R.id.etVerificationCode2);
        etVC3 = (EditText) findViewById(R.id.etVerificationCode3);
        etVC4 = (EditText) findViewById(R.id.etVerificationCode4);

        // Typing a character moves focus to the next box. The fourth box has no watcher because it
        // is the last, and deleting text does not move focus back.
        etVC1.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.length() == 1) {
                    etVC2.requestFocus();
                }
            }
        });

        etVC2.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.length() == 1) {
                    etVC3.requestFocus();
                }
            }
        });

        etVC3.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.length() == 1) {
                    etVC4.requestFocus();
                }
            }
        });

        etPassword = (EditText) findViewById(R.id.etPassword);
        btnNext = (Button) findViewById(R.id.btnNext);
        btnResend = (Button) findViewById(R.id.btnResend);
        btnHelp = (Button) findViewById(R.id.btnHelp);
        tvResendTimer = (TextView) findViewById(R.id.tvResendTimer);


        // attempt to resetPassword
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The code is the plain concatenation of the boxes, so "1", "2", "" and "4" give
                // "124". That fails the four-character check in isFormValid.
                verificationCode = etVC1.getText().toString()
                        + etVC2.getText().toString()
                        + etVC3.getText().toString()
                        + etVC4.getText().toString();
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

        // request for sms immediately
        requestVerification();
    }

    private void requestHelp() {
        ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(this);
        // The message/rfc822 type limits the chooser to apps that handle email.
        builder.setType("message/rfc822");
        builder.addEmailTo("support@mailhost.example");
        builder.setSubject("Help Needed: Reset password verification");
        builder.setChooserTitle("Send email");
        builder.setText("Dear Admin,\n" +
                "I am having trouble in getting sms verification. " +
                "Please help me resolve this the soonest. " +
                "My contact number is : " + phoneNumber);
        builder.startChooser();
    }

    private void requestVerification() {
        // The timer starts before the request, so Resend stays hidden for the full 60 seconds even
        // if the request fails.
        startTimer();

        ForgotPasswordRequest request = new ForgotPasswordRequest(phoneNumber);
        accessService.forgotPassword(request)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
                .subscribe(new MObserver<ForgotPasswordResponse>() {
                    @Override
                    public void onNext(ForgotPasswordResponse data) {
                        registrationId = data.getData().getId();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // When the base handler returns true the screen finishes, but the
                        // RetrofitError handling below still runs afterwards.
                        if (super.onError(e, ForgotPasswordActivity.this)) {
                            finish();
                        }

                        if (e instanceof RetrofitError) {
                            handleFailedPasswordReset((RetrofitError) e);
                        }
                    }
                });
    }

    private void handleFailedPasswordReset(RetrofitError e) {
        String errorMsgUnknown = "Failed";

        try {
            // Any exception here, including a body that cannot be parsed or yields null, falls to
            // the catch block, which shows a toast and closes the screen.
            ErrorResponse loginError = (ErrorResponse) e.getBodyAs(ErrorResponse.class);

            // The error code is compared case-insensitively, and only USER_NONEXISTS leads to the
            // sign-up dialog.
            if (loginError.getErrorCode() != null && loginError.getErrorCode().equalsIgnoreCase("USER_NONEXISTS")) {
                showRerouteDialog();
            } else {
                Toast.makeText(this, errorMsgUnknown, Toast.LENGTH_LONG).show();
                finish();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(this, errorMsgUnknown, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    private void showRerouteDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        String message = getResources().getString(R.string.dialog_message_unregistered);
        String strSignUp = getResources().getString(R.string.dialog_signup);
        String strBack = getResources().getString(R.string.dialog_back);

        // Every "%" in the resource text is replaced with the phone number.
        message = message.replace("%", phoneNumber);

        alertDialogBuilder
                .setMessage(message)
                .setPositiveButton(strSignUp,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                goToSignUpPage();
                                finish();
                            }
                        }
                )
                .setNegativeButton(strBack,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                finish();
                            }
                        }
                ).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                finish();
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    private void goToSignUpPage() {
        Intent intent = new Intent();
        // An empty result intent with RESULT_OK is what tells the caller that sign-up was chosen.
        // It reaches the caller only if this screen was started for a result.
        setResult(RESULT_OK, intent);
        finish();
    }

    private void startTimer() {
        btnResend.setVisibility(View.GONE);
        tvResendTimer.setVisibility(View.VISIBLE);

        String text = getString(R.string.info_message_sms_time);
        // The label is filled with 60 right away, so it shows a value before the first tick.
        text = String.format(text, 60);
        tvResendTimer.setText(text); // initial 60s

        cdt.start();
    }

    @Override
    protected void onDestroy() {
        // Cancelling the countdown stops onTick and onFinish from touching views after the
        // activity is destroyed.
        cdt.cancel();
        super.onDestroy();
    }

    private void resetPassword() {
        // Sends the registration id from the latest verification response together with the joined
        // code and the new password.
        ResetPasswordRequest request = new ResetPasswordRequest(registrationId, verificationCode, password);
        accessService.resetPassword(request)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
                .subscribe(new MObserver<Void>() {
                    @Override
                    public void onNext(Void aVoid) {
                        Toast.makeText(getApplicationContext(), "Please log in with your new password", Toast.LENGTH_LONG).show();
                        finish();
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        if (!super.onError(e, ForgotPasswordActivity.this)) {
                            Toast.makeText(getApplicationContext(), "Failed. Try again.", Toast.LENGTH_LONG).show();
                        }
                        // The screen closes on every error, whether or not the base handler took
                        // it.
                        finish();
                    }
                });
    }

    /**
     * Both checks always run, so both errors can show at once. The code error is placed on the
     * last box. Only length is checked: "12a4" passes, and a password passes at exactly 8
     * characters.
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
