/*
 * One page of messages together with its summary. getCount gives the size of this page, and
 * getTotal gives the server's overall count from the summary.
 */
package com.weltevia.network.response_models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MessagesResponseV3 {

    @SerializedName("messages")
    List<MessagesDataV3> messages;

    @SerializedName("summary")
    MessageResponseV3Meta metadata;

    public List<MessagesDataV3> getMessages() {
        return messages;
    }

    public MessageResponseV3Meta getMetadata() {
        return metadata;
    }

    /**
     * Throws NullPointerException when the JSON has no summary, because metadata would be null.
     */
    public int getTotal() {
        return metadata.getTotal();
    }

    /**
     * Counts only the messages in this page; for example, 20 here against a total of 135 means
     * more pages remain. It throws if messages is null.
     */
    public int getCount() {
        return messages.size();
    }

    @Override
    public String
    toString() {
        return "MessagesResponse{" +
                "messages=" + messages +
                '}';
    }

}
