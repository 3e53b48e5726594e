/*
 * Runs the last sign-up step: it submits the collected registration details, reads a four-digit
 * code typed into four single-character fields, and verifies it. The host SignUpActivity supplies
 * the phone, password, email and name, and holds the typed digits across back navigation. The
 * register response provides registrationId, which verify and resend send back to the server. A
 * verified login is written to UserPreferences, contact and channel sync broadcasts are sent, and
 * ProfileSetup opens. A sixty-second CountDownTimer hides the resend button until it finishes.
 */
package com.weltevia.fragments;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.weltevia.R;
import com.weltevia.activities.ProfileSetup;
import com.weltevia.activities.RegistrationActivity;
import com.weltevia.activities.SignUpActivity;
import com.weltevia.activities.TermsActivity;
import com.weltevia.blueprints.BaseFragment;
import com.weltevia.network.RequestHelper;
import com.weltevia.network.apis.AccessApi;
import com.weltevia.network.blueprints.MObserver;
import com.weltevia.network.request.RegisterRequest;
import com.weltevia.network.request.VerifyRequest;
import com.weltevia.network.response_models.ErrorResponse;
import com.weltevia.network.response_models.IndustryType;
import com.weltevia.network.response_models.LoginData;
import com.weltevia.network.response_models.LoginResponse;
import com.weltevia.network.response_models.RegisterData;
import com.weltevia.network.response_models.RegisterResponse;
import com.weltevia.preferences.DevicePreferences;
import com.weltevia.preferences.PopupPreferences;
import com.weltevia.preferences.UserPreferences;
import com.weltevia.receivers.ChannelsSyncStarterReceiver;
import com.weltevia.receivers.ContactsSyncStarterReceiver;
import com.weltevia.storage.DB;
import com.weltevia.storage.models.User;
import com.weltevia.utilities.DeviceUtils;
import com.weltevia.utilities.LogUtil;
import com.weltevia.utilities.StringHelper;

import java.util.List;

