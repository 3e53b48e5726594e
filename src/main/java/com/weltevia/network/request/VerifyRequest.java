/*
 * Filled through setters like LoginRequest and sent once; it carries the same device and push keys
 * as LoginRequest but no device_type or password.
 */
package com.weltevia.network.request;

import com.google.gson.annotations.SerializedName;

/**
 * The SMS code for a registration id, plus this device's id and push ids. Unset fields are left
 * out.
 */
public class VerifyRequest {

    @SerializedName("verification_code")
    String verificationCode;

    /**
     * Sent under the plain key id, since it has no SerializedName.
     */
    String id;

    @SerializedName("device_id")
    String deviceId;

    @SerializedName("baidu_id")
    String baiduId;

    @SerializedName("baidu_channel_id")
    String baiduChannelId;

    @SerializedName("fcm_id")
    String fcmId;

    /**
     * Setters store values unchecked; calling one twice keeps the last value.
     */
    public void setVerificationCode(String verificationCode) {
        this.verificationCode = verificationCode;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setBaiduId(String baiduId) {
        this.baiduId = baiduId;
    }

    public void setBaiduChannelId(String baiduChannelId) {
        this.baiduChannelId = baiduChannelId;
    }

    public void setFcmId(String fcmId) {
        this.fcmId = fcmId;
    }
}
