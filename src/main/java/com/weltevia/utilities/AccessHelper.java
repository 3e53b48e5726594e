package com.weltevia.utilities;

import android.content.Context;

import com.weltevia.preferences.UserPreferences;

/**
 * Decides which signed-in account gets the admin features (pinning, deleted contacts).
 */
public class AccessHelper {

    /**
     * The admin account, which every user has as a contact.
     */
    private static final String ADMIN_PHONE_NUMBER = "+6590000000";

    public static boolean isAdmin(Context context) {
        return ADMIN_PHONE_NUMBER.equals(new UserPreferences(context).getPhoneNumber());
    }
}
