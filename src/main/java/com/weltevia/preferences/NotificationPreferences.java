/*
 * Stores notification state in private SharedPreferences: a long time of the last played tone and
 * a JSON object mapping string keys to string values, saved as one serialized string. add, remove
 * and contains each reparse the object from storage. The write methods store the whole object back
 * through its toString output.
 */
package com.weltevia.preferences;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

public class NotificationPreferences {

    Context context;
    SharedPreferences preferences;

    public NotificationPreferences(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences(KEYS.PREFERENCES, Activity.MODE_PRIVATE);
    }

    //---
    //Last time tone WAS played
    //---
    public long getLastPlayed() {
        // -1 is returned when no time has been recorded yet.
        return preferences.getLong(KEYS.NOTIFICATION_TONE, -1);
    }

    public void setLastPlayed(long utcTime) {
        preferences.edit().putLong(KEYS.NOTIFICATION_TONE, utcTime).apply();
    }
    //---
    //Last time tone WAS played END
    //---


    //---
    //Message notifications
    //---
    public JsonObject getGroupNotification() {
        String temp = preferences.getString(KEYS.MSG_NOTIFICATIONS, "{}");
        // The default of an empty JSON object parses to an empty JsonObject, so callers get an
        // object even before anything is stored.
        return new Gson().fromJson(temp, JsonObject.class);
    }

    public void setGroupNotification(JsonObject groupNotifications) {
        preferences.edit().putString(KEYS.MSG_NOTIFICATIONS, groupNotifications.toString()).apply();
    }

    public boolean contains(String key) {
        JsonObject groupNotifications = getGroupNotification();
        return groupNotifications.has(key);
    }

    public JsonObject add(String key, String value) {
        JsonObject jObj = getGroupNotification();
        // addProperty replaces any existing value for the key, so add both inserts and overwrites.
        jObj.addProperty(key, value);
        setGroupNotification(jObj);
        // Returns the updated object so the caller can use it without reading storage again.
        return jObj;
    }

    public void remove(String key) {
        // Absent keys skip the reparse and write entirely.
        if (contains(key)) {
            JsonObject jObj = getGroupNotification();
            jObj.remove(key);
            setGroupNotification(jObj);
        }
    }
    //---
    //Message notifications END
    //---


    interface KEYS {
        String PREFERENCES = "com.weltevia.preferences.notifications";
        String NOTIFICATION_TONE = "NOTIFICATION_TONE";
        String MSG_NOTIFICATIONS = "MSG_NOTIFICATIONS";
    }
}
