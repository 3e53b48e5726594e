package com.weltevia.network.response_models;

import com.google.gson.annotations.SerializedName;

/**
 * A channel post's content, in the same form as the chat packet body:
 * {"MessageType":n,"Body":"..."}.
 */
public class PublicChannelMessageBody {

    @SerializedName("MessageType")
    int messageType;

    @SerializedName("Body")
    String body;

    public int getMessageType() {
        return messageType;
    }

    public String getBody() {
        return body;
    }
}
