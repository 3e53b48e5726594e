package com.weltevia.network.response_models;

import com.google.gson.annotations.SerializedName;
import com.weltevia.storage.models.messages.SSMessage;

/**
 * One chat, group or channel message fetched for a push.
 */
public class MessagesData {

    /**
     * "chat", "group" or "channel".
     */
    @SerializedName("category")
    String type;

    @SerializedName("type")
    int messageType;

    String body;

    /**
     * Epoch time in seconds or milliseconds; the reader tells them apart by length.
     */
    @SerializedName("timestamp")
    long millis;

    @SerializedName("packet_id")
    String packetId;

    @SerializedName("from_id")
    String from;

    @SerializedName("to_id")
    String to;

    @SerializedName("group_id")
    int groupId;

    @SerializedName("user_id")
    int userId;

    @SerializedName("company_channel_id")
    int channelId;

    /**
     * 1 when the message went to the channel, so the user sent it.
     */
    @SerializedName("direction_to_channel")
    int directionToChannel;

    /**
     * A new unsaved message with only the type and body set.
     */
    public SSMessage getMessage() {
        SSMessage m = new SSMessage();
        m.MessageType = messageType;
        m.Body = body;
        return m;
    }

    public String getType() {
        return type;
    }

    public long getMillis() {
        return millis;
    }

    public String getPacketId() {
        return packetId;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public int getGroupId() {
        return groupId;
    }

    public int getUserId() {
        return userId;
    }

    public int getChannelId() {
        return channelId;
    }

    public boolean isChanelOutgoing() {
        return directionToChannel == 1;
    }
}
