/*
 * Stores the last group sync time as a long in a private SharedPreferences file, with a fixed
 * fallback returned before any sync time is saved.
 */
package com.weltevia.preferences;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class SyncingPreferences {

    Context context;
    SharedPreferences pref;

    public SyncingPreferences(Context context) {
        this.context = context;
        pref = context.getSharedPreferences(KEYS.PREFERENCES, Activity.MODE_PRIVATE);
    }

    //---
    //Last time sync with server for GROUPS
    //---
    public long getGroupsLastSyncTime() {
        // Fallback returned when no sync time has been stored yet or after the file is cleared.
        long response = 1451719666;
        return pref.getLong(KEYS.GROUPS_SYNC_TIME, response);
    }

    public void setGroupsLastSyncTime(long utcTime) {
        pref.edit().putLong(KEYS.GROUPS_SYNC_TIME, utcTime).apply();
    }
    //---
    //Last time sync END
    //---

    //---
    //Clear all syncing preferences
    //---
    public void clearPopupPreferences() {
        // Clears only the syncing file, not the popups file; the next getGroupsLastSyncTime
        // returns the fallback.
        pref.edit().clear().apply();
    }

    interface KEYS {
        String PREFERENCES = "com.weltevia.preferences.syncing";
        String GROUPS_SYNC_TIME = "GROUPS_SYNC_TIME";
    }
}
