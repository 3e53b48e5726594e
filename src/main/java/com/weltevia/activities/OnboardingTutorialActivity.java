/*
 * Shows a short onboarding menu of three options and returns the one the user picks to the
 * activity that started it. Each option row finishes with RESULT_OK and an intent holding its
 * RESULTS code under RESULT_KEY. Cancel finishes without setting a result, so the caller receives
 * the default RESULT_CANCELED with no data.
 */
package com.weltevia.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weltevia.R;
import com.weltevia.blueprints.BaseActivity;

public class OnboardingTutorialActivity extends BaseActivity {
    /**
     * The extra name under which the chosen RESULTS code is returned; callers read the int from
     * the result intent using it.
     */
    public static String RESULT_KEY = "RESULT_KEY";
    private TextView       btnCancel;
    private LinearLayout   listItemCheckPricesAndMarketReports, listItemFindBuyersAndSuppliers, listItemAccessIndustryEvents;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.onboarding_tutorial_intro);

        btnCancel = findViewById(R.id.btnCancel);
        listItemCheckPricesAndMarketReports = findViewById(R.id.listItemCheckPricesAndMarketReports);
        listItemFindBuyersAndSuppliers = findViewById(R.id.listItemFindBuyersAndSuppliers);
        listItemAccessIndustryEvents = findViewById(R.id.listItemAccessIndustryEvents);

        listItemCheckPricesAndMarketReports.setOnClickListener(view -> checkPricesAndMarketReports());
        listItemFindBuyersAndSuppliers.setOnClickListener(view -> findBuyersAndSuppliers());
        listItemAccessIndustryEvents.setOnClickListener(view -> accessIndustryEvents());
        // No setResult here, so the caller sees the cancelled result.
        btnCancel.setOnClickListener(view -> {
            finish();
        });

    }

    /**
     * Each option handler repeats the same steps: put its code, set RESULT_OK, finish.
     */
    private void checkPricesAndMarketReports() {
        Intent i = new Intent();
        i.putExtra(RESULT_KEY, RESULTS.CHECK_PRICES_AND_MARKET_REPORTS);
        setResult(Activity.RESULT_OK, i);
        finish();
    }

    private void findBuyersAndSuppliers() {
        Intent i = new Intent();
        i.putExtra(RESULT_KEY, RESULTS.FIND_BUYERS_AND_SUPPLIERS);
        setResult(Activity.RESULT_OK, i);
        finish();
    }

    private void accessIndustryEvents() {
        Intent i = new Intent();
        i.putExtra(RESULT_KEY, RESULTS.ACCESS_INDUSTRY_EVENTS);
        setResult(Activity.RESULT_OK, i);
        finish();
    }

    //Interface
    public interface RESULTS {
        int CHECK_PRICES_AND_MARKET_REPORTS = 9001;
        int FIND_BUYERS_AND_SUPPLIERS       = 9002;
        int ACCESS_INDUSTRY_EVENTS          = 9003;
    }
}
