package com.weltevia.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Patterns;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.weltevia.R;
import com.weltevia.blueprints.BasePublicActivity;
import com.weltevia.utilities.AnalyticsUtil;
import com.weltevia.utilities.CountriesProvider;

import java.util.List;

/**
 * One-page registration form (calling code, phone, email, password). Next hands the entries to
 * VerificationActivity, which registers them and checks the SMS code. An extra "PhoneNumber"
 * fills in the phone field.
 */
public class RegistrationActivity extends BasePublicActivity {

    private Spinner spCountries;
    private EditText etPhoneNumber, etEmail, etPassword;
    private List<CountriesProvider.Country> countries;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsUtil.logPageOpened("Registration_Page");
        setContentView(R.layout.activity_registration);

        spCountries = (Spinner) findViewById(R.id.spCountries);
        etPhoneNumber = (EditText) findViewById(R.id.etPhoneNumber);
        etEmail = (EditText) findViewById(R.id.etEmail);
        etPassword = (EditText) findViewById(R.id.etPassword);
        etPhoneNumber.setText(getIntent().getStringExtra("PhoneNumber"));

        // Position 0 is the placeholder, so position p is countries.get(p - 1). The SIM country is
        // preselected.
        countries = CountriesProvider.getCountries();
        String[] countryNames = new String[countries.size() + 1];
        countryNames[0] = getString(R.string.calling_code_placeholder);
        String simCountry = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getSimCountryIso();
        int selectedIndex = 0;
        for (int i = 0; i < countries.size(); i++) {
            if (selectedIndex == 0 && simCountry.equalsIgnoreCase(countries.get(i).getCountryCodeAlpha2()))
                selectedIndex = i + 1;
            countryNames[i + 1] = "+" + countries.get(i).getCallingCode() + " - " + countries.get(i).getCountryName();
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.simple_spinner_item, countryNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spCountries.setAdapter(adapter);
        spCountries.setSelection(selectedIndex);

        findViewById(R.id.btnNext).setOnClickListener(v -> {
            if (isFormValid()) {
                goToVerification();
            }
        });
    }

    /**
     * Stops at the first failing field, as the sign-up pages do.
     */
    private boolean isFormValid() {
        TextView spinnerView = (TextView) spCountries.getSelectedView();
        spinnerView.setError(null);
        etPhoneNumber.setError(null);
        etEmail.setError(null);
        etPassword.setError(null);
        if (spCountries.getSelectedItemPosition() == 0) {
            spinnerView.setError("");
        } else if (etPhoneNumber.length() < 6) {
            etPhoneNumber.setError(getString(etPhoneNumber.length() == 0 ? R.string.form_error_phone_empty : R.string.form_error_phone_invalid));
            etPhoneNumber.requestFocus();
        } else if (!Patterns.EMAIL_ADDRESS.matcher(etEmail.getText().toString()).matches()) {
            etEmail.setError(getString(etEmail.length() == 0 ? R.string.form_error_email_empty : R.string.form_error_email_invalid));
            etEmail.requestFocus();
        } else if (etPassword.length() < 6) {
            etPassword.setError(getString(etPassword.length() == 0 ? R.string.form_error_password_empty : R.string.form_error_password_invalid));
            etPassword.requestFocus();
        } else {
            return true;
        }
        return false;
    }

    /**
     * This screen closes, since VerificationActivity opens a new one when registering fails on
     * the network.
     */
    private void goToVerification() {
        Intent i = new Intent(this, VerificationActivity.class);
        i.putExtra("calling_code", "+" + countries.get(spCountries.getSelectedItemPosition() - 1).getCallingCode());
        i.putExtra("phone_number", etPhoneNumber.getText().toString());
        i.putExtra("email", etEmail.getText().toString());
        i.putExtra("password", etPassword.getText().toString());
        startActivity(i);
        finish();
    }
}
