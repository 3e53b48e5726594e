/*
 * Response model with one map of Doubles per currency, keyed by strings. getRate picks one map
 * from the user's currency choice, in the same way ExchangeRates picks a single rate.
 */
package com.weltevia.network.response_models;

import android.content.Context;

import com.weltevia.R;

import java.util.Map;

public class HistoricalExchangeRates {

    Map<String, Double> INR;
    Map<String, Double> SGD;
    Map<String, Double> USD;
    Map<String, Double> EUR;
    Map<String, Double> GBP;
    /**
     * getRate returns this map when the choice matches none of the four labels, and toString does
     * not list it.
     */
    Map<String, Double> RMB;

    @Override
    public String toString() {
        return "ExchangeRates{" +
                "INR=" + INR +
                ", SGD=" + SGD +
                ", USD=" + USD +
                ", EUR=" + EUR +
                ", GBP=" + GBP +
                '}';
    }

    /**
     * Checks the SGD, USD, EUR and GBP labels in order, ignoring case, and returns the first
     * match's map. Any other choice, including null, returns RMB, which may itself be null if the
     * JSON lacked it. The INR map is never returned.
     */
    public Map<String, Double> getRate(Context context, String selectedCurrency) {

        return (context.getString(R.string.data_settings_currency_item_sgd).equalsIgnoreCase(selectedCurrency) ? SGD :
                (context.getString(R.string.data_settings_currency_item_usd).equalsIgnoreCase(selectedCurrency) ? USD :
                        (context.getString(R.string.data_settings_currency_item_eur).equalsIgnoreCase(selectedCurrency) ? EUR :
                                (context.getString(R.string.data_settings_currency_item_gbp).equalsIgnoreCase(selectedCurrency) ? GBP : RMB))));
    }
}
