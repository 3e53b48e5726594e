/*
 * Lets the user pick a region, a trade term and a currency from string-array resources, and stores
 * each choice as its list position in SubscriptionPreferences. onCreate fills the three spinners
 * from the stored positions. A region listener then drives the other two: the trade term follows
 * the region position, and two of the regions also force a currency. The Save button writes all
 * three positions back and closes the screen, while the up button closes it without saving.
 */
package com.weltevia.activities;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.weltevia.R;
import com.weltevia.blueprints.BaseActivity;
import com.weltevia.preferences.SubscriptionPreferences;

public class DataSettingsActivity extends BaseActivity {
    private Spinner spinnerCurrencies;
    private Spinner spinnerRegions;
    private Spinner spinnerTradeTerms;

    /**
     * Preferences hold indexes into the string arrays, so reordering an array changes what a
     * stored value means.
     */
    private SubscriptionPreferences subscriptionPreferences;

    /**
     * Spinner reports its initial selection once through the listener after setup. That first call
     * only sets this flag, so opening the screen does not overwrite the stored trade term and
     * currency. The flag is never cleared, so every later region change is applied.
     */
    boolean termsSpinnerLoaded; //to prevent the first execution of onItemSelectListener in Spinner

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_data_settings);
        subscriptionPreferences = new SubscriptionPreferences(DataSettingsActivity.this);

        String[] currencies = getResources().getStringArray(R.array.data_settings_currencies);
        String[] regions = getResources().getStringArray(R.array.data_settings_regions);
        String[] tradeTerms = getResources().getStringArray(R.array.data_settings_trade_terms);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        Button btnSave = (Button) findViewById(R.id.btnSave);

        spinnerCurrencies = (Spinner) findViewById(R.id.spCurrencies);
        spinnerRegions = (Spinner) findViewById(R.id.spRegions);
        spinnerTradeTerms = (Spinner) findViewById(R.id.spTradeTerms);

        ArrayAdapter<String> regionsAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, regions);

        spinnerRegions.setAdapter(regionsAdapter);
        // Restores the saved region index before the listener is attached.
        spinnerRegions.setSelection(subscriptionPreferences.getRegion());

        //Automatically select currency based on region
        spinnerRegions.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (termsSpinnerLoaded) {
                    // The trade-term index equals the region index, e.g. region 1 selects trade
                    // term 1, so the two arrays are expected to line up position by position.
                    spinnerTradeTerms.setSelection(position);
                    // Region 0 sets currency index 2 and region 1 sets index 4; any other region
                    // leaves the currency as it is.
                    if (position == 0) {
                        spinnerCurrencies.setSelection(2);
                    } else if (position == 1) {
                        spinnerCurrencies.setSelection(4);
                    }
                } else {
                    termsSpinnerLoaded = true;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        ArrayAdapter<String> tradeTermsAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, tradeTerms);
        spinnerTradeTerms.setAdapter(tradeTermsAdapter);
        // Disabled so the trade term can only change through the region listener above.
        spinnerTradeTerms.setEnabled(false); //prevent manual changes here
        spinnerTradeTerms.setSelection(subscriptionPreferences.getTradeTerm());

        ArrayAdapter<String> currencyAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, currencies);
        spinnerCurrencies.setAdapter(currencyAdapter);
        spinnerCurrencies.setSelection(subscriptionPreferences.getCurrency());

        btnSave.setOnClickListener(view ->
        {
            // Positions are read at save time, so the automatic choices made by the listener are
            // saved as well.
            subscriptionPreferences.setCurrency(spinnerCurrencies.getSelectedItemPosition());
            subscriptionPreferences.setRegion(spinnerRegions.getSelectedItemPosition());
            subscriptionPreferences.setTradeTerm(spinnerTradeTerms.getSelectedItemPosition());

            finish();
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home closes without saving; choices persist only through Save.
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
