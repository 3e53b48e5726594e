/*
 * Drives the step after sign-up: on creation it sends a registration request built from the
 * intent's phone number, password and email, then waits for the user to type a code into four
 * single-character fields. The server returns a registration id that the verify and resend calls
 * both send back, so the register call must succeed before either can work. A successful verify
 * clears old local data, stores the returned profile in UserPreferences and fires two sync
 * broadcasts. The screen moves on to profile setup only when a contacts-synced broadcast arrives
 * while it is resumed. One progress dialog is reused by every network step, and a 60-second
 * countdown gates the resend button.
 */
package com.weltevia.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.ShareCompat;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.weltevia.R;
import com.weltevia.blueprints.BasePublicActivity;
import com.weltevia.network.RequestHelper;
import com.weltevia.network.apis.AccessApi;
import com.weltevia.network.blueprints.MObserver;
import com.weltevia.network.request.RegisterRequest;
import com.weltevia.network.request.VerifyRequest;
import com.weltevia.network.response_models.ErrorResponse;
import com.weltevia.network.response_models.LoginData;
import com.weltevia.network.response_models.LoginResponse;
import com.weltevia.network.response_models.RegisterData;
import com.weltevia.network.response_models.RegisterResponse;
import com.weltevia.preferences.DevicePreferences;
import com.weltevia.preferences.UserPreferences;
import com.weltevia.receivers.ChannelsSyncStarterReceiver;
import com.weltevia.receivers.ContactsSyncStarterReceiver;
import com.weltevia.storage.DB;
import com.weltevia.storage.models.User;
import com.weltevia.utilities.AnalyticsUtil;
import com.weltevia.utilities.DeviceUtils;
import com.weltevia.utilities.StringHelper;

import java.util.List;

import retrofit.RetrofitError;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Every network callback below is delivered on the main thread through observeOn, so each may
 * touch views and the shared dialog directly.
 */
public class VerificationActivity extends BasePublicActivity {
    private Button btnNext;
    private Button btnHelp;
    private Button btnResend;
    TextView tvResendTimer;
    private ActionBar actBar;
    /**
     * Id returned by the register call and sent back by verify and resend; it stays null until
     * that call succeeds and is replaced by each successful resend.
     */
    String registrationId;
    View root;
    /**
     * Set from the four fields just before verify, and also overwritten by the code carried in a
     * resend response.
     */
    String verificationCode;
    /**
     * Set only when registration fails, together with invalidateOptionsMenu.
     */
    private boolean error;
    EditText etVC1;
    EditText etVC2;
    EditText etVC3;
    EditText etVC4;
    private String calling_code;
    private String partial_phone_number;
    /**
     * Full number, calling code followed by the local part, used for register, the help mail and
     * the account-exists message; partial_phone_number keeps the local part alone for the login
     * screen.
     */
    private String phone_number;
    private String password;
    private String email;
    /**
     * Single dialog shared by register, resend, verify and the post-verify initialisation; each
     * step retitles and shows it, and each exit path dismisses it.
     */
    ProgressDialog pdVerifying;

    AccessApi accessService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsUtil.logPageOpened("Verification_Page");
        setContentView(R.layout.verification_page);


        // Built before requestVerification runs later in this method, since that call uses the
        // client straight away.
        accessService = new RequestHelper(this).getBuilder().create(AccessApi.class);

        etVC1 = (EditText) findViewById(R.id.etVerificationCode1);
        etVC2 = (EditText) findViewById(R.id.etVerificationCode2);
        etVC3 = (EditText) findViewById(R.id.etVerificationCode3);
        etVC4 = (EditText) findViewById(R.id.etVerificationCode4);

