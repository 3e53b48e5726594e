package com.weltevia.network.response_models;

import com.google.gson.annotations.SerializedName;

/**
 * Latest app versions; the Android one is under android.
 */
public class VersionResponse {

    @SerializedName("android")
    AndroidVersion androidVersion;

    public AndroidVersion getAndroidVersion() {
        return androidVersion;
    }
}
