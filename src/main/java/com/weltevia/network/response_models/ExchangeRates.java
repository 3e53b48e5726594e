/*
 * Response model with one Double rate per currency field, named to match the JSON keys. getRate
 * maps a user's currency choice to one of these rates by comparing it with the app's localized
 * currency labels.
 */
package com.weltevia.network.response_models;

import android.content.Context;

import com.weltevia.R;

public class ExchangeRates {

    /**
     * Boxed Doubles, so any currency missing from the JSON stays null, and getRate can return that
     * null.
     */
    Double INR;
    Double SGD;
    Double USD;
    Double EUR;
    Double GBP;

    public Double getINR() {
        return INR;
    }

    public Double getSGD() {
        return SGD;
    }

    public Double getUSD() {
        return USD;
    }

    public Double getEUR() {
        return EUR;
    }

    public Double getGBP() {
        return GBP;
    }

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
     * Compares selectedCurrency, ignoring case, against the SGD, USD, EUR and GBP label strings in
     * that order and returns the first match's field. For example, if the USD label matches, USD
     * is returned. Any other value, including null or the INR label, falls through to 1.0. The INR
     * field is never returned.
     */
    public Double getRate(Context context, String selectedCurrency) {

        return (context.getString(R.string.data_settings_currency_item_sgd).equalsIgnoreCase(selectedCurrency) ? SGD :
                (context.getString(R.string.data_settings_currency_item_usd).equalsIgnoreCase(selectedCurrency) ? USD :
                        (context.getString(R.string.data_settings_currency_item_eur).equalsIgnoreCase(selectedCurrency) ? EUR :
                                (context.getString(R.string.data_settings_currency_item_gbp).equalsIgnoreCase(selectedCurrency) ? GBP : Double.valueOf(1d)))));
    }
}
