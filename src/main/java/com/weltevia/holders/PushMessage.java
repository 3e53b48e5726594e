package com.weltevia.holders;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Push payload of the current format: a path (P2P, GROUP, CHANNEL or a page), the id it refers to,
 * the notification text and, for messages, the server id of the message to fetch.
 */
public class PushMessage implements Serializable {

    String path;

    int id;

    String message;

    /**
     * Null for pushes that only carry a headline.
     */
    @SerializedName("message_id")
    String messageId;

    /**
     * Payloads of the legacy format have no path and are not handled as this format.
     */
    public boolean isValidV2() {
        return path != null;
    }

    public String getPath() {
        return path;
    }

    public int getId() {
        return id;
    }

    public String getMessage() {
        return message;
    }

    public String getMessageId() {
        return messageId;
    }
}
