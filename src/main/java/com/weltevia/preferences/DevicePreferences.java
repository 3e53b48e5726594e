/*
 * Stores three device registration strings in a private SharedPreferences file. Each has its own
 * key, a getter that returns an empty string when unset and a setter that writes through apply.
 */
package com.weltevia.preferences;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class DevicePreferences {
    private final Context context;
    private final SharedPreferences pref;

    public DevicePreferences(Context context) {
        this.context = context;
        this.pref = context.getSharedPreferences(KEYS.PREFERENCES, Activity.MODE_PRIVATE);
    }

    public String getBaiduId() {
        // Returns an empty string rather than null when unset, so callers can test isEmpty without
        // a null check.
        return pref.getString(KEYS.BAIDU_ID, "");
    }

    public void setBaiduId(String baiduId) {
        pref.edit().putString(KEYS.BAIDU_ID, baiduId).apply();
    }

    public String getBaiduChannelId() {
        return pref.getString(KEYS.BAIDU_CHANNEL_ID, "");
    }

    public void setBaiduChannelId(String baiduChannelId) {
        pref.edit().putString(KEYS.BAIDU_CHANNEL_ID, baiduChannelId).apply();
    }

    public String getFcmId() {
        return pref.getString(KEYS.FCM_ID, "");
    }

    public void setFcmId(String baiduChannelId) {
        pref.edit().putString(KEYS.FCM_ID, baiduChannelId).apply();
    }

    /**
     * These strings are the stored key names; renaming one makes previously saved values
     * unreachable.
     */
    private interface KEYS {
        String PREFERENCES = "com.weltevia.DEVICE";
        String BAIDU_ID = "BAIDU_ID";
        String BAIDU_CHANNEL_ID = "BAIDU_CHANNEL_ID";
        String FCM_ID = "FCM_ID";
    }
}
