package com.weltevia.activities;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.widget.Toast;

import com.weltevia.R;
import com.weltevia.holders.Quote;
import com.weltevia.storage.DB;
import com.weltevia.storage.models.User;

/**
 * Market enquiry built by MarketBuyActivity or MarketSellActivity: the quote JSON in "QUOTE" is
 * edited as in CreateQuote, and Done sends it to the admin as a market request ("REQUEST_TYPE" 1
 * buy, 2 sell) for the product in the quote's second row.
 */
public class GenerateMarketQuote extends CreateQuote {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getIntent().getStringExtra("TITLE"));
        }
    }

    @Override
    protected void populate() {
        addRows(getIntent().getStringExtra("QUOTE"));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The enquiry goes to the admin only.
        menu.findItem(R.id.action_forward).setVisible(false);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void done(String quote) {
        User admin = DB.getContactByPhoneNumber(this, "+15550100000");
        String productName = new Quote(quote).getQuoteList().get(1).getValue();
        try {
            app.getXmppService().sendMarketMessage(quote, admin.CombinedPhoneNumber, 3, getIntent().getIntExtra("REQUEST_TYPE", 1), productName);
            setResult(RESULT_OK);
            finish();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "Failed", Toast.LENGTH_SHORT).show();
        }
    }
}
