/*
 * Gson model for one message, whose fields cover direct, group and channel messages. The category
 * string tells which kind it is, compared against the Categories constants. toJson and toString
 * both go through the inherited getJson, so logging shows the same JSON form.
 */
package com.weltevia.network.response_models;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.weltevia.blueprints.JsonModel;

public class MessagesDataV3 extends JsonModel {

    /**
     * Server-side numeric id, read from the JSON key id.
     */
    @SerializedName("id")
    int serverId;

    @SerializedName("from_id")
    String from;

    @SerializedName("to_id")
    String to;

    @SerializedName("group_id")
    int groupId;

    @SerializedName("user_id")
    int groupMemberId;

    @SerializedName("company_channel_id")
    int channelId;

    /**
     * Stays 0 when absent; isChanelOutgoing reads only this field.
     */
    @SerializedName("direction_to_channel")
    int directionToChannel;

    @SerializedName("follower_id")
    int channelFollowerId;

    @SerializedName("table_name")
    String category;

    /**
     * Kept as a double because the JSON value may have a fraction; getSeconds cuts it to whole
     * seconds.
     */
    @SerializedName("timestamp_in_seconds")
    double seconds;

    @SerializedName("type")
    int messageType;

    /**
     * Has no SerializedName, so it maps to the JSON key body.
     */
    String body;

    @SerializedName("packet_id")
    String packetId;

    public int getServerId() {
        return serverId;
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

    public int getGroupMemberId() {
        return groupMemberId;
    }

    public int getChannelId() {
        return channelId;
    }

    public int getChannelFollowerId() {
        return channelFollowerId;
    }

    /**
     * The long cast drops the fraction toward zero; for example, 1500.9 becomes 1500.
     */
    public long getSeconds() {
        return (long) seconds;
    }

    public int getMessageType() {
        return messageType;
    }

    public String getBody() {
        return body;
    }

    public String getPacketId() {
        return packetId;
    }

    /**
     * Only the value 1 counts as outgoing; 0, 2 or a missing value all give false.
     */
    public boolean isChanelOutgoing() {
        return directionToChannel == 1 ? true : false;
    }

    public String getCategory() {
        return category;
    }

    @Override
    public JsonObject toJson() {
        return getJson(this);
    }

    /**
     * Builds a fresh JSON tree on every call, so each log line pays for a full conversion.
     */
    @Override
    public String toString() {
        return toJson().toString();
    }

    /**
     * Expected values of category, the table_name field, used to route a message to chat, group
     * chat or channel handling.
     */
    public interface Categories {
        String TYPE_CHAT = "message";
        String TYPE_GROUPCHAT = "chat_group_message";
        String TYPE_CHANNEL_BROADCAST = "channel_message";
    }
}
