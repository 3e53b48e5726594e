/*
 * Gson response model holding one integer, latest_version, with plain accessors.
 */
package com.weltevia.network.response_models;

import com.google.gson.annotations.SerializedName;

public class AndroidVersion {

    /**
     * Stays 0 when the JSON has no latest_version key, because int fields default to 0.
     */
    @SerializedName("latest_version")
    int latestVersion;

    public AndroidVersion(int latestVersion) {
        this.latestVersion = latestVersion;
    }

    /**
     * Leaves latestVersion at 0 until it is set or deserialized.
     */
    public AndroidVersion(){}

    public int getLatestVersion() {
        return latestVersion;
    }

    public void setLatestVersion(int latestVersion) {
        this.latestVersion = latestVersion;
    }

    @Override
    public String toString() {
        return "AndroidVersion{" +
                "latestVersion=" + latestVersion +
                '}';
    }
}
