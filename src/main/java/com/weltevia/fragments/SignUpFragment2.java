/*
 * Second sign-up page: the user picks a calling code from a country spinner and enters a phone
 * number, both stored on the hosting SignUpActivity, and the server is then asked whether that
 * number is already registered. The spinner holds a placeholder at position 0 and one entry per
 * country after it, so a spinner position is a country index plus one, and callingCodeIndex stores
 * spinner positions. Next validates the form, copies the entries to the activity and then runs the
 * uniqueness check. A 404 opens the password page and a successful response shows the activity's
 * reroute dialog.
 */
package com.weltevia.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.weltevia.R;
import com.weltevia.activities.SignUpActivity;
import com.weltevia.blueprints.BaseFragment;
import com.weltevia.network.RequestHelper;
import com.weltevia.network.apis.AccessApi;
import com.weltevia.network.blueprints.MObserver;
import com.weltevia.utilities.CountriesProvider;
import com.squareup.okhttp.Response;

import java.util.List;

import retrofit.RetrofitError;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class SignUpFragment2 extends BaseFragment {

    Spinner spCountries;
    EditText etPhoneNumber;
    Button btnNext;
    TextView tvHelp;
    /**
     * Set in onCreate and used by every later callback; the cast requires the host activity to be
     * a SignUpActivity.
     */
    private SignUpActivity context;
    /**
     * Filled in onViewCreated; spinner position p maps to countries.get(p - 1).
     */
    private List<CountriesProvider.Country> countries;
    private TextView tvTitle;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = (SignUpActivity) getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_sign_up_page_2, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        spCountries = (Spinner) view.findViewById(R.id.spCountries);
        etPhoneNumber = (EditText) view.findViewById(R.id.etPhoneNumber);
        btnNext = (Button) view.findViewById(R.id.btnNext);
        tvHelp = (TextView) view.findViewById(R.id.tvHelpMe);
        tvHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.requestHelp();
            }
        });
        tvTitle = (TextView) view.findViewById(R.id.tvTitle);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isFormValid()) {
                    goToNextPage();
                }
            }
        });

        etPhoneNumber.setText(context.phone);
        // Every "%" in the title text is replaced by the name stored on the activity.
        tvTitle.setText(getString(R.string.sign_up_conv_page_2_title).replace("%", context.name));
        countries = CountriesProvider.getCountries();
        // One extra slot so that index 0 can hold the placeholder ahead of the countries.
        String[] countryNames = new String[countries.size() + 1];
        countryNames[0] = getString(R.string.calling_code_placeholder);
        TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        String countryCode = tm.getSimCountryIso();
        countryCode = countryCode.toUpperCase();
        // A stored index other than 0 wins over the SIM country; only when it is 0 does the loop
        // preselect the country whose alpha-2 code matches the SIM, e.g. a match at
        // countries.get(4) gives selectedIndex 5.
        int selectedIndex = context.callingCodeIndex;

        for (int i = 0; i < countries.size(); i++) {
            // Once selectedIndex is nonzero this test fails, so only the first matching country is
            // taken.
            if (selectedIndex == 0 && countryCode.equalsIgnoreCase(countries.get(i).getCountryCodeAlpha2()))
                selectedIndex = i + 1; // Set spinner selection as current country code
            // Labels read "+" then the calling code, " - ", then the country name.
            countryNames[i + 1] = "+" + countries.get(i).getCallingCode() + " - " + countries.get(i).getCountryName();
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, R.layout.simple_spinner_item, countryNames);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spCountries.setAdapter(adapter);
        // With no stored index and no SIM match this stays 0, leaving the placeholder selected.
        spCountries.setSelection(selectedIndex);
    }

    /**
     * Clears old errors, then checks in order and stops at the first failure: placeholder still
     * selected, empty number, then fewer than 6 characters (e.g. 5 digits fails, 6 passes); only
     * length is checked, not content.
     */
    private boolean isFormValid() {
        etPhoneNumber.setError(null);
        boolean valid = false;
        TextView spinnerView = (TextView) spCountries.getSelectedView();
        spinnerView.setError(null);
        if (spCountries.getSelectedItemPosition() == 0) { // If spinner doesn't have a valid selected item (if the placeholder is still selected)
            // An empty error string marks the selected view without a message, and the red text
            // highlights the spinner.
            spinnerView.setError("");
            spinnerView.setTextColor(Color.RED);
        } else if (etPhoneNumber.length() == 0) {
            etPhoneNumber.setError(getString(R.string.form_error_phone_empty));
            etPhoneNumber.requestFocus();
        } else if (etPhoneNumber.length() < 6) {
            etPhoneNumber.setError(getString(R.string.form_error_phone_invalid));
            etPhoneNumber.requestFocus();
        } else {
            valid = true;
        }
        return valid;
    }

    /**
     * Stores the entries on the activity before the request, because checkIfPhoneUnique reads
     * callingCode and phone from there.
     */
    private void goToNextPage() {
        context.phone = etPhoneNumber.getText().toString();
        if (spCountries.getSelectedItemPosition() > 0){
            context.callingCode = "+" + countries.get(spCountries.getSelectedItemPosition() - 1).getCallingCode();
            context.callingCodeIndex = spCountries.getSelectedItemPosition();
        }
        checkIfPhoneUnique();


    }

    private void checkIfPhoneUnique() {
        AccessApi api = new RequestHelper(context).getBuilder().create(AccessApi.class);
        // Code and number are joined with no separator, e.g. "+44" and "7123456" give
        // "+447123456"; work runs on a new thread and results arrive on the main thread so the UI
        // can be changed.
        api.checkPhoneNumberUniquness(context.callingCode + context.phone)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
                .subscribe(new MObserver<Response>() {
                    @Override
                    public void onError(Throwable e) {
                        // A 404 means the phone number is not registered yet
                        if (e instanceof RetrofitError && ((RetrofitError) e).getResponse() != null
                                && ((RetrofitError) e).getResponse().getStatus() == 404) {
                            // An unregistered number lets the sign-up continue to the password
                            // page.
                            context.changePage(new SignUpFragment3());
                        } else if (!super.onError(e, context))
                            Toast.makeText(context, getString(R.string.error_unknown), Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onNext(Response response) {
                        // A successful response means the number is already taken; the dialog is
                        // shown only while this page is still visible.
                        if (isVisible())
                            context.showRerouteDialog();
                    }
                });
    }

    /**
     * Saves the entries so the page restores them when shown again. The index is stored here and
     * in goToNextPage.
     */
    @Override
    public boolean onBackPressed() {
        context.phone = etPhoneNumber.getText().toString();
        if (spCountries.getSelectedItemPosition() > 0) {
            context.callingCode = "+" + countries.get(spCountries.getSelectedItemPosition() - 1).getCallingCode();
            context.callingCodeIndex = spCountries.getSelectedItemPosition();
        }
        // The saved values are read back in onViewCreated when the page is recreated.
        return super.onBackPressed();
    }
}
