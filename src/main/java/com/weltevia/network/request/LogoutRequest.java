package com.weltevia.network.request;

import com.google.gson.annotations.SerializedName;

/**
 * Names the device that signs out, so the server stops pushing to it.
 */
public class LogoutRequest {

    @SerializedName("device_id")
    String deviceId;

    public LogoutRequest(String deviceId) {
        this.deviceId = deviceId;
    }
}
