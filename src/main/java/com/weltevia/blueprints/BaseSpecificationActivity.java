/*
 * Collects a trade specification through a form, then leads the user through two dialogs and posts
 * the result as JSON. onCreate creates the API clients. loadData then fills the option arrays, the
 * calendars and the region list, and initializeViews binds the widgets, the pickers and a
 * debounced port search. The done menu action runs validateInput, then the brokerage dialog, then
 * the region dialog, whose done button calls submitSpecification. Spinners show the localized
 * arrays, and the request body reads the parallel English arrays at the same index. After a
 * successful post the activity returns the channel id as its result; if that channel is not stored
 * locally, it first waits for a channel sync.
 */
package com.weltevia.blueprints;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.jakewharton.rxbinding.widget.RxTextView;
import com.weltevia.R;
import com.weltevia.adapters.AutocompletePortsAdapter;
import com.weltevia.holders.Port;
import com.weltevia.network.RequestHelper;
import com.weltevia.network.apis.PortsApi;
import com.weltevia.network.apis.TradesApi;
import com.weltevia.network.blueprints.MObserver;
import com.weltevia.network.response_models.STradeRegion;
import com.weltevia.preferences.UserPreferences;
import com.weltevia.receivers.SingleChannelSyncStarterReceiver;
import com.weltevia.storage.DB;
import com.weltevia.storage.models.User;
import com.weltevia.storage.models.messages.Channel;
import com.weltevia.utilities.CountriesProvider;
import com.weltevia.utilities.DateUtils;
import com.weltevia.utilities.LogUtil;
import com.weltevia.utilities.TradeTermsProvider;
import com.weltevia.views.yearmonthpicker.YearMonthPickerDialog;
import com.squareup.okhttp.Response;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Subclasses can reach the protected views, arrays and fields such as searchedProduct,
 * tradePosition and channelID. submitSpecification sends these as the product name, the position
 * and the target of the request.
 */
public class BaseSpecificationActivity extends BaseActivity {

	/**
	 * Key under which the channel id is put into the result intent after a successful submission.
	 */
	public static final String EXTRA_KEY_CHANNEL_ID = "EXTRA_KEY_CHANNEL_ID";
	public static final String EXTRA_SEARCHED_KEY = "SEARCHED_KEY";

	protected TextView tvSearchedProductName, tvHeaderTitle, tvHeaderSubtitle, tvCurrentTimeZone,
			tvUserName, tvUserCompany, tvToCompanyName, tvLabelCbUserInfo, tvProductName,
			tvShipmentDate, tvLabelPrice, tvLabelCbPrices, tvDueDate,
			tvDueDateTime;
	private TextView tvLabelDestination;
	protected ImageView ivThumbnail;
	protected EditText etQuantity, etPackingRemarks, etPrice;
	protected CheckBox cbUserInfo, cbPrices;
	protected Button btnMoreInfo;
	protected Spinner spinnerCurrency, spinnerPriceUnit, spinnerQuantityUnit, spinnerTradeTerm,
			spinnerPacking, spinnerOrigin, spinnerTimeZone;
	protected View wrapperMoreInfo, wrapperPackingRemarks, wrapperToAddress, wrapperUserInfoCheckbox, wrapperPricesCheckbox,
			wrapperDueDate, wrapperTimeZoneView, wrapperTimeZoneEdit;
	protected ActionBar actionBar;

	protected AutoCompleteTextView actvDestinationPort;

	/**
	 * When selectedTradeTerm is already set as loadData runs, it picks the initial trade term
	 * spinner position.
	 */
	protected String searchedProduct, selectedTradeTerm, toCompany, tradePosition;
	/**
	 * Localized arrays shown in the spinners. units backs both the quantity unit and price unit
	 * spinners, so their positions refer to the same entries.
	 */
	protected String[] timeZones, currencies, units,packaging;
	/**
	 * English counterparts read at the same spinner position when the body is built, so each pair
	 * must share length and order. countryNames follows the order of countries.
	 */
	private String[] countryNames,currenciesEng,unitsEng,packagingEng;
	/**
	 * Both start seven days from now. The ship date picker changes only the year and month of
	 * ship_cal; due_cal holds the date and time the offer stays valid until.
	 */
	protected Calendar ship_cal,due_cal;

	/**
	 * Initial spinner positions; both stay 0 when nothing matches.
	 */
	private int selectedCountryPosition = 0,selectedTradeTermPosition=0;

	private EditText edtPaymentTerm;

	/**
	 * Entry 0 is a local entry added ahead of the server regions, and the region dialog treats it
	 * as the select-all row.
	 */
	private List<STradeRegion> regions = new ArrayList<>();
	private UserPreferences pm;
	private User admin;
	protected int channelID;
	/**
	 * Each dialog is built on first use and then reused, so what the user entered in it is still
	 * there when it is shown again.
	 */
	AlertDialog popup,brokeragePopup;

