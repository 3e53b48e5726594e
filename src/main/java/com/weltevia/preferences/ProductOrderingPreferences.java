/*
 * Saves a product ordering as a JSON array of integer ids in private SharedPreferences. Every save
 * also sends an explicit broadcast to ProductOrderingUploadReceiver. Reads return an empty list
 * when nothing is stored.
 */
package com.weltevia.preferences;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.weltevia.receivers.ProductOrderingUploadReceiver;

import java.util.List;

public class ProductOrderingPreferences {
    Context context;
    SharedPreferences preferences;

    public void clear() {
        // Wipes the stored ordering without sending the broadcast, so the receiver is not told.
        preferences.edit().clear().apply();
    }

    public ProductOrderingPreferences(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences(KEYS.PREFERENCES, Activity.MODE_PRIVATE);
    }

    /**
     * @return the stored ordering, empty if none has been saved
     */
    public List<Integer> getProductOrdering() {
        String temp = preferences.getString(KEYS.PRODUCT_ORDERING, "[]");
        return new Gson().fromJson(temp, new TypeToken<List<Integer>>(){}.getType());
    }

    /**Stores the ordering and notifies the upload receiver
     * @param order the new ordering
     */
    public void setProductOrdering(List<Integer> order){
        preferences.edit().putString(KEYS.PRODUCT_ORDERING, new Gson().toJson(order)).apply();
        // The broadcast goes out right after apply. apply has already updated the in-memory
        // values, so code in the same process reading this file through getSharedPreferences sees
        // the new ordering even before the disk write finishes.
        context.sendBroadcast(new Intent(context, ProductOrderingUploadReceiver.class));
    }

    interface KEYS {
        String PREFERENCES = "com.weltevia.preferences.product_ordering";
        String PRODUCT_ORDERING = "PRODUCT_ORDERING";
    }
}
