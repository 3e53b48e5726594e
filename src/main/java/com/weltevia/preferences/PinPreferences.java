/*
 * Persists two independent lists of integer ids, pinned contacts and pinned conversations, each as
 * a JSON array string in a private SharedPreferences file. Getters return an empty list when
 * nothing is stored, and setters replace the whole list. clear wipes both lists at once.
 */
package com.weltevia.preferences;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public class PinPreferences {

    Context context;
    SharedPreferences preferences;

    public void clear() {
        // Removes every key in this file, so both getters return empty lists afterwards.
        preferences.edit().clear().apply();
    }

    public PinPreferences(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences(KEYS.PREFERENCES, Activity.MODE_PRIVATE);
    }


    public List<Integer> getPinnedContacts() {
        String temp = preferences.getString(KEYS.PINNED_CONTACTS, "[]");
        // The TypeToken keeps the Integer element type so Gson yields a List of Integer.
        return new Gson().fromJson(temp, new TypeToken<List<Integer>>() {
        }.getType());
    }

    public void setPinnedContacts(List<Integer> pinned) {
        // The stored list is replaced outright; nothing is merged with earlier pins.
        preferences.edit().putString(KEYS.PINNED_CONTACTS, new Gson().toJson(pinned)).apply();
    }

    public List<Integer> getPinnedConversations() {
        String temp = preferences.getString(KEYS.PINNED_CONVERSATIONS, "[]");
        return new Gson().fromJson(temp, new TypeToken<List<Integer>>() {
        }.getType());
    }

    public void setPinnedConversations(List<Integer> pinned) {
        preferences.edit().putString(KEYS.PINNED_CONVERSATIONS, new Gson().toJson(pinned)).apply();
    }

    interface KEYS {
        String PREFERENCES = "com.weltevia.preferences.pins";
        String PINNED_CONTACTS = "PINNED_CONTACTS";
        String PINNED_CONVERSATIONS = "PINNED_CONVERSATIONS";
    }

}
