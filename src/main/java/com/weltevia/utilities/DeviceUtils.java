package com.weltevia.utilities;

import android.content.Context;
import android.provider.Settings;

/**
 * Device identity sent with login, verification, push registration and logout.
 */
public class DeviceUtils {

    /**
     * The Android id of this device and user.
     */
    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
