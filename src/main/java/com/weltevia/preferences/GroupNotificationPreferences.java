/*
 * Keeps a set-like list of integers in private SharedPreferences as one JSON array string.
 * contains, add and remove each reload the list from storage, change the fresh copy and write the
 * whole array back, so no list is cached between calls. add skips values already present and
 * remove skips absent ones, so the array holds no duplicates while only these methods write it.
 */
package com.weltevia.preferences;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public class GroupNotificationPreferences {

    SharedPreferences preferences;
    Context context;

    public GroupNotificationPreferences(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences(KEYS.PREFERENCES, Activity.MODE_PRIVATE);
    }


    public List<Integer> getGroupNotification() {

        // A missing key yields an empty JSON array, so the first read returns an empty list.
        String temp = preferences.getString(KEYS.GROUP_NOTIFICATION, "[]");
        return new Gson().fromJson(temp, new TypeToken<List<Integer>>() {
        }.getType());
    }

    public void setGroupNotification(List<Integer> groupNotifications) {
        preferences.edit().putString(KEYS.GROUP_NOTIFICATION, new Gson().toJson(groupNotifications)).apply();
    }

    public boolean contains(Integer value) {
        List<Integer> groupNotifications = getGroupNotification();
        return groupNotifications.contains(value);
    }

    public void add(Integer value) {
        // The duplicate check reads and parses storage once, then the list is read again before
        // appending.
        if (!contains(value)) {
            List<Integer> groupNotifications = getGroupNotification();
            groupNotifications.add(value);
            setGroupNotification(groupNotifications);
        }
    }

    public void remove(Integer value) {
        if (contains(value)) {
            List<Integer> groupNotifications = getGroupNotification();
            // Because value is an Integer object, List.remove(Object) runs and deletes the first
            // matching element. It does not treat the value as an index, so removing 3 from [7, 3]
            // leaves [7].
            groupNotifications.remove(value);
            setGroupNotification(groupNotifications);
        }
    }

    interface KEYS {
        String PREFERENCES = "com.weltevia.preferences.group_notification";
        String GROUP_NOTIFICATION = "GROUP_NOTIFICATION";
    }

}
