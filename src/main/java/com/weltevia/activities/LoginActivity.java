/*
 * Runs a phone-number-and-password login screen and routes the user onward once the server accepts
 * the credentials. A country spinner and the area-code field stay in step: picking a country
 * writes its calling code into the field, and typing a calling code selects the matching country.
 * The Next button validates the form, asks for confirmation and then sends a LoginRequest through
 * AccessApi. The response is flatMapped into saveUserProfile, which writes the profile to
 * UserPreferences; on success, sync receivers are broadcast and loadComplete opens RestoreActivity
 * or HomeActivity. The Forgot button validates without the password and opens
 * ForgotPasswordActivity for a result, and an OK result leads on to RegistrationActivity.
 */
package com.weltevia.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.weltevia.R;
import com.weltevia.blueprints.BasePublicActivity;
import com.weltevia.network.RequestHelper;
import com.weltevia.network.apis.AccessApi;
import com.weltevia.network.blueprints.MObserver;
import com.weltevia.network.request.LoginRequest;
import com.weltevia.network.response_models.ErrorResponse;
import com.weltevia.network.response_models.IndustryType;
import com.weltevia.network.response_models.LoginData;
import com.weltevia.network.response_models.LoginResponse;
import com.weltevia.preferences.DevicePreferences;
import com.weltevia.preferences.UserPreferences;
import com.weltevia.receivers.ChannelsSyncStarterReceiver;
import com.weltevia.receivers.ContactsSyncStarterReceiver;
import com.weltevia.receivers.DraftsDownloadStarterReceiver;
import com.weltevia.receivers.ProductOrderingDownloadReceiver;
import com.weltevia.storage.DB;
import com.weltevia.storage.models.User;
import com.weltevia.utilities.AnalyticsUtil;
import com.weltevia.utilities.CountriesProvider;
import com.weltevia.utilities.DeviceUtils;
import com.weltevia.utilities.LogUtil;
import com.weltevia.utilities.StringHelper;

import java.util.List;

