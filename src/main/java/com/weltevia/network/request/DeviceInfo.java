package com.weltevia.network.request;

import com.google.gson.annotations.SerializedName;

/**
 * This device's id and push ids, sent to register for push. Unset ids are left out.
 */
public class DeviceInfo {

    @SerializedName("device_id")
    String deviceId;

    @SerializedName("baidu_id")
    String baiduId;

    @SerializedName("baidu_channel_id")
    String baiduChannelId;

    @SerializedName("fcm_id")
    String fcmId;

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
