/*
 * Holds four integer subscription settings: currency, trade term, region and a request count. They
 * live in a private SharedPreferences file, each read with a fixed default and written with apply.
 * clear removes all four, so later reads return the defaults again.
 */
package com.weltevia.preferences;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class SubscriptionPreferences {

    Context context;
    SharedPreferences preferences;

    public void clear() {
        preferences.edit().clear().apply();
    }

    public SubscriptionPreferences(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences(KEYS.PREFERENCES, Activity.MODE_PRIVATE);
    }

    public int getCurrency() {
        // Default 4 is returned when no currency has been stored.
        return preferences.getInt(KEYS.CURRENCY, 4);
    }

    public void setCurrency(int currency) {
        preferences.edit().putInt(KEYS.CURRENCY, currency).apply();
    }

    public int getTradeTerm() {
        // Trade term and region both fall back to 1 when unset.
        return preferences.getInt(KEYS.TRADE_TERM, 1);
    }

    public void setTradeTerm(int term) {
        preferences.edit().putInt(KEYS.TRADE_TERM, term).apply();
    }

    public int getRegion() {
        return preferences.getInt(KEYS.REGION, 1);
    }

    public void setRegion(int region) {
        preferences.edit().putInt(KEYS.REGION, region).apply();
    }

    public int getRequestCount() {
        // Starts at 0. There is no increment method, so changing the count means reading it and
        // passing the new value to setRequestCount.
        return preferences.getInt(KEYS.REQUEST_COUNT, 0);
    }

    public void setRequestCount(int requestCount) {
        preferences.edit().putInt(KEYS.REQUEST_COUNT, requestCount).apply();
    }

    interface KEYS {
        String PREFERENCES = "com.weltevia.preferences.subscriptions";

        String CURRENCY = "CURRENCY";
        String TRADE_TERM = "TRADE_TERM";
        String REGION = "REGION";
        String REQUEST_COUNT = "REQUEST_COUNT";
    }
}
