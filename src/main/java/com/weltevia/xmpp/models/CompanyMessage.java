package com.weltevia.xmpp.models;

import com.google.gson.annotations.SerializedName;

/**
 * Body of a channel broadcast. Either MessageType and Body are set, as in chat bodies, or type and
 * data carry the content.
 */
public class CompanyMessage {

    @SerializedName("MessageType")
    int messageType;

    @SerializedName("Body")
    String body;

    int type;

    CompanyMessageData data;

    public int getMessageType() {
        return messageType;
    }

    public String getBody() {
        return body;
    }

    public int getType() {
        return type;
    }

    public CompanyMessageData getData() {
        return data;
    }

    @Override
    public String toString() {
        return "CompanyMessage{" +
                "messageType=" + messageType +
                ", body='" + body + '\'' +
                ", type=" + type +
                '}';
    }
}