import retrofit.RetrofitError;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class SignUpFragment4 extends BaseFragment {

    /**
     * Host activity, cast in onCreate; hosting this fragment in any other activity fails there
     * with a ClassCastException.
     */
    private SignUpActivity context;

    /**
     * One dialog reused for each phase (requesting, verifying, initializing); each phase resets
     * its title before showing it.
     */
    private ProgressDialog pdVerifying;

    /**
     * Server-side id of the pending registration, set from the register or resend response and
     * sent with verify and resend requests.
     */
    private String registrationId;

    /**
     * Code sent in the verify request; processVerification assigns the typed digits just before
     * verify runs, replacing any value a resend response stored.
     */
    private String verificationCode;

    private TextView tvUserId;
    private TextView tvResendTimer;
    private Button btnResend;
    Button btnNext;
    TextView tvHelp;
    EditText etVC1, etVC2, etVC3, etVC4;

    private AccessApi accessService;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getActivity is read here, so the fields built from context are ready before
        // onViewCreated uses them.
        context = (SignUpActivity) getActivity();
        pdVerifying = new ProgressDialog(context);
        pdVerifying.setMessage(getString(R.string.dialog_message_please_wait));
        accessService = new RequestHelper(context).getBuilder().create(AccessApi.class);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sign_up_page_4, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        btnNext = (Button) view.findViewById(R.id.btnNext);

        tvHelp = (TextView) view.findViewById(R.id.tvHelpMe);
        tvHelp.setOnClickListener(v -> context.requestHelp());

        tvUserId = (TextView) view.findViewById(R.id.tvUserId);
        LogUtil.log("User Id tv: " + tvUserId);
        // The resource text's "%" is replaced with the calling code, a space and the phone, so
        // calling code "91" and phone "12345" give "91 12345" in place of "%".
        String text = getString(R.string.sign_up_conv_user_id).replace("%", context.callingCode + " " + context.phone);
        LogUtil.log("Text: " + text);
        tvUserId.setText(text);

        tvResendTimer = (TextView) view.findViewById(R.id.tvResendTimer);

        btnResend = (Button) view.findViewById(R.id.btnResend);

        etVC1 = (EditText) view.findViewById(R.id.etVerificationCode1);
        etVC2 = (EditText) view.findViewById(R.id.etVerificationCode2);
        etVC3 = (EditText) view.findViewById(R.id.etVerificationCode3);
        etVC4 = (EditText) view.findViewById(R.id.etVerificationCode4);

        view.findViewById(R.id.tvTerms).setOnClickListener(v -> {
            Intent i = new Intent(context, TermsActivity.class);
            this.startActivity(i);
        });

        // Restores digits saved by onBackPressed; the auto-advance watchers below are added
        // afterwards, and they also check focus, so restoring does not move focus.
        etVC1.setText(context.vc1);
        etVC2.setText(context.vc2);
        etVC3.setText(context.vc3);
        etVC4.setText(context.vc4);

        btnResend.setOnClickListener(v -> SignUpFragment4.this.resend());

        // Verification starts only after all four fields hold exactly one character.
        btnNext.setOnClickListener(v -> {
            if(isFormValid())
                processVerification();
        });

        etVC1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Focus must be on this field, so only typing advances the cursor; a one-character
                // entry moves focus to the next field.
                if ((context.getCurrentFocus() == etVC1) && (editable.length() == 1)) {
                    etVC2.requestFocus();
                }
            }
        });

        etVC2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if ((context.getCurrentFocus() == etVC2) && (editable.length() == 1)) {
                    etVC3.requestFocus();
                }
            }
        });

        etVC3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if ((context.getCurrentFocus() == etVC3) && (editable.length() == 1)) {
                    etVC4.requestFocus();
                }
            }
        });

        // Backspace on an already empty field clears the previous field and moves focus back to
        // it; returning false lets the key event continue to normal handling.
        etVC2.setOnKeyListener((v, keyCode, event) -> {
            if ((context.getCurrentFocus() == etVC2) && (keyCode == KeyEvent.KEYCODE_DEL) && (event.getAction() == KeyEvent.ACTION_DOWN) && (etVC2.length() == 0)) {
                etVC1.setText(null);
                etVC1.requestFocus();
            }
            return false;
        });

        etVC3.setOnKeyListener((v, keyCode, event) -> {
            if ((context.getCurrentFocus() == etVC3) && (keyCode == KeyEvent.KEYCODE_DEL) && (event.getAction() == KeyEvent.ACTION_DOWN) && (etVC3.length() == 0)) {
                etVC2.setText(null);
                etVC2.requestFocus();
            }
            return false;
        });

        etVC4.setOnKeyListener((v, keyCode, event) -> {
            if ((context.getCurrentFocus() == etVC4) && (keyCode == KeyEvent.KEYCODE_DEL) && (event.getAction() == KeyEvent.ACTION_DOWN) && (etVC4.length() == 0)) {
                etVC3.setText(null);
                etVC3.requestFocus();
            }
            return false;
        });

        // Registration is submitted each time the view is created, which also starts the resend
        // countdown.
        requestVerification();
    }

    /**
     * Counts down sixty seconds in one-second ticks; isAdded checks stop ticks from touching views
     * or resources after the fragment is detached.
     */
    CountDownTimer cdt = new CountDownTimer(60000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            if(isAdded()) {
                String text = getString(R.string.sign_up_conv_page_4_note);
                // Whole seconds left replace "%": 42500 ms remaining gives 42500 / 1000 = 42.
                text = text.replace("%", "" + (int) (millisUntilFinished / 1000));
                tvResendTimer.setText(text);
            }
        }

        @Override
        public void onFinish() {
            if(isAdded()) {
                // When the countdown ends, the resend button replaces the timer text.
                btnResend.setVisibility(View.VISIBLE);
                tvResendTimer.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Valid only when each of the four fields holds exactly one character; the single error
     * message is shown on the last field, which also takes focus.
     */
    private boolean isFormValid() {
        boolean formValid = true;

        etVC4.setError(null);
        if(etVC1.length()!=1 || etVC2.length()!=1 || etVC3.length()!=1 || etVC4.length()!=1) {
            etVC4.setError(getString(R.string.form_error_verification_code_short));
            etVC4.requestFocus();
            formValid = false;
        }

        return formValid;
    }

    private void processVerification() {
        String vc1 = etVC1.getText().toString();
        String vc2 = etVC2.getText().toString();
        String vc3 = etVC3.getText().toString();
        String vc4 = etVC4.getText().toString();

        // Digits are joined in field order, so entries 1, 2, 3, 4 give "1234".
        String uVerificationCode = vc1+vc2+vc3+vc4;
        if(uVerificationCode.length()==4) {
            this.verificationCode = uVerificationCode;
            pdVerifying.setTitle("Verification in progress");
            pdVerifying.setCancelable(false);
            pdVerifying.setMessage(getString(R.string.dialog_message_please_wait));
            pdVerifying.show();
            verify();
        }
        else {
            Toast.makeText(context, "Must be 4 digits", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds the verify request from the typed code, registrationId and the device id, then saves
     * the returned login before moving on.
     */
    private void verify() {
        String deviceId = DeviceUtils.getDeviceId(context);
        UserPreferences prefs = new UserPreferences(context);
        DevicePreferences pref = new DevicePreferences(context);
        String baiduId = pref.getBaiduId();
        String baiduChannelId = pref.getBaiduChannelId();
        String fcmId = pref.getFcmId();

        VerifyRequest verifyRequest = new VerifyRequest();
        verifyRequest.setVerificationCode(verificationCode);
        verifyRequest.setId(registrationId);
        verifyRequest.setDeviceId(deviceId);

        // The push ids are attached only when both Baidu ids are non-empty or the FCM id is
        // non-empty; if only the FCM id is set, the Baidu fields are still sent with their empty
        // values.
        if((!TextUtils.isEmpty(baiduId) && !TextUtils.isEmpty(baiduChannelId)) || !TextUtils.isEmpty(fcmId)) {
            verifyRequest.setBaiduId(baiduId);
            verifyRequest.setBaiduChannelId(baiduChannelId);
            verifyRequest.setFcmId(fcmId);
        }

        accessService.verify(verifyRequest)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
                .flatMap(loginResponse -> saveUserProfile(loginResponse))
                .subscribe(new MObserver<User>() {
                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        pdVerifying.dismiss();

                        // A toast appears only when the base observer's onError returns false for
                        // this error.
                        if(!super.onError(e, context))
                            Toast.makeText(context, getString(R.string.toast_verification_failed), Toast.LENGTH_LONG)
                                    .show();
                    }

                    @Override
                    public void onNext(User user) {
                        // The countdown is cancelled so a late onFinish does not show the resend
                        // button after verification.
                        cdt.cancel();
                        pdVerifying.dismiss();
                        beginContactSync();
                    }
                });
    }

    /**
     * Shows the initializing dialog, sends the contacts sync broadcast (with the stored
     * contacts-permission flag) and the channels sync broadcast, then calls loadComplete straight
     * away instead of waiting for a reply.
     */
    private void beginContactSync() {
        UserPreferences userPreferences = new UserPreferences(context);
        boolean hasPermission = userPreferences.getContactsPermission();

        pdVerifying.setTitle(getString(R.string.dialog_title_initializing));
        pdVerifying.show();

        Intent i = new Intent(context, ContactsSyncStarterReceiver.class);
        i.putExtra("HAS_CONTACTS_PERMISSION", hasPermission);
        context.sendBroadcast(i);
        context.sendBroadcast(new Intent(context, ChannelsSyncStarterReceiver.class));
        loadComplete();
    }

    /**
     * Emits one User after writing the login token, credentials and profile fields to
     * UserPreferences; private DB data is cleared before anything is written.
     */
    private Observable<User> saveUserProfile(LoginResponse loginResponse) {
        return Observable.create(subscriber -> {
            LoginData data = loginResponse.getData();
            DB.clearPrivateData(context);

            UserPreferences pm = new UserPreferences(context);
            pm.setPastPhoneNumber("");
            pm.setTooltip1(true);
            pm.setTooltip3(true);
            pm.setTooltip4(true);
            pm.setTooltip5(true);

            String token = data.getToken();
            String phone = data.getUsername();
            String password = data.getPassword();
            User user = data.getUser();
            int id = user.Id;
            String full_name = StringHelper.getClean(user.FirstName);
            String company = StringHelper.getClean(user.Company);
            String bio = StringHelper.getClean(user.Description);
            String designation = StringHelper.getClean(user.Role);
            String image = StringHelper.getClean(user.ImgUrl);
            String email = StringHelper.getClean(user.EmailId);

            pm.setToken(token);
            // The phone number is written twice: first the response username, then
            // user.PhoneNumber, and the second write is the one kept.
            pm.setPhoneNumber(phone);
            pm.setPassword(password);
            pm.setId(id);
            pm.setFullName(full_name);
            pm.setCompany(company);
            pm.setDescription(bio);
            pm.setDesignation(designation);
            pm.setImageUrl(image);
            pm.setEmailId(email);
            pm.setTradeProducts(user.getProductList());
            // A missing profile-views object is stored as a count of zero.
            pm.setProfileViewCount((user.getProfileViews() != null) ? user.getProfileViews().getCount() : 0);
            pm.setTrustedTrader(user.isTrustedTrader());
            pm.setPhoneNumber(user.PhoneNumber);

            IndustryType industry = user.getIndustry();
            // Industry fields are written only when an industry is present, so earlier stored
            // values remain when it is null.
            if(industry!=null) {
                pm.setIndustryId(industry.getId());
                pm.setIndustryName(industry.getIndustryName());
                pm.setIndustryImage(industry.getImageUrl());
            }

            List<String> devices = user.getDevices();
            // Marks the push id registered only when the user's device list contains this device's
            // id; a null list counts as not registered.
            pm.markPushIdRegistered(devices != null && devices.contains(DeviceUtils.getDeviceId(context)));

            // When the stored past phone number differs from the response username (ignoring
            // case), private data is cleared again and the past number is reset.
            if (!pm.getPastPhoneNumber().equalsIgnoreCase(phone)) {
                DB.clearPrivateData(context);
                pm.setPastPhoneNumber("");
            }

            subscriber.onNext(user);
            subscriber.onCompleted();
        });
    }

    /**
     * Asks the server to resend the code for the current registrationId; on success it replaces
     * registrationId and verificationCode with the response values.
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
                        e.printStackTrace();
                        pdVerifying.dismiss();
                        if(!super.onError(e, context))
                            Toast.makeText(context, "Failed", Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onNext(RegisterResponse registerResponse) {
                        pdVerifying.dismiss();

                        RegisterData data = registerResponse.getRegisterData();
                        SignUpFragment4.this.registrationId = data.getId();
                        SignUpFragment4.this.verificationCode = data.getVerificationCode();
                    }
                });
    }

    /**
     * Resets the resend UI to its counting state and shows 60 seconds at once, so the text is
     * filled before the first tick.
     */
    private void startTimer() {
        btnResend.setVisibility(View.GONE);
        tvResendTimer.setVisibility(View.VISIBLE);
        String text = getString(R.string.sign_up_conv_page_4_note).replace("%", "60");
        tvResendTimer.setText(text);
        cdt.start();
    }

    /**
     * The timer starts before the request, so the resend button stays hidden even if registration
     * is slow.
     */
    private void requestVerification() {
        startTimer();

        // Dismissing first makes a dialog left open by an earlier phase pick up the new title
        // cleanly before it is shown again.
        pdVerifying.dismiss();
        pdVerifying.setTitle(getString(R.string.progress_dialog_title_requesting_verification));
        pdVerifying.show();

        // The calling code and phone are joined with no separator, so "91" and "12345" are sent as
        // "9112345".
        RegisterRequest registerRequest = new RegisterRequest(context.callingCode+context.phone, context.password, context.email, context.name);

        accessService.register(registerRequest)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
                .subscribe(new MObserver<RegisterResponse>() {
                    @Override
                    public void onError(Throwable e) {
                        pdVerifying.dismiss();
                        boolean handled = super.onError(e, context);
                        // When the base observer returns true for the error, the user is sent back
                        // to the registration screen and this activity closes.
                        if(handled)
                            goToRegisterPage();
                        else {
                            // Retrofit errors go to body parsing; any other error stops the timer,
                            // shows the generic message and closes the activity.
                            if(e instanceof RetrofitError) {
                                handleFailedRegistration((RetrofitError) e);
                            } else {
                                cdt.cancel();
                                Toast.makeText(context, getString(R.string.error_register_unknown), Toast.LENGTH_LONG).show();
                                context.finish();
                            }
                        }
                    }

                    @Override
                    public void onNext(RegisterResponse registerResponse) {
                        pdVerifying.dismiss();
                        // Only the registration id is stored here; the code itself is typed in by
                        // the user.
                        registrationId = registerResponse.getRegisterData().getId();
                    }
                });
    }

    /**
     * Reads the error body as ErrorResponse; the code USER_EXISTS keeps the activity open and
     * shows the reroute dialog, while any other code, a missing code or a parse failure shows the
     * generic error and finishes the activity.
     */
    private void handleFailedRegistration(RetrofitError e) {
        // The countdown is cancelled first so it no longer updates the screen while the error is
        // handled.
        cdt.cancel();
        String errorMsgUnknown = getString(R.string.error_register_unknown);
        try {
            ErrorResponse loginError = (ErrorResponse) e.getBodyAs(ErrorResponse.class);
            if (loginError.getErrorCode() != null) {
                if (loginError.getErrorCode().equalsIgnoreCase("USER_EXISTS")) {
                    context.showRerouteDialog();
                } else {
                    Toast.makeText(context, errorMsgUnknown, Toast.LENGTH_LONG).show();
                    context.finish();
                }
            } else {
                Toast.makeText(context, errorMsgUnknown, Toast.LENGTH_LONG).show();
                context.finish();
            }
        } catch (Exception e1) {
            e1.printStackTrace();
            Toast.makeText(context, errorMsgUnknown, Toast.LENGTH_LONG).show();
            context.finish();
        }
    }

    private void goToRegisterPage() {
        Intent i = new Intent(context, RegistrationActivity.class);
        this.startActivity(i);
        context.finish();
    }

    /**
     * Copies the current digits to the host activity so onViewCreated can restore them if this
     * page is shown again.
     */
    @Override
    public boolean onBackPressed() {
        context.vc1 = etVC1.getText().toString();
        context.vc2 = etVC2.getText().toString();
        context.vc3 = etVC3.getText().toString();
        context.vc4 = etVC4.getText().toString();
        return true;
    }

    /**
     * Marks the legacy onboarding intro popup as shown, then opens ProfileSetup as a new user with
     * FLAG_ACTIVITY_CLEAR_TOP and closes this activity.
     */
    private void loadComplete() {
        PopupPreferences pref = new PopupPreferences(context);
        pref.markLegacyOnboardingIntroPopupShown();
        pdVerifying.dismiss();
        Intent i = new Intent(context, ProfileSetup.class);
        i.putExtra("new_user", true);

        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        this.startActivity(i);
        context.finish();
    }

    /**
     * Finishes the step when the contacts-synced broadcast arrives while the fragment is between
     * onResume and onPause.
     */
    private BroadcastReceiver ContactsSyncedListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context receiverContext, Intent intent) {
            loadComplete();
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // The receiver is registered in onResume and unregistered in onPause, so each unregister
        // matches an earlier register; unregistering a receiver that was never registered throws
        // IllegalArgumentException.
        context.registerReceiver(ContactsSyncedListener, new IntentFilter("com.weltevia.broadcast.contacts.synced"));
    }

    @Override
    public void onPause() {
        super.onPause();
        context.unregisterReceiver(ContactsSyncedListener);
    }


}
