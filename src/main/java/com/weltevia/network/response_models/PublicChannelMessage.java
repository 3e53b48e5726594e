/*
 * Gson reply model read only through getters; its body is a nested JSON object, not a string.
 */
package com.weltevia.network.response_models;

import com.google.gson.annotations.SerializedName;

/**
 * One post in a channel's public feed.
 */
public class PublicChannelMessage {

    PublicChannelMessageBody body;

    /**
     * Epoch seconds.
     */
    long timestamp;

    /**
     * Read from the same key that MessagesData maps to its channel id.
     */
    @SerializedName("company_channel_id")
    int channelId;

    public PublicChannelMessageBody getBody() {
        return body;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getChannelId() {
        return channelId;
    }
}