        // Each watcher moves focus to the next field once its own field holds exactly one
        // character, so typing 1, 2, 3, 4 fills the boxes in order; the fourth field has no
        // watcher, and focus never moves backwards on delete.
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
                if (s.length() == 1)
                    etVC4.requestFocus();

            }
        });


        btnResend = (Button) findViewById(R.id.btnResend);
        btnHelp = (Button) findViewById(R.id.btnHelp);

        tvResendTimer = (TextView) findViewById(R.id.tvResendTimer);

        Intent i = getIntent();
        calling_code = i.getStringExtra("calling_code");
        // Concatenates calling code and local number, e.g. "44" and "7000" give "447000".
        phone_number = calling_code + i.getStringExtra("phone_number");
        partial_phone_number = i.getStringExtra("phone_number");
        password = i.getStringExtra("password");
        email = i.getStringExtra("email");

        pdVerifying = new ProgressDialog(this);
        pdVerifying.setMessage(getString(R.string.dialog_message_please_wait));

        btnResend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resend();

            }
        });

        btnHelp.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                requestHelp();
            }
        });

        // Registration starts before root and btnNext are looked up, but its callbacks are posted
        // to the main thread and so run only after onCreate returns, when those fields are set.
        requestVerification();

        actBar = getSupportActionBar();
        if (actBar != null) {
            actBar.setDisplayHomeAsUpEnabled(true);
        }

        root = findViewById(R.id.root);
        btnNext = (Button) findViewById(R.id.btnNext);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                processVerification();
            }
        });

    }

    /**
     * Opens a chooser for an email app with a prefilled help message that quotes the full phone
     * number.
     */
    private void requestHelp() {

        ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(this);
        builder.setType("message/rfc822");
        builder.addEmailTo("helpdesk@mail.example");
        builder.setSubject("Help Needed: Sign up | verification");
        builder.setChooserTitle("Send email");
        builder.setText("Dear Admin,\nI am having trouble in getting sms verification. " +
                "Please help me resolve this the soonest. My contact number is : " + phone_number);
        builder.startChooser();

    }


    /**
     * Joins the four fields and checks only the combined length: "1","2","3","4" gives "1234" and
     * proceeds, while three filled fields give length 3 and only a toast appears. The dialog is
     * made non-cancelable so the user cannot act while verify is pending.
     */
    private void processVerification() {
        String uVerificationCode = etVC1.getText().toString() + etVC2.getText().toString() + etVC3.getText().toString() + etVC4.getText().toString();
        if (uVerificationCode.length() == 4) {
            verificationCode = uVerificationCode;
            pdVerifying.setTitle("Verification in progress");
            pdVerifying.setCancelable(false);
            pdVerifying.setMessage(getString(R.string.dialog_message_please_wait));
            pdVerifying.show();
            verify();
        } else {
            Toast.makeText(this, "Must be 4 digits", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sends the entered code with the registration id and this device's id, then chains saving the
     * returned profile before emitting the user.
     */
    private void verify() {
        String deviceId = DeviceUtils.getDeviceId(this);
        new UserPreferences(this);
        DevicePreferences devicePreferences = new DevicePreferences(this);
        String baiduId = devicePreferences.getBaiduId();
        String baiduChannelId = devicePreferences.getBaiduChannelId();
        String fcmId = devicePreferences.getFcmId();

        VerifyRequest verifyRequest = new VerifyRequest();
        verifyRequest.setVerificationCode(verificationCode);
        verifyRequest.setId(registrationId);
        verifyRequest.setDeviceId(deviceId);
        // && binds tighter than ||, so the push ids are attached when both of the first pair are
        // non-empty, or when the third id alone is non-empty. For example, a first id with an
        // empty channel id and no third id attaches nothing. When the ids are attached, all three
        // are set even if some are empty.
        if (!TextUtils.isEmpty(baiduId) && !TextUtils.isEmpty(baiduChannelId)
                || !TextUtils.isEmpty(fcmId)) {
            verifyRequest.setBaiduId(baiduId);
            verifyRequest.setBaiduChannelId(baiduChannelId);
            verifyRequest.setFcmId(fcmId);
        }
        // Because flatMap comes after observeOn, saveUserProfile's database and preference work
        // runs on the main thread, while the verify request itself is subscribed on a new thread.
        accessService.verify(verifyRequest)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
                .flatMap(new Func1<LoginResponse, Observable<User>>() {
                    @Override
                    public Observable<User> call(LoginResponse loginResponse) {
                        return saveUserProfile(loginResponse);
                    }
                })
                .subscribe(new MObserver<User>() {
                    @Override
                    public void onError(Throwable e) {
                        ThrowableExtension.printStackTrace(e);
                        pdVerifying.dismiss();
                        // Inside the anonymous observer this calls MObserver's two-argument
                        // onError; the toast is shown only when that returns false.
                        if (!onError(e, VerificationActivity.this)) {
                            Toast.makeText(getApplicationContext(), "Verification failed", Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onNext(User user) {
                        // The dialog stays up with a new title instead of being dismissed; only
                        // ContactsSyncedListener dismisses it, once the contacts sync reports
                        // back.
                        pdVerifying.setTitle(getString(R.string.dialog_title_initializing));
                        sendBroadcast(new Intent(VerificationActivity.this,
                                ContactsSyncStarterReceiver.class));
                        sendBroadcast(new Intent(VerificationActivity.this,
                                ChannelsSyncStarterReceiver.class));
                    }
                });
    }

    /**
     * Wraps the save in an Observable whose work runs when flatMap subscribes to it, emitting the
     * stored user once and then completing.
     */
    private Observable<User> saveUserProfile(final LoginResponse loginResponse) {
        return Observable
                .create(new Observable.OnSubscribe<User>() {
                    @Override
                    public void call(Subscriber<? super User> subscriber) {
                        LoginData data = loginResponse.getData();
                        // Clear any previous stored data
                        DB.clearPrivateData(getApplicationContext());

                        UserPreferences pm = new UserPreferences(getApplicationContext());
                        // Blanks the past phone number and sets four tooltip flags before the new
                        // profile is copied in.
                        pm.setPastPhoneNumber("");
                        pm.setTooltip1(true);
                        pm.setTooltip3(true);
                        pm.setTooltip4(true);
                        pm.setTooltip5(true);

                        String token = data.getToken();
                        String username = data.getUsername();
                        String password = data.getPassword();
                        User user = data.getUser();

                        int id = user.Id;
                        // Each profile text field goes through StringHelper.getClean before
                        // storage; the stored full name comes from FirstName alone.
                        String fullName = StringHelper.getClean(user.FirstName);
                        String company = StringHelper.getClean(user.Company);
                        String description = StringHelper.getClean(user.Description);
                        String designation = StringHelper.getClean(user.Role);
                        String imageUrl = StringHelper.getClean(user.ImgUrl);
                        String email = StringHelper.getClean(user.EmailId);

                        pm.setToken(token);
                        pm.setPhoneNumber(username);
                        pm.setPassword(password);
                        pm.setId(id);
                        pm.setFullName(fullName);
                        pm.setCompany(company);
                        pm.setDescription(description);
                        pm.setDesignation(designation);
                        pm.setImageUrl(imageUrl);
                        pm.setEmailId(email);
                        // This second setPhoneNumber replaces the username stored a few lines up
                        // with the profile's own phone number.
                        pm.setPhoneNumber(user.PhoneNumber);
                        List<String> devices = user.getDevices();
                        // Marks the push id as registered only when the server's device list
                        // exists and contains this device's id; a null list counts as not
                        // registered.
                        pm.markPushIdRegistered(devices != null &&
                                devices.contains(DeviceUtils.getDeviceId(getApplicationContext())));

                        if (!pm.getPastPhoneNumber().equalsIgnoreCase(username)) {
                            DB.clearPrivateData(getApplicationContext());
                            pm.setPastPhoneNumber("");
                        }

                        subscriber.onNext(user);
                        subscriber.onCompleted();
                    }
                });
    }

    /**
     * Asks the server for a new code for the current registrationId, using the dialog as a
     * non-cancelable blocker until the reply arrives.
     */
    private void resend() {
        pdVerifying.setTitle("Requesting verification code");
        pdVerifying.setCancelable(false);
        pdVerifying.setMessage(getString(R.string.dialog_message_please_wait));
        pdVerifying.show();

        RegisterData registerData = new RegisterData();
        registerData.setId(registrationId);

        accessService.resendOtp(registerData)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
                .subscribe(new MObserver<RegisterResponse>() {
                    @Override
                    public void onError(Throwable e) {
                        ThrowableExtension.printStackTrace(e);
                        pdVerifying.dismiss();
                        if (!super.onError(e, VerificationActivity.this)) {
                            Toast.makeText(getApplicationContext(), "Failed", Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onNext(RegisterResponse registerResponse) {
                        pdVerifying.dismiss();
                        RegisterData data = registerResponse.getRegisterData();
                        // Adopts the id and code from the resend reply, so the next verify sends
                        // the new id.
                        registrationId = data.getId();
                        verificationCode = data.getVerificationCode();
                    }
                });
    }

    /**
     * Final hop of a successful verification: on the contacts-synced broadcast it closes the
     * dialog and opens ProfileSetup flagged as a new user. FLAG_ACTIVITY_CLEAR_TOP clears
     * activities above an existing ProfileSetup in the task, and finish removes this screen.
     */
    private BroadcastReceiver ContactsSyncedListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            pdVerifying.dismiss();
            Intent i = new Intent(VerificationActivity.this, ProfileSetup.class);
            i.putExtra("new_user", true);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only while resumed and unregistered in onPause, so a contacts-synced
        // broadcast sent while this screen is paused does not reach it.
        registerReceiver(ContactsSyncedListener, new IntentFilter("com.weltevia.broadcast.contacts.synced"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(ContactsSyncedListener);
    }

    @Override
    protected void onDestroy() {
        // Stops the countdown so no further ticks write to this screen's views after it is
        // destroyed.
        cdt.cancel();
        super.onDestroy();
    }

    /**
     * Counts down 60 seconds in one-second ticks, and each tick formats the whole seconds left
     * into the message; for example, 45600 ms gives 45. When it finishes, the resend button
     * replaces the timer text.
     */
    CountDownTimer cdt = new CountDownTimer(60000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            String text = getString(R.string.info_message_sms_time);
            text = String.format(text, (int) (millisUntilFinished / 1000));
            tvResendTimer.setText(text);
        }

        @Override
        public void onFinish() {
            btnResend.setVisibility(View.VISIBLE);
            tvResendTimer.setVisibility(View.GONE);
        }
    };

    private void startTimer() {
        btnResend.setVisibility(View.GONE);
        tvResendTimer.setVisibility(View.VISIBLE);
        String text = getString(R.string.info_message_sms_time);
        // Sets the starting value of 60 directly so the label is filled before the timer's first
        // tick.
        text = String.format(text, 60);
        tvResendTimer.setText(text);
        cdt.start();
    }

    /**
     * Starts the resend countdown and sends the registration request; the id it returns is what
     * verify and resend later send back.
     */
    private void requestVerification() {
        startTimer();

        pdVerifying.dismiss();

        pdVerifying.setTitle(getString(R.string.progress_dialog_title_requesting_verification));
        pdVerifying.show();

        RegisterRequest registerRequest = new RegisterRequest(phone_number, password, email);

        accessService.register(registerRequest)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
                .subscribe(new MObserver<RegisterResponse>() {
                    @Override
                    public void onNext(RegisterResponse registerResponse) {
                        pdVerifying.dismiss();
                        registrationId = registerResponse.getRegisterData().getId();
                    }

                    @Override
                    public void onError(Throwable e) {
                        pdVerifying.dismiss();
                        // When MObserver's handler returns true the user is sent back to
                        // registration; otherwise only RetrofitError failures go to
                        // handleFailedRegistration, and any other error just closes the dialog.
                        if (super.onError(e, VerificationActivity.this)) {
                            goToRegisterPage();
                        } else if (e instanceof RetrofitError) {
                            handleFailedRegistration((RetrofitError) e);
                        }
                    }
                });

    }

    /**
     * Hides the form, sets the error flag and retitles the bar, then reads the error body. A
     * USER_EXISTS code in any case offers login, and any other code shows a generic toast and
     * closes the screen.
     */
    private void handleFailedRegistration(retrofit.RetrofitError e) {
        root.setVisibility(View.INVISIBLE);
        error = true;
        invalidateOptionsMenu();
        if (actBar != null) {
            actBar.setTitle("Sign Up Failed");
        }
        String errorMsgUnknown = getString(R.string.error_register_unknown);

        ErrorResponse loginError;
        // A null body makes getErrorCode throw, and that, like any parse failure, falls into the
        // catch with the same generic message and finish.
        try {
            loginError = (ErrorResponse) e.getBodyAs(ErrorResponse.class);
            if (loginError.getErrorCode() != null && loginError.getErrorCode().equalsIgnoreCase("USER_EXISTS")) {
                showRerouteDialog();
            } else {
                Toast.makeText(this, errorMsgUnknown, Toast.LENGTH_LONG).show();
                finish();
            }
        } catch (Exception e1) {
            ThrowableExtension.printStackTrace(e1);
            Toast.makeText(this, errorMsgUnknown, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    private void showRerouteDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        String message = getResources().getString(R.string.register_account_exists);
        String strLogin = getResources().getString(R.string.register_failed_login);
        String strBack = getResources().getString(R.string.dialog_back);

        // Replaces every '%' in the resource text with the full number, e.g. "% is registered"
        // becomes "447000 is registered".
        message = message.replace("%", phone_number);

        // Every way out of the dialog finishes this screen: login first opens LoginActivity, while
        // back and cancel just close.
        alertDialogBuilder.setMessage(message)
                .setPositiveButton(strLogin, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        goToLoginPage();
                        finish();
                    }
                })
                .setNegativeButton(strBack, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        finish();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        finish();
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    private void goToRegisterPage() {
        Intent i = new Intent(this, RegistrationActivity.class);
        startActivity(i);
        finish();
    }

    private void goToLoginPage() {
        Intent i = new Intent(this, LoginActivity.class);
        // Passes the local number without the calling code, plus the password, to prefill the
        // login screen.
        i.putExtra("phone_number", partial_phone_number);
        i.putExtra("password", password);
        startActivity(i);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up navigation finishes the screen, and super still runs afterwards.
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

}