	/**
	 * Views of the brokerage dialog. They are assigned only when that dialog is first built, and
	 * submitSpecification reads them only when brokerageRequested is true.
	 */
	private Spinner dSpinnerPriceUnit,dSpinnerCurrency;
	private EditText dEtPrice;
	/**
	 * Set to true when the brokerage dialog is confirmed with a price, and to false when it is
	 * skipped or cancelled.
	 */
	private boolean brokerageRequested = false;
	private List<CountriesProvider.Country> countries;
	private List<TradeTermsProvider.TradeTerm> tradeTerms;
	private String[] tradeTermsNames;
	private TradesApi api;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setUpActionBar();
		setContentView(R.layout.activity_base_specification);
		pm = new UserPreferences(this);
		admin = DB.getContactByPhoneNumber(this, "+15550100000");
		// api must exist before loadData, because loadData starts the region request. portsApi
		// must exist before initializeViews, because the port search stream calls it.
		api = new RequestHelper(this).getBuilder().create(TradesApi.class);
		portsApi = new RequestHelper(this).getBuilder().create(PortsApi.class);
		// loadData runs before initializeViews because the spinner adapters and date labels read
		// the arrays and calendars it fills.
		loadData();
		initializeViews();
	}

	private void loadData() {
		currencies = getResources().getStringArray(R.array.data_settings_currencies);
		currenciesEng = getResources().getStringArray(R.array.currencies_english);

		units = getResources().getStringArray(R.array.trade_spec_units);
		unitsEng = getResources().getStringArray(R.array.units_english);
		packaging = getResources().getStringArray(R.array.trade_spec_packaging);
		packagingEng = getResources().getStringArray(R.array.packaging_english);

		timeZones = getResources().getStringArray(R.array.time_zones);

		countries = CountriesProvider.getCountries();
		tradeTerms = TradeTermsProvider.getTradeTerms(getString(R.string.trade_terms_placeholder));

		countryNames = new String[countries.size()];
		tradeTermsNames = new String[tradeTerms.size()];


		// Index 0 is the placeholder term and shows its name alone; the others show "shortCode
		// (name)". validateInput rejects position 0.
		for(int i=0;i<tradeTerms.size();i++)
		{
			if(i > 0)
			{
				tradeTermsNames[i] = tradeTerms.get(i).getShortCode() +" ("+ tradeTerms.get(i).getName()+")";
			}
			else
			{
				tradeTermsNames[i] = tradeTerms.get(i).getName();
			}
			// Hyphens are dropped from the term name and case is ignored, so a stored value "ab"
			// matches a term named "A-B".
			if(selectedTradeTerm != null && selectedTradeTerm.equalsIgnoreCase(tradeTerms.get(i).getName().replace("-","")))
			{
				selectedTradeTermPosition = i;
			}
		}

		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		// The SIM country code is compared with each country's alpha-2 code. The loop does not
		// break, so a later match would win; with no match the origin stays at position 0.
		String countryCode = tm.getSimCountryIso();
		countryCode = countryCode.toUpperCase();

		for(int i=0; i<countries.size();i++)
		{
			if(countryCode.equalsIgnoreCase(countries.get(i).getCountryCodeAlpha2()))
			{
				selectedCountryPosition = i;
			}
			// countryNames keeps the order of countries, so the origin spinner's position indexes
			// straight back into countries when the body is built.
			countryNames[i] = countries.get(i).getCountryName();
		}

		// The request is asynchronous, so regions stays empty until the response arrives.
		populateTradeRegions();

		ship_cal = Calendar.getInstance();
		due_cal = Calendar.getInstance();
		// Both the due date and the shipment date default to seven days ahead of the current
		// moment.
		due_cal.add(Calendar.DAY_OF_YEAR, 7);
		ship_cal.add(Calendar.DAY_OF_YEAR, 7);

	}

	/**
	 * Caches a row's views on the row itself so recycled rows skip the findViewById lookups.
	 */
	class Holder {
		TextView tvTitle;
		CheckBox cbSelected;

	}

	/**
	 * List adapter for the region dialog, backed by regions. Row clicks change the selected flags
	 * and then call notifyDataSetChanged so the checkboxes redraw.
	 */
	private BaseAdapter regionsAdapter = new BaseAdapter() {
		@Override
		public int getCount() {
			return regions.size();
		}

		@Override
		public STradeRegion getItem(int i) {
			return regions.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			Holder holder;
			// Only new rows are inflated and tagged with a holder; recycled rows reuse the holder
			// already tagged on them.
			if (view == null) {
				view = View.inflate(BaseSpecificationActivity.this, R.layout.list_item_onboarding, null);
				holder = new Holder();
				holder.tvTitle = (TextView) view.findViewById(R.id.tvTitle);
				holder.cbSelected = (CheckBox) view.findViewById(R.id.cbSelected);

				view.setTag(holder);
			} else {
				holder = (Holder) view.getTag();
			}

			STradeRegion item = getItem(i);

			holder.tvTitle.setText(item.getName());
			holder.cbSelected.setChecked(item.isSelected());

			return view;
		}
	};

	/**
	 * On the main thread, prepends a local STradeRegion so index 0 becomes the select-all row,
	 * then appends the server list.
	 */
	private void populateTradeRegions() {
		api.getTradeRegions()
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new MObserver<List<STradeRegion>>() {
					@Override
					public void onNext(List<STradeRegion> sTradeRegions) {
						regions.add(new STradeRegion(BaseSpecificationActivity.this));
						regions.addAll(sTradeRegions);
					}

					@Override
					public void onError(Throwable e) {
						ThrowableExtension.printStackTrace(e);
						// A generic toast is shown only when the MObserver base onError returns
						// false for this error.
						if (!super.onError(e, BaseSpecificationActivity.this))
							Toast.makeText(BaseSpecificationActivity.this, "Error", Toast.LENGTH_LONG).show();
					}
				});
	}

	private void initializeViews() {
		tvSearchedProductName = (TextView) findViewById(R.id.tvSearchedProductName);
		ivThumbnail = (ImageView) findViewById(R.id.ivThumbnail);

		tvHeaderTitle = (TextView) findViewById(R.id.tvHeaderTitle);
		tvHeaderSubtitle = (TextView) findViewById(R.id.tvHeaderSubtitle);

		wrapperToAddress = findViewById(R.id.wrapperToAddress);
		tvToCompanyName = (TextView) findViewById(R.id.tvToCompanyName);
		tvUserName = (TextView) findViewById(R.id.tvUserName);
		tvUserCompany = (TextView) findViewById(R.id.tvUserCompany);
		wrapperUserInfoCheckbox = findViewById(R.id.wrapperUserInfoCheckbox);
		cbUserInfo = (CheckBox) findViewById(R.id.cbUserInfo);
		tvLabelCbUserInfo = (TextView) findViewById(R.id.tvLabelCbUserInfo);

		tvProductName = (TextView) findViewById(R.id.tvProductName);

		spinnerTradeTerm = (Spinner) findViewById(R.id.spinnerTradeTerm);

		tvLabelDestination = (TextView) findViewById(R.id.tvLabelDestination);

		actvDestinationPort = (AutoCompleteTextView) findViewById(R.id.actvDestinationPort);
		etQuantity = (EditText) findViewById(R.id.etQuantity);
		btnMoreInfo = (Button) findViewById(R.id.btnAddMoreInfo);
		wrapperMoreInfo = findViewById(R.id.wrapperMoreInfo);
		spinnerQuantityUnit = (Spinner) findViewById(R.id.spinnerQuantityUnit);
		spinnerPacking = (Spinner) findViewById(R.id.spinnerPacking);
		wrapperPackingRemarks = findViewById(R.id.wrapperPackingRemarks);
		etPackingRemarks = (EditText) findViewById(R.id.etPackingRemarks);
		spinnerOrigin = (Spinner) findViewById(R.id.spinnerOrigin);
		tvShipmentDate = (TextView) findViewById(R.id.tvShipmentDate);
		spinnerCurrency = (Spinner) findViewById(R.id.spinnerCurrency);
		tvLabelPrice = (TextView) findViewById(R.id.tvLabelPrice);
		etPrice = (EditText) findViewById(R.id.etPrice);
		spinnerPriceUnit = (Spinner) findViewById(R.id.spinnerPriceUnit);
		wrapperPricesCheckbox = findViewById(R.id.wrapperPricesCheckbox);
		cbPrices = (CheckBox) findViewById(R.id.cbPrices);
		tvLabelCbPrices = (TextView) findViewById(R.id.tvLabelCbPrices);
		edtPaymentTerm = (EditText) findViewById(R.id.edt_payment_term);
		wrapperDueDate = findViewById(R.id.wrapperDueDate);
		tvDueDate = (TextView) findViewById(R.id.tvDueDate);
		tvDueDateTime = (TextView) findViewById(R.id.tvDueDateTime);

		wrapperTimeZoneView = findViewById(R.id.wrapperTimeZoneView);
		tvCurrentTimeZone = (TextView) findViewById(R.id.tvCurrentTimeZone);
		wrapperTimeZoneEdit = findViewById(R.id.wrapperTimeZoneEdit);
		spinnerTimeZone = (Spinner) findViewById(R.id.spinnerTimeZone);

		// Fills the "%" placeholder in the header string with the user's full name.
		tvHeaderTitle.setText(getString(R.string.trade_spec_header_title).replace("%", pm.getFullName()));
		tvUserName.setText(pm.getFullName());
		tvUserCompany.setText(pm.getCompany());

		// Tapping the time zone summary replaces it with the time zone spinner; nothing swaps it
		// back.
		wrapperTimeZoneView.setOnClickListener(v -> {
			wrapperTimeZoneEdit.setVisibility(View.VISIBLE);
			wrapperTimeZoneView.setVisibility(View.GONE);
		});

		// The labels start from the seven-day-ahead calendars set up in loadData.
		tvDueDate.setText(DateUtils.getDateNumerical(new Date(due_cal.getTimeInMillis())));
		tvDueDateTime.setText(DateUtils.getTime(new Date(due_cal.getTimeInMillis())));


		tvShipmentDate.setText(DateUtils.getDateNumericalMY(new Date(ship_cal.getTimeInMillis())));

		btnMoreInfo.setOnClickListener(v -> {
			btnMoreInfo.setVisibility(View.GONE);
			wrapperMoreInfo.setVisibility(View.VISIBLE);
		});

		portsAdapter = new AutocompletePortsAdapter(this, portsList);
		actvDestinationPort.setAdapter(portsAdapter);
		// Marks that the text came from a dropdown pick, so the search that this text change
		// triggers does not reopen the dropdown.
		actvDestinationPort.setOnItemClickListener((parent, view, position, id) -> itemSelected = true);

		// Waits for 600 ms without typing, drops blank text, queries the ports API on the io
		// scheduler, and refills the suggestions on the main thread. The debounce emits off the
		// main thread, which is why observeOn switches back before the filter touches the adapter.
		RxTextView.textChangeEvents(actvDestinationPort)
				.debounce(600, TimeUnit.MILLISECONDS)
				.observeOn(AndroidSchedulers.mainThread())
				.filter(source2 -> {
					// Ignore the first change event while firstTime is set
					if (firstTime) {
						// While firstTime is set, the first change event that reaches the filter
						// is dropped and the flag is cleared.
						firstTime = false;
						return false;
					}
					// Blank text clears the suggestions and sends no request.
					if (source2 == null || source2.text().toString().length() == 0) {
						portsAdapter.clear();
						portsAdapter.getFilter().filter(null);
						return false;
					}
					return true;
				})
				.observeOn(Schedulers.io())
				.flatMap(textViewTextChangeEvent -> portsApi.getFilteredPorts(textViewTextChangeEvent.text().toString())
						.doOnError(e -> {
							// A failed lookup is logged and replaced by an empty stream, so one
							// error does not end the subscription and later typing still triggers
							// searches.
							LogUtil.log("Error" + e.getMessage());
							itemSelected = false;
						})
						.onErrorResumeNext(Observable.empty()))
				.flatMap(portsResponse -> Observable.just(portsResponse.getPorts()))
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new MObserver<List<Port>>() {
					@Override
					public void onError(Throwable e) {
						LogUtil.log("Error" + e.getMessage());
						ThrowableExtension.printStackTrace(e);
						itemSelected = false;
					}

					@Override
					public void onNext(List<Port> ports) {
						// Replaces the suggestions, then reruns the adapter filter with the
						// current text so the list matches what is typed now rather than the
						// debounced query.
						portsAdapter.clear();
						portsAdapter.addAll(ports);
						portsAdapter.getFilter().filter(actvDestinationPort.getText());
						if (!itemSelected) {
							actvDestinationPort.showDropDown();
						}
						// Reset after one batch, so the next typed change shows the dropdown
						// again.
						itemSelected = false;
						LogUtil.log("Dropdown shown");
					}
				});

		tvShipmentDate.setOnClickListener(source1 -> {
			// The picker starts from ship_cal; its callback checks the chosen month before
			// ship_cal changes.
			YearMonthPickerDialog yearMonthPickerDialog = new YearMonthPickerDialog(this,ship_cal,shipDateListener);
			yearMonthPickerDialog.show();
		});

		// The date picker is seeded from due_cal's current date.
		tvDueDate.setOnClickListener(v -> new DatePickerDialog(this,dueDateListener,due_cal.get(Calendar.YEAR), due_cal.get(Calendar.MONTH), due_cal.get(Calendar.DAY_OF_MONTH)).show());

		// The last argument false requests the 12-hour clock; the picker is seeded from due_cal's
		// hour and minute.
		tvDueDateTime.setOnClickListener(v ->  new TimePickerDialog(this,dueDateTimeListener, due_cal.get(Calendar.HOUR_OF_DAY),due_cal.get(Calendar.MINUTE), false).show());

		ArrayAdapter<String> packagingAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_dropdown_item, packaging);
		spinnerPacking.setAdapter(packagingAdapter);
		spinnerPacking.setSelection(0);
		spinnerPacking.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
				// Any packing choice past index 0 reveals the packing remarks field; going back to
				// 0 does not hide it again.
				if (i > 0) {
					if (wrapperPackingRemarks.getVisibility() != View.VISIBLE)
						wrapperPackingRemarks.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
				// Do nothing
			}
		});

		ArrayAdapter<String> quantityUnitAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_dropdown_item, units);
		spinnerQuantityUnit.setAdapter(quantityUnitAdapter);
		spinnerQuantityUnit.setSelection(0);
		spinnerQuantityUnit.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
				// Keeps the price unit in step with the quantity unit by position, except that
				// quantity unit 6 sets the price unit to 0. For example, quantity unit 2 sets
				// price unit 2.
				if (i == 6) {
					spinnerPriceUnit.setSelection(0);
				} else {
					spinnerPriceUnit.setSelection(i);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {

			}
		});

		ArrayAdapter<String> currencyAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_dropdown_item, currencies);
		spinnerCurrency.setAdapter(currencyAdapter);
		// Index 4 is the default currency here and in the brokerage dialog.
		spinnerCurrency.setSelection(4);

		ArrayAdapter<String> priceUnitAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_dropdown_item, units);
		spinnerPriceUnit.setAdapter(priceUnitAdapter);
		spinnerPriceUnit.setSelection(0);

		ArrayAdapter<String> timeZoneAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_dropdown_item, timeZones);
		spinnerTimeZone.setAdapter(timeZoneAdapter);

		ArrayAdapter<String> originAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_dropdown_item, countryNames);
		spinnerOrigin.setAdapter(originAdapter);
		spinnerOrigin.setSelection(selectedCountryPosition);


		ArrayAdapter<String> tradeTermAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_dropdown_item, tradeTermsNames);
		spinnerTradeTerm.setAdapter(tradeTermAdapter);
		spinnerTradeTerm.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
				// An EXW term labels the destination as a city and any other term as a port. The
				// placeholder at index 0 goes through the same short-code check.
				if(tradeTerms.get(i).getShortCode().equalsIgnoreCase("EXW"))
				{
					tvLabelDestination.setText(R.string.trade_spec_form_label_destination_city);
				}
				else
				{
					tvLabelDestination.setText(R.string.trade_spec_form_label_destination_port);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {

			}
		});
		// The selection is set after the listener is attached so the destination label matches the
		// preselected term.
		spinnerTradeTerm.setSelection(selectedTradeTermPosition);


		String tz = getCurrentTimeZoneOffset();
		tvCurrentTimeZone.setText(getString(R.string.trade_spec_form_label_current_timezone).replace("%", tz));
		LogUtil.log("Time Zone : " +tz );

		// Picks the entry equal to the computed "GMT±hh:mm" text, so timeZones entries must use
		// that exact format to be found.
		spinnerTimeZone.setSelection(Arrays.asList(timeZones).indexOf(tz));

		// A tap anywhere on the wrapper row toggles its checkbox.
		wrapperUserInfoCheckbox.setOnClickListener(v -> cbUserInfo.setChecked(!cbUserInfo.isChecked()));
		wrapperPricesCheckbox.setOnClickListener(v -> cbPrices.setChecked(!cbPrices.isChecked()));


		etQuantity.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
				// Do nothing
			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
				// Do nothing
			}

			@Override
			public void afterTextChanged(Editable editable) {
				// Typing any quantity reveals the extra section, the same as pressing the
				// more-info button.
				if (editable.length() > 0) {
					btnMoreInfo.setVisibility(View.GONE);
					wrapperMoreInfo.setVisibility(View.VISIBLE);
				}
			}
		});

		etPrice.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
				// Do nothing
			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
				// Do nothing
			}

			@Override
			public void afterTextChanged(Editable editable) {
				// Entering any price reveals the due date section.
				if(editable.length() > 0)
				{
					showDueDateSection();
				}
			}
		});
	}

	/**
	 * Formats the default zone's offset at the current instant, daylight saving included. Example:
	 * -19800000 ms gives -19800000 / 3600000 = -5 and (-19800000 / 60000) % 60 = -30. Their
	 * absolute values give "05:30", and the negative sign makes "GMT-05:30".
	 */
	private String getCurrentTimeZoneOffset() {
		TimeZone tz = TimeZone.getDefault();
		Calendar cal = GregorianCalendar.getInstance(tz);
		int offsetInMillis = tz.getOffset(cal.getTimeInMillis());

		String offset = String.format("%02d:%02d", Math.abs(offsetInMillis / 3600000), Math.abs((offsetInMillis / 60000) % 60));
		offset = (offsetInMillis >= 0 ? "+" : "-") + offset;
		return "GMT"+offset;
	}

	/**
	 * Reveals the due date section only once, and only while the price field has text.
	 */
	private void showDueDateSection() {
		if (wrapperDueDate.getVisibility() != View.VISIBLE) {
			if (etPrice.getText().length() > 0){
				wrapperDueDate.setVisibility(View.VISIBLE);
			}
		}
	}

	private void setUpActionBar() {
		// Runs before setContentView in onCreate; the up arrow it enables is handled as finish in
		// onOptionsItemSelected.
		actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_submit_specification, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * The form is complete when the trade term and packing are past index 0 and the destination,
	 * quantity and payment term are non-empty. Price and the other fields are optional.
	 */
	private boolean validateInput()
	{
		boolean isFilled = true;

		if(spinnerTradeTerm.getSelectedItemPosition() == 0 || TextUtils.isEmpty(actvDestinationPort.getText().toString()))
		{
			isFilled = false;
		}
		if(TextUtils.isEmpty(etQuantity.getText().toString()) || TextUtils.isEmpty(edtPaymentTerm.getText().toString()))
		{
			isFilled = false;
		}

		if(spinnerPacking.getSelectedItemPosition()==0)
		{
			isFilled = false;
		}

		return isFilled;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			// Valid input starts the chain: brokerage dialog, then region dialog, then submission.
			case R.id.action_done:
				if (validateInput()) {
					collectBrokerageRequirement();
				} else {
					Toast.makeText(this, getString(R.string.trade_spec_form_error_fill_out_fields), Toast.LENGTH_LONG).show();
				}
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Shows the brokerage dialog, building it on the first call. Both of its exits lead on to
	 * collectTargetRegion.
	 */
	private void collectBrokerageRequirement() {

		if(brokeragePopup == null)
		{
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
			View v = View.inflate(this, R.layout.dialog_broker_requirement, null);
			alertBuilder.setView(v);

			 brokeragePopup = alertBuilder.create();
			 brokeragePopup.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

			 dSpinnerCurrency = (Spinner) v.findViewById(R.id.spinnerCurrency);

			ArrayAdapter<String> currencyAdapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_dropdown_item, currencies);
			dSpinnerCurrency.setAdapter(currencyAdapter);
			dSpinnerCurrency.setSelection(4);

			dSpinnerPriceUnit = (Spinner) v.findViewById(R.id.spinnerPriceUnit);

			ArrayAdapter<String> priceUnitAdapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_dropdown_item, units);
			dSpinnerPriceUnit.setAdapter(priceUnitAdapter);
			dSpinnerPriceUnit.setSelection(0);

			 dEtPrice = (EditText) v.findViewById(R.id.etPrice);

			v.findViewById(R.id.btnDone).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Done requires a broker price. dismiss does not fire the cancel listener, so
					// brokerageRequested stays true.
					if (dEtPrice.getText().toString().length() == 0) {
						Toast.makeText(BaseSpecificationActivity.this, getString(R.string.broker_requirement_dialog_price_error), Toast.LENGTH_LONG).show();
					} else {
						brokerageRequested = true;
						brokeragePopup.dismiss();
						collectTargetRegion();
					}
				}
			});
			Button btnNegative = (Button) v.findViewById(R.id.btnSkip);

			btnNegative.setPaintFlags(btnNegative.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
			btnNegative.setOnClickListener(view -> brokeragePopup.cancel());
			// Skip calls cancel, and a back press also cancels the dialog. Either way the flow
			// continues to region selection with brokerageRequested false.
			brokeragePopup.setOnCancelListener(dialogInterface -> {
				brokerageRequested = false;
				collectTargetRegion();
			});

		}
		// Hides the keyboard before showing the dialog. getCurrentFocus can return null when no
		// view has focus, and the exception that follows is ignored so the dialog still appears.
		try {
			InputMethodManager inputManager = (InputMethodManager)
					getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception ignored) {
		}
		brokeragePopup.show();
	}

	/**
	 * Shows the region dialog, building it on first use over regionsAdapter; its done button hands
	 * off to onDoneClicked.
	 */
	private void collectTargetRegion() {

		if (popup == null) {

			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
			View v = View.inflate(this, R.layout.dialog_trade_region_selection, null);
			ListView lvList = (ListView) v.findViewById(R.id.lvList);
			lvList.setOnItemClickListener((adapterView, view, i, l) -> {

				// Toggles the tapped region. Row 0 copies its new state to every row; any other
				// row sets row 0 to whether rows 1 and up are all selected. For example, with
				// three server regions and two selected, checking the third also checks row 0.
				STradeRegion region = regions.get(i);
				region.setSelected(!region.isSelected());

				if (i == 0) {
					boolean flag = region.isSelected();
					for (STradeRegion r : regions) {
						r.setSelected(flag);
					}

				} else {
					boolean allSelected = true;
					for (int j = 1, iLim = regions.size(); j < iLim; j++) {
						STradeRegion r = regions.get(j);
						if (!r.isSelected()) {
							allSelected = false;
							break;
						}
					}
					STradeRegion r = regions.get(0);
					r.setSelected(allSelected);
				}

				regionsAdapter.notifyDataSetChanged();

			});
			// While a finger is down, the parent is told not to intercept touches, so the list
			// scrolls inside a scrolling parent. The event is then passed to the list directly and
			// reported as consumed.
			lvList.setOnTouchListener((view, event) -> {
				// Disallow the touch request for parent scroll on touch of child view
				int action = event.getAction();
				switch (action) {
					case MotionEvent.ACTION_DOWN:
						view.getParent().requestDisallowInterceptTouchEvent(true);
						break;
					case MotionEvent.ACTION_UP:
						// Allow ScrollView to intercept touch events once again.
						view.getParent().requestDisallowInterceptTouchEvent(false);
						break;
				}

				// Handle ListView touch events.
				view.onTouchEvent(event);
				return true;
			});

			lvList.setAdapter(regionsAdapter);

			v.findViewById(R.id.btnDone).setOnClickListener(view -> onDoneClicked());

			alertBuilder.setView(v);
			popup = alertBuilder.create();
			popup.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		}

		try {
			InputMethodManager inputManager = (InputMethodManager)
					getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception ignored) {
		}
		popup.show();
	}

	/**
	 * Submits when at least one row, row 0 included, is selected. The loop breaks at the first
	 * hit, so submission happens once per tap.
	 */
	private void onDoneClicked() {
		boolean flag = false;
		for (STradeRegion r : regions) {
			if (r.isSelected()) {
				flag = true;
				popup.dismiss();
				Toast.makeText(this, "Submitting", Toast.LENGTH_LONG).show();
				submitSpecification();
				break;
			}
		}
		if (!flag) Toast.makeText(this, "Select a region", Toast.LENGTH_LONG).show();
	}

	/**
	 * Builds a body with position, customer, show_customer_company and option at the top level.
	 * option carries the trade term, destination, optional price, expiry, origin, packaging,
	 * shipment date, quantity, payment term, optional brokerage fields, show_price and region_ids,
	 * then the body is posted.
	 */
	private void submitSpecification() {
		JsonObject customer = new JsonObject();
		JsonObject tradeOptions = new JsonObject();
		JsonObject tradeProduct = new JsonObject();
		JsonObject body = new JsonObject();
		body.addProperty("position", tradePosition);
		customer.addProperty("full_name", pm.getFullName());
		customer.addProperty("phone_number", pm.getPhoneNumber());
		customer.addProperty("email", pm.getEmailId());
		customer.addProperty("company", pm.getCompany());

		customer.addProperty("user_id", pm.getId());

		int industryId = pm.getIndustryId();
		// The industry id is sent only when it is positive.
		if (industryId > 0) customer.addProperty("industry_type_id", industryId);

		body.add("customer", customer);

		tradeProduct.addProperty("name", searchedProduct);
		tradeOptions.add("preference_product", tradeProduct);

		// The spinner position indexes tradeTerms directly, because tradeTermsNames was built in
		// the same order.
		tradeOptions.addProperty("trade_term", tradeTerms.get(spinnerTradeTerm.getSelectedItemPosition()).getShortCode());

		tradeOptions.addProperty("pickup_gplace_name", actvDestinationPort.getText().toString());

		// Price fields are sent only when a price was typed, with the currency and unit taken from
		// the English arrays at the spinner positions.
		if(etPrice.getText().toString().length() > 0)
		{
			tradeOptions.addProperty("price_value", etPrice.getText().toString());
			tradeOptions.addProperty("price_currency", currenciesEng[spinnerCurrency.getSelectedItemPosition()]);
			tradeOptions.addProperty("price_unit", unitsEng[spinnerPriceUnit.getSelectedItemPosition()]);
		}

		String dueDate = tvDueDate.getText().toString();
		String dueTime = tvDueDateTime.getText().toString();
		String dueTimeZone = timeZones[spinnerTimeZone.getSelectedItemPosition()];

		// Fallback expiry in seconds from due_cal. It is overwritten below when the label text
		// parses.
		tradeOptions.addProperty("valid_till_ts", due_cal.getTimeInMillis()/1000);
		// The date label is joined with the time label (or " 00:00") and the chosen zone, then
		// parsed as "dd/MM/yyyy HH:mm Z". This lets the selected zone, rather than the device
		// zone, define the instant. On ParseException the fallback value stays.
		if(dueDate.length() > 0)
		{


			if(dueTime.length() > 0)
			{
				dueDate += " "+dueTime;
			}
			else
			{
				dueDate += " 00:00";
			}
			dueDate += " "+dueTimeZone;



			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm Z");

			try {
				LogUtil.log("Parsing due date: "+dueDate);
				tradeOptions.addProperty("valid_till_ts", simpleDateFormat.parse(dueDate).getTime()/1000);
				LogUtil.log("Parsing due date: "+tradeOptions);

			} catch (ParseException e) {
				LogUtil.log("Parsing due date: Error | "+e.getMessage());
				ThrowableExtension.printStackTrace(e);
				ThrowableExtension.printStackTrace(e);
			}
		}

		// The origin is sent as the alpha-2 code of the country at the spinner's position.
		tradeOptions.addProperty("origin_country",
				countries.get(spinnerOrigin.getSelectedItemPosition()).getCountryCodeAlpha2());


		tradeOptions.addProperty("packaging_type", packagingEng[spinnerPacking.getSelectedItemPosition()]);

		if (!TextUtils.isEmpty(etPackingRemarks.getText().toString()))
			tradeOptions.addProperty("packaging_note", etPackingRemarks.getText().toString());

		String value = tvShipmentDate.getText().toString();

		// Sent only when the label has text. The day and time of ship_cal come from its seven-day
		// start, because the picker changes only the year and month.
		if (!TextUtils.isEmpty(value))
			tradeOptions.addProperty("shipment_date_ts", ship_cal.getTimeInMillis()/1000);
		tradeOptions.addProperty("quantity_value", etQuantity.getText().toString());
		tradeOptions.addProperty("quantity_unit", unitsEng[spinnerQuantityUnit.getSelectedItemPosition()]);
		tradeOptions.addProperty("payment_term", edtPaymentTerm.getText().toString());
		// The dialog fields are set here, because brokerageRequested only becomes true from that
		// dialog's done button.
		if (brokerageRequested) {
			tradeOptions.addProperty("broker_fee", dEtPrice.getText().toString());
			tradeOptions.addProperty("broker_currency", currenciesEng[dSpinnerCurrency.getSelectedItemPosition()]);
			tradeOptions.addProperty("broker_unit", unitsEng[dSpinnerPriceUnit.getSelectedItemPosition()]);
		}

		body.addProperty("show_customer_company", cbUserInfo.isChecked());
		tradeOptions.addProperty("show_price", cbPrices.isChecked());
		body.add("option", tradeOptions);
		LogUtil.log("Submitting");

		// Only regions that are selected and have a positive id are sent.
		List<Integer> selectedRegions = new ArrayList<>();

		for (STradeRegion region : regions) {
			if (region.getId() > 0 && region.isSelected())
				selectedRegions.add(region.getId());
		}
		tradeOptions.add("region_ids", new Gson().toJsonTree(selectedRegions));
		// The post runs on a new thread, and its result is handled on the main thread.
		api.registerTrade(channelID, body)
				.observeOn(AndroidSchedulers.mainThread())
				.subscribeOn(Schedulers.newThread())
				.subscribe(new MObserver<Response>() {
					@Override
					public void onNext(Response response) {
						Channel tradersChannel = DB.getChannelById(BaseSpecificationActivity.this, channelID);
						// For a channel not stored locally, the local receiver is registered
						// before the sync broadcast is sent, so the completion notice cannot
						// arrive unheard. The sync is started through a global broadcast carrying
						// CHANNEL_ID. A channel that is already stored returns at once.
						if (tradersChannel == null) {
							Intent i = new Intent(BaseSpecificationActivity.this, SingleChannelSyncStarterReceiver.class);
							i.putExtra("CHANNEL_ID", channelID);

							LocalBroadcastManager.getInstance(BaseSpecificationActivity.this).
									registerReceiver(channelUpdateReceiver, new IntentFilter("com.weltevia.ACTION_CHANNELS_SYNCED"));
							sendBroadcast(i);
						} else {
							sendQuoteToTradersChannel(channelID);
						}

					}

					@Override
					public void onError(Throwable e) {
						ThrowableExtension.printStackTrace(e);
						if (!super.onError(e, BaseSpecificationActivity.this))
							Toast.makeText(BaseSpecificationActivity.this, "Error", Toast.LENGTH_LONG).show();

					}
				});
	}

	/**
	 * Unregisters itself on the first sync notice, so it acts only once, then returns the channel
	 * as the result.
	 */
	BroadcastReceiver channelUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			LocalBroadcastManager.getInstance(BaseSpecificationActivity.this).unregisterReceiver(channelUpdateReceiver);
			sendQuoteToTradersChannel(channelID);
		}
	};

	/**
	 * Returns RESULT_OK with the channel id under EXTRA_KEY_CHANNEL_ID and closes the activity.
	 */
	private void sendQuoteToTradersChannel(int channelID) {
		Intent resultIntent = new Intent();
		resultIntent.putExtra(EXTRA_KEY_CHANNEL_ID, channelID);
		setResult(Activity.RESULT_OK, resultIntent);
		finish();
	}

	private void showErrorTimeInPast() {
		Toast.makeText(getApplicationContext(), getString(R.string.trade_spec_form_error_select_future_time), Toast.LENGTH_SHORT).show();
	}

	/**
	 * Builds a candidate from the current moment with due_cal's hour and minute and the picked
	 * date. If DateUtils.isPast reports it in the past, a toast appears and due_cal is left
	 * unchanged; otherwise only due_cal's date fields change.
	 */
	DatePickerDialog.OnDateSetListener dueDateListener = new DatePickerDialog.OnDateSetListener() {
		// Called when the user sets a date in the dialog.
		public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.HOUR_OF_DAY, due_cal.get(Calendar.HOUR_OF_DAY));
			cal.set(Calendar.MINUTE, due_cal.get(Calendar.MINUTE));
			cal.set(Calendar.YEAR, selectedYear);
			cal.set(Calendar.MONTH, selectedMonth);
			cal.set(Calendar.DAY_OF_MONTH, selectedDay);
			if (DateUtils.isPast(cal)) {
				showErrorTimeInPast();
			} else {
				due_cal.set(Calendar.YEAR, selectedYear);
				due_cal.set(Calendar.MONTH, selectedMonth);
				due_cal.set(Calendar.DAY_OF_MONTH, selectedDay);
				tvDueDate.setText(DateUtils.getDateNumerical(new Date(due_cal.getTimeInMillis())));
			}
		}
	};
	/**
	 * Rejects an earlier year, or the same year with an earlier month; the current month is
	 * accepted. Months are zero-based as in Calendar.MONTH, so during month 5, picking month 4 of
	 * the same year is rejected and month 5 passes.
	 */
	YearMonthPickerDialog.OnDateSetListener shipDateListener = new YearMonthPickerDialog.OnDateSetListener() {
		// Called when the user sets a year and month in the dialog.
		public void onYearMonthSet(int selectedYear, int selectedMonth) {
			Calendar currentTime=Calendar.getInstance();

				if(selectedYear<currentTime.get(Calendar.YEAR))
				{
					showErrorTimeInPast();
				}
				else if(selectedYear == currentTime.get(Calendar.YEAR) && selectedMonth<currentTime.get(Calendar.MONTH))
				{
					showErrorTimeInPast();
				}

			else {
					ship_cal.set(Calendar.YEAR, selectedYear);
					ship_cal.set(Calendar.MONTH, selectedMonth);
					tvShipmentDate.setText(DateUtils.getDateNumericalMY(new Date(ship_cal.getTimeInMillis())));
				}

		}
	};

	/**
	 * Combines the picked time with due_cal's date and accepts it only when DateUtils.isPast
	 * reports the result is not past; only then are due_cal's hour and minute and the label
	 * updated.
	 */
	TimePickerDialog.OnTimeSetListener dueDateTimeListener = new TimePickerDialog.OnTimeSetListener() {
		@Override
		public void onTimeSet(TimePicker view, int selectedHour, int selectedMinute) {
			Calendar cal=Calendar.getInstance();
			cal.set(Calendar.HOUR_OF_DAY,selectedHour);
			cal.set(Calendar.MINUTE,selectedMinute);
			cal.set(Calendar.YEAR,due_cal.get(Calendar.YEAR));
			cal.set(Calendar.MONTH, due_cal.get(Calendar.MONTH));
			cal.set(Calendar.DAY_OF_MONTH, due_cal.get(Calendar.DAY_OF_MONTH));
			if(DateUtils.isPast(cal))
			{
				showErrorTimeInPast();
			}
			else {
				due_cal.set(Calendar.HOUR_OF_DAY,selectedHour);
				due_cal.set(Calendar.MINUTE, selectedMinute);
				tvDueDateTime.setText(DateUtils.getTime(new Date(due_cal.getTimeInMillis())));
			}


		}
	};

	/**
	 * Set by a dropdown pick and cleared after the next search result or search error.
	 */
	private boolean itemSelected;
	private boolean firstTime;
	private PortsApi portsApi;
	/**
	 * Backing list for portsAdapter; each search result clears the adapter and refills it.
	 */
	private List<Port> portsList = new ArrayList<>();
	private AutocompletePortsAdapter portsAdapter;
}