import retrofit.RetrofitError;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class LoginActivity extends BasePublicActivity {
	/**
	 * One progress dialog is shared by the login request and the initializing step that follows
	 * it, and onStop dismisses it.
	 */
	ProgressDialog pDialog;
	private ActionBar actBar;
	AccessApi accessService;
	private EditText areaCode, phNumber, etPassword;
	private Button btnNext;
	Button btnForgot;


	private Spinner countryListSP;
	/**
	 * Parallel to countryNameLIst, so spinner position i always refers to countries.get(i).
	 */
	List<CountriesProvider.Country> countries;
	String[] countryNameLIst;

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AnalyticsUtil.logPageOpened("Login_Page");

		setContentView(R.layout.activity_login);

		accessService = new RequestHelper(this).getBuilder().create(AccessApi.class);

		actBar = getSupportActionBar();
		if (actBar != null) {
			actBar.setTitle(R.string.button_text_login);
			actBar.setHomeButtonEnabled(true);
			actBar.setDisplayHomeAsUpEnabled(true);
		}

		areaCode = (EditText) findViewById(R.id.etAreaCode);
		phNumber = (EditText) findViewById(R.id.etPhNumber);
		etPassword = (EditText) findViewById(R.id.etPassword);

		btnNext = (Button) findViewById(R.id.btnNext);
		btnForgot = (Button) findViewById(R.id.btnForgot);

		// Extras from the launching Intent prefill the phone and password fields when they are
		// present.
		String phNo = getIntent().getStringExtra("phone_number");
		if (phNo != null) {
			phNumber.setText(phNo);
		}

		String pass = getIntent().getStringExtra("password");
		if (pass != null) {
			etPassword.setText(pass);
		}

		SpannableString content = new SpannableString(btnForgot.getText());
		content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
		btnForgot.setText(content);

		pDialog = new ProgressDialog(this);

		// Each non-empty edit of the area code is looked up against the country list, so typing
		// "44" moves the spinner to the country whose calling code is 44.
		areaCode.addTextChangedListener(new TextWatcher() {
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (!s.toString().equals("")) {
					getCountryName(s);
				}
			}

			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override public void afterTextChanged(Editable s) {

			}
		});

		initializeView();

		// The confirmation dialog is built first but only shown when isFormValid passes, and only
		// its Yes button starts the login request.
		btnNext.setOnClickListener(v -> {
			String acc = areaCode.getText().toString();
			String phno = phNumber.getText().toString();

			String message = getString(R.string.login_confirm);
			// The "%" placeholder in the string resource is replaced by the full number; area code
			// "44" with phone "7700900123" shows "+44 7700900123" after a blank line.
			message = message.replace("%", "\n\n+" + acc + " " + phno);

			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

			alertDialogBuilder.setMessage(message).setCancelable(false).setPositiveButton(getString(R.string.yes),
					(dialog, id) -> {
						dialog.cancel();
						processLogin();
					}).setNegativeButton(getString(R.string.no), (dialog, id) -> dialog.cancel());

			AlertDialog alertDialog = alertDialogBuilder.create();
			if (isFormValid(true)) {
				alertDialog.show();
			}
		});

		btnForgot.setOnClickListener(v -> {
			String acc = areaCode.getText().toString();
			String phno = phNumber.getText().toString();

			String message = getResources().getString(R.string.login_confirm_reset);
			// Unlike the login prompt, this inserts no space between area code and number and adds
			// a blank line after them.
			message = message.replace("%", "\n\n+" + acc + phno + "\n\n");

			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

			alertDialogBuilder.setMessage(message).setCancelable(false).setPositiveButton(getString(R.string.yes),
					(dialog, id) -> {
						dialog.cancel();
						processPasswordReset();
					}).setNegativeButton(getString(R.string.no), (dialog, id) -> dialog.cancel());

			AlertDialog alertDialog = alertDialogBuilder.create();
			// Passing false skips the password-length check, since a reset needs only the phone
			// number.
			if (isFormValid(false)) {
				alertDialog.show();
			}
		});
	}

	/**
	 * Checks run in order and only the first failure is flagged; for example, area code "44" with
	 * phone "12345" (5 digits) fails the 7–14 length rule, so only the phone field gets an error.
	 * Returns true only when every applicable check passes.
	 */
	private boolean isFormValid(boolean checkPassword) {
		String acc = areaCode.getText().toString();
		String phno = phNumber.getText().toString();
		String password = etPassword.getText().toString();

		if (acc.length() < 1) {
			Toast.makeText(getApplicationContext(), "Invalid area code", Toast.LENGTH_SHORT).show();
			areaCode.setError("Invalid area code");
		} else if (phno.length() < 7 || phno.length() > 14) {
			phNumber.setError(getString(R.string.form_validation_phone_invalid));
		} else if (checkPassword && password.length() < 6) {
			etPassword.setError(getString(R.string.form_validation_password_invalid));
		} else {
			return true;
		}

		return false;
	}

	private void processPasswordReset() {
		String acc = areaCode.getText().toString();
		String phno = phNumber.getText().toString();

		Intent i = new Intent(this, ForgotPasswordActivity.class);
		i.putExtra("phoneNumber", "+" + acc + phno);
		// The request code 8856 is what onActivityResult matches to recognise the return from this
		// screen.
		startActivityForResult(i, 8856);
	}

	private void processLogin() {
		pDialog.setTitle("Logging in");
		pDialog.setCancelable(false);
		pDialog.setMessage(getString(R.string.dialog_message_please_wait));
		pDialog.show();

		String callingCode = areaCode.getText().toString();
		// The number is sent in "+" + calling code + local number form, for example
		// "+447700900123".
		String phoneNumber = "+" + callingCode + phNumber.getText().toString();
		String password = etPassword.getText().toString();

		new UserPreferences(this);
		DevicePreferences dpm = new DevicePreferences(this);

		String baiduId = dpm.getBaiduId();
		String baiduChannelId = dpm.getBaiduChannelId();
		String fcmId = dpm.getFcmId();

		LoginRequest loginRequest = new LoginRequest();
		loginRequest.setPhoneNumber(phoneNumber);
		loginRequest.setPassword(password);
		loginRequest.setDeviceId(DeviceUtils.getDeviceId(this));
		loginRequest.setDeviceType("android");

		// && binds tighter than ||, so push ids are attached when both Baidu ids are non-empty or
		// when the FCM id is non-empty; in either case all three are set, including any that are
		// empty.
		if (!TextUtils.isEmpty(baiduId) && !TextUtils.isEmpty(baiduChannelId) || !TextUtils.isEmpty(fcmId)) {
			loginRequest.setBaiduId(baiduId);
			loginRequest.setBaiduChannelId(baiduChannelId);
			loginRequest.setFcmId(fcmId);
		}

		// The request subscribes on a new thread and is observed on the main thread; because
		// flatMap comes after observeOn, saveUserProfile's preference writes also run on the main
		// thread.
		accessService.login(loginRequest).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.newThread())
				.flatMap(this::saveUserProfile).subscribe(new MObserver<User>() {
			@Override public void onError(Throwable e) {
				ThrowableExtension.printStackTrace(e);
				pDialog.dismiss();
				// The base MObserver handler gets the first chance at the error, and only when it
				// returns false is a RetrofitError given to handleFailedLogin.
				if (!onError(e, LoginActivity.this)) {
					if (e instanceof RetrofitError) {
						handleFailedLogin((RetrofitError) e);
					}
				}
			}

			@Override public void onNext(User user) {
				// Channel, draft and product-ordering downloads are started by broadcast before
				// the dialog is dismissed and the contact-sync step begins.
				Intent k = new Intent(LoginActivity.this, ChannelsSyncStarterReceiver.class);
				sendBroadcast(k);

				Intent j = new Intent(LoginActivity.this, DraftsDownloadStarterReceiver.class);
				sendBroadcast(j);

				Intent l = new Intent(LoginActivity.this, ProductOrderingDownloadReceiver.class);
				sendBroadcast(l);

				pDialog.dismiss();
				beginContactSync();
			}
		});
	}

	/**
	 * The saved contacts-permission flag is sent to ContactsSyncStarterReceiver as an extra.
	 * loadComplete is then called right away, so navigation does not wait for the sync.
	 */
	private void beginContactSync() {
		boolean hasPermission = new UserPreferences(this).getContactsPermission();

		pDialog.setTitle(getString(R.string.dialog_title_initializing));
		pDialog.show();

		Intent i = new Intent(this, ContactsSyncStarterReceiver.class);
		i.putExtra("HAS_CONTACTS_PERMISSION", hasPermission);
		sendBroadcast(i);

		loadComplete();
	}

	private BroadcastReceiver ContactsSyncedListener = new BroadcastReceiver() {
		@Override public void onReceive(Context c, Intent intent) {

		}
	};

	/**
	 * An INVALID_CREDENTIALS code, compared case-insensitively, marks the password field; any
	 * other code shows the same message as a toast. Any exception while reading the error body or
	 * its code falls back to a generic toast.
	 */
	private void handleFailedLogin(RetrofitError e) {
		try {
			ErrorResponse loginError = (ErrorResponse) e.getBodyAs(ErrorResponse.class);

			String errorMsg = getString(R.string.login_invalid_creds);

			if (loginError.getErrorCode() != null && loginError.getErrorCode()
					.equalsIgnoreCase("INVALID_CREDENTIALS")) {
				etPassword.setError(errorMsg);
			} else {
				Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
			}
		} catch (Exception e1) {
			ThrowableExtension.printStackTrace(e1);
			Toast.makeText(this, "Login Failed. Try again.", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Writes the login data and user profile into UserPreferences, then emits the user once and
	 * completes, which is what reaches onNext in processLogin.
	 */
	Observable<User> saveUserProfile(LoginResponse lr) {
		return Observable.create(subscriber -> {
			UserPreferences pm = new UserPreferences(getApplicationContext());
			LoginData data = lr.getData();
			pm.setToken(data.getToken());
			pm.setPhoneNumber(data.getUsername());
			pm.setPassword(data.getPassword());

			User user = data.getUser();

			pm.setId(user.Id);
			pm.setFullName(StringHelper.getClean(user.FirstName));
			pm.setCompany(StringHelper.getClean(user.Company));
			pm.setDescription(StringHelper.getClean(user.Description));
			pm.setDesignation(StringHelper.getClean(user.Role));
			pm.setImageUrl(StringHelper.getClean(user.ImgUrl));
			pm.setEmailId(StringHelper.getClean(user.EmailId));
			// This second phone-number write stores user.PhoneNumber and replaces the username
			// written a few lines above.
			pm.setPhoneNumber(user.PhoneNumber);

			pm.setTradeProducts(user.getProductList());
			// A missing profile-views object is stored as a count of 0.
			pm.setProfileViewCount(user.getProfileViews() != null ? user.getProfileViews().getCount() : 0);
			pm.setTrustedTrader(user.isTrustedTrader());
			pm.setIsBroker(user.isBroker());

			IndustryType industry = user.getIndustry();
			// Industry fields are written only when the user has an industry, so otherwise the
			// stored values are left unchanged.
			if (industry != null) {
				pm.setIndustryId(industry.getId());
				pm.setIndustryName(industry.getIndustryName());
				pm.setIndustryImage(industry.getImageUrl());
			}

			List<String> list = user.getDevices();
			boolean status = false;

			if (list != null) {
				// Push registration is marked true only when the server's device list contains
				// this device's id; a null or non-matching list stores false.
				if (list.contains(DeviceUtils.getDeviceId(getApplicationContext()))) status = true;
			}

			pm.markPushIdRegistered(status);

			LogUtil.log(
					"Push Registration Status : " + pm.isPushIdRegistered());

			// When the stored past phone number differs from the one logging in, private database
			// data is cleared and the past number is reset to "", which later sends loadComplete
			// to RestoreActivity.
			if (!pm.getPastPhoneNumber().equalsIgnoreCase(user.PhoneNumber)) {
				DB.clearPrivateData(getApplicationContext());
				pm.setPastPhoneNumber("");
			}

			subscriber.onNext(user);
			subscriber.onCompleted();
		});
	}

	public void getCountryName(CharSequence s) {
		// The loop does not stop at a match, so when several countries share a calling code the
		// last one in the list ends up selected.
		for (int i = 0; i < countries.size(); i++) {
			if (countries.get(i).getCallingCode() == Integer.parseInt(s.toString())) {
				countryListSP.setSelection(i);
			}
		}
	}


	public void initializeView() {
		countries = CountriesProvider.getCountries();

		countryNameLIst = new String[countries.size()];

		countryListSP = (Spinner) findViewById(R.id.spCountryName);

		// Fills the name array in list order so spinner positions line up with the countries list.
		for (int i = 0; i < countries.size(); i++) {
			countryNameLIst[i] = countries.get(i).getCountryName();
		}

		/*
		* Fill a dropdown to select country name.
		* And select next text box based on the selection.
		* */
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
				countryNameLIst);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		countryListSP.setAdapter(adapter);

		countryListSP.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// A selection writes the calling code into the area-code field and moves the
				// cursor to its end. Focus then goes to the phone field if it is empty, otherwise
				// to the password field.
				areaCode.setText(String.valueOf(countries.get(position).getCallingCode()));
				areaCode.setSelection(areaCode.getText().toString().length());
				if (phNumber.getText().toString().length() == 0) {
					phNumber.requestFocus();
				} else {
					etPassword.requestFocus();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		/*
		* Based on the SIM, the default selected country changes.
		* */
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// The SIM's ISO country code is compared case-insensitively with each alpha-2 code, and
		// the first match becomes the selection.
		String countryCode = tm.getSimCountryIso();
		countryCode = countryCode.toUpperCase();
		for (int i = 0; i < countries.size(); i++) {
			if (countryCode.equalsIgnoreCase(countries.get(i).getCountryCodeAlpha2())) {
				countryListSP.setSelection(i);
				break;
			}
		}

	}

	private void loadComplete() {
		UserPreferences pm = new UserPreferences(this);

		Intent i;
		// An empty past phone number, for example after saveUserProfile cleared it for a different
		// account, leads to RestoreActivity; otherwise HomeActivity opens. The login screen is
		// finished in both cases.
		if (pm.getPastPhoneNumber().length() == 0) {
			i = new Intent(this, RestoreActivity.class);
		} else {
			i = new Intent(this, HomeActivity.class);
		}

		startActivity(i);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// After a successful return from the reset screen, RegistrationActivity receives only the
		// local phone field, without the area code, and this screen finishes.
		if (requestCode == 8856 && resultCode == RESULT_OK) {
			Intent i = new Intent(this, RegistrationActivity.class);
			i.putExtra("PhoneNumber", phNumber.getText().toString());
			startActivity(i);
			finish();
		}
	}

	@Override protected void onResume() {
		super.onResume();
		// Registration here is paired with unregistration in onPause; Android throws if a receiver
		// is unregistered without being registered, so the two calls must stay balanced.
		registerReceiver(ContactsSyncedListener, new IntentFilter("com.weltevia.broadcast.contacts.synced"));
	}

	@Override protected void onPause() {
		super.onPause();
		unregisterReceiver(ContactsSyncedListener);
	}

	@Override protected void onStop() {
		super.onStop();
		// Dismissing here keeps a dialog still showing from beginContactSync from remaining
		// attached after loadComplete finishes this activity.
		if (pDialog != null && pDialog.isShowing()) {
			pDialog.dismiss();
		}
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The action-bar up arrow closes the screen, and the event is still passed on to the
			// superclass.
			case android.R.id.home:
				finish();
				break;
		}
		return super.onOptionsItemSelected(item);
	}
}
