/*
 * Mutable Gson body filled field by field through setters before it is sent; each field maps to
 * one JSON key, and password, which has no SerializedName, keeps its Java name as the key.
 */
package com.weltevia.network.request;

import com.google.gson.annotations.SerializedName;

/**
 * Login with phone number and password, plus this device's id and push ids. Unset fields are left
 * out.
 */
public class LoginRequest {

    @SerializedName("phone_number")
    String phoneNumber;

    String password;

    @SerializedName("device_id")
    String deviceId;

    /**
     * Unlike VerifyRequest and DeviceInfo, login also sends device_type.
     */
    @SerializedName("device_type")
    String deviceType;

    @SerializedName("baidu_id")
    String baiduId;

    @SerializedName("baidu_channel_id")
    String baiduChannelId;

    @SerializedName("fcm_id")
    String fcmId;

    /**
     * Setters store the value as given, with no validation, so the last call wins.
     */
    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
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
