/*
 * Tracks tooltip and popup display flags plus a products-activated flag as booleans in a private
 * SharedPreferences file. Each flag has a method that sets it true. The product details and
 * product settings flags also have methods that set them false. reset writes false to three flags
 * but leaves DATA_INFO_POPUP untouched, while clear removes every key and returns each flag to its
 * getter default.
 */
package com.weltevia.preferences;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class TooltipPreferences {

    Context context;
    SharedPreferences preferences;

    public void clear() {
        preferences.edit().clear().apply();
    }

    public TooltipPreferences(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences(KEYS.PREFERENCES, Activity.MODE_PRIVATE);
    }

    public boolean hasDataInfoPopupBeenDisplayed() {
        return preferences.getBoolean(KEYS.DATA_INFO_POPUP, false);
    }

    public void markDataInfoPopupAsDisplayed() {
        preferences.edit().putBoolean(KEYS.DATA_INFO_POPUP, true).apply();
    }


    public boolean hasProductDetailsTooltipBeenDisplayed() {
        // The default here is true, so this reports displayed before anything is written. After
        // reset or markProductDetailsPopupAsUnseen it reports false.
        return preferences.getBoolean(KEYS.PRODUCT_DETAILS, true);
    }

    public void markProductDetailsPopupAsSeen() {
        preferences.edit().putBoolean(KEYS.PRODUCT_DETAILS, true).apply();
    }

    public void markProductDetailsPopupAsUnseen() {
        preferences.edit().putBoolean(KEYS.PRODUCT_DETAILS, false).apply();
    }

    public boolean hasProductSettingsTooltipBeenDisplayed() {
        return preferences.getBoolean(KEYS.PRODUCT_SETTINGS, false);
    }

    public void markProductSettingsPopupAsSeen() {
        preferences.edit().putBoolean(KEYS.PRODUCT_SETTINGS, true).apply();
    }

    public boolean hasProductsBeenActivated() {
        return preferences.getBoolean(KEYS.PRODUCTS_ACTIVE, false);
    }

    public void activateProducts() {
        preferences.edit().putBoolean(KEYS.PRODUCTS_ACTIVE, true).apply();
    }

    public void markProductSettingsPopupAsUnseen() {
        preferences.edit().putBoolean(KEYS.PRODUCT_SETTINGS, false).apply();
    }

    public void reset() {
        // Three separate edits each call apply, so the flags are not written as one batch.
        preferences.edit().putBoolean(KEYS.PRODUCT_DETAILS, false).apply();
        preferences.edit().putBoolean(KEYS.PRODUCT_SETTINGS, false).apply();
        // False is written explicitly instead of removing the keys, so PRODUCT_DETAILS reads false
        // afterwards rather than its default of true.
        preferences.edit().putBoolean(KEYS.PRODUCTS_ACTIVE, false).apply();
    }

    interface KEYS {
        String PREFERENCES = "com.weltevia.preferences.tooltips";

        String DATA_INFO_POPUP = "DATA_INFO_POPUP";
        String PRODUCT_SETTINGS = "PRODUCT_SETTINGS";
        String PRODUCT_DETAILS = "PRODUCT_DETAILS";
        String PRODUCTS_ACTIVE = "PRODUCTS_ACTIVE";
    }
}
