/*
 * Persists brokerage list filter settings in a private SharedPreferences file. It stores an int
 * sort choice, an all-regions flag and a region list, with the list kept as a JSON string through
 * Gson. Each setter writes with apply, which updates the in-memory values at once and saves to
 * disk asynchronously. resetDefaults writes the same values the getters return when nothing is
 * stored.
 */
package com.weltevia.preferences;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.weltevia.network.response_models.STradeRegion;

import java.util.ArrayList;
import java.util.List;

public class BrokerageListPreferences {
    private final Context context;
    private final SharedPreferences pref;

    public BrokerageListPreferences(Context context) {
        this.context = context;
        this.pref = context.getSharedPreferences(KEYS.PREFERENCES, Activity.MODE_PRIVATE);
    }

    public int getSortBy() {
        // Default 2 is returned when no value is stored, the same value resetDefaults writes.
        return pref.getInt(KEYS.SORT_BY, 2);
    }

    public void setSortBy(int sortBy) {
        pref.edit().putInt(KEYS.SORT_BY, sortBy).apply();
    }

    public boolean areAllSelected() {
        return pref.getBoolean(KEYS.ALL_REGIONS_SELECTED, true);
    }

    public void setAllSelected(boolean allRegionsSelected) {
        pref.edit().putBoolean(KEYS.ALL_REGIONS_SELECTED, allRegionsSelected).apply();
    }

    public void setRegions(List<STradeRegion> regions) {
        Gson gson = new Gson();
        // The list is serialized whole; Gson writes a null list as the JSON literal null, which
        // getRegions would then parse back to null.
        pref.edit().putString(KEYS.REGIONS, gson.toJson(regions)).apply();
    }

    public List<STradeRegion> getRegions() {
        Gson gson = new Gson();
        // A missing key falls back to an empty JSON array, so a fresh install yields an empty list
        // rather than null.
        String temp = pref.getString(KEYS.REGIONS, "[]");
        // The anonymous TypeToken keeps the generic element type so Gson builds STradeRegion
        // objects instead of maps.
        return gson.fromJson(temp, new TypeToken<List<STradeRegion>>() {
        }.getType());
    }

    public void resetDefaults() {
        setAllSelected(true);
        setRegions(new ArrayList<STradeRegion>());
        setSortBy(2);
    }

    private interface KEYS {
        String PREFERENCES = "com.weltevia.BROKERAGE_FILTER";
        String SORT_BY = "SORT_BY";
        String REGIONS = "REGIONS";
        String ALL_REGIONS_SELECTED = "ALL_REGIONS_SELECTED";
    }
}
