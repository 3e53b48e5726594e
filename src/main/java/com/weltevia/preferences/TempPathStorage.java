/*
 * Keeps a single path string in its own private SharedPreferences file; get returns null when
 * nothing has been set.
 */
package com.weltevia.preferences;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class TempPathStorage {

    Context context;
    SharedPreferences preferences;

    public TempPathStorage(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences(KEYS.PREFERENCES, Activity.MODE_PRIVATE);
    }

    public String get() {
        return preferences.getString(KEYS.PATH, null);
    }

    public void set(String temp) {
        // Overwrites any earlier path. Passing null to putString removes the key, so get returns
        // null again.
        preferences.edit().putString(KEYS.PATH, temp).apply();
    }

    interface KEYS {
        String PREFERENCES = "com.weltevia.preferences.TEMP_PATH_STORAGE";
        String PATH = "PATH";
    }
}
