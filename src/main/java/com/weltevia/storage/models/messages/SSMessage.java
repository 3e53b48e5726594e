/*
 * Maps one chat message as an ORMLite row in "messages" that can also be Java-serialized. Each
 * constructor fills a different case: a P2P message rebuilt from stored values, a draft holding
 * quoted text, and a new outgoing group message that starts as PENDING. category and referenceId
 * tie a message to its conversation, and senderId is stored under the column named in
 * COLUMNS.SENDER_ID. The nested interfaces hold the numeric codes for category, status and type,
 * the column names, and a set of string and integer keys.
 */
package com.weltevia.storage.models.messages;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;

@DatabaseTable(tableName = "messages")
public class SSMessage implements Serializable {

    @DatabaseField(allowGeneratedIdInsert = true, generatedId = true)
    public Integer Id;

    @DatabaseField(defaultValue = "false")
    public Boolean Incoming = false;

    /**
     * The column defaults of 1 equal TYPES.TEXT here and STATUSES.PENDING for MessageStatus. They
     * apply to the table, not to the Java fields, which start at 0.
     */
    @DatabaseField(defaultValue = "1")
    public int MessageType;

    /**
     * Unlike Conversation, there is no uniqueCombo here, so many messages can share one (category,
     * referenceId) pair.
     */
    @DatabaseField(columnName = COLUMNS.CATEGORY)
    int category = CATEGORIES.P2P;

    @DatabaseField(columnName = COLUMNS.REFERENCE_ID)
    int referenceId = -1;

    @DatabaseField(defaultValue = "1")
    public int MessageStatus;

    @DatabaseField
    public String Body;

    @DatabaseField(dataType = DataType.DATE_LONG)
    public java.util.Date TimeStamp;

    @DatabaseField
    public String PacketId;

    /**
     * Kept as text and stored under the "ContactCombinedPhoneNumber" column, defaulting to "-1".
     */
    @DatabaseField(columnName = COLUMNS.SENDER_ID)
    private String senderId = "-1";

    /**
     * Not a database field, so selection is lost on reload.
     */
    public Boolean isSelected = false;

    public SSMessage() {
    }

    /**
     * For P2P messages the chat user id fills both referenceId and senderId, whatever the
     * direction. For example, 42 gives referenceId 42 and senderId "42". A null messageId leaves
     * Id null so ORMLite generates it.
     */
    public SSMessage(Integer messageId, int chatUserId, Boolean incoming,
                     int messageType, int messageStatus,
                     String messageContent, Date time, String packetId) {
        if (messageId != null)
            this.Id = messageId;

        this.Incoming = incoming;
        this.MessageType = messageType;
        this.MessageStatus = messageStatus;
        this.Body = messageContent;
        this.TimeStamp = time;
        this.PacketId = packetId;

        this.category = CATEGORIES.P2P;
        this.referenceId = chatUserId;
        this.senderId = String.valueOf(chatUserId);
    }

    /**
     * A draft keeps referenceId at -1, Incoming false and Id null, and is typed as QUOTE.
     */
    public SSMessage(String lastMessage) {
        this.TimeStamp = new Date(System.currentTimeMillis());
        this.Body = lastMessage;
        this.MessageType = TYPES.QUOTE;
        this.category = CATEGORIES.DRAFT;
    }

    /**
     * An outgoing group message: PENDING, not incoming, and senderId left at "-1". A null
     * messageType throws when it is unboxed.
     */
    public SSMessage(String body, int referenceId, Integer messageType, String packetId) {

        this.TimeStamp = new Date(System.currentTimeMillis());
        this.Body = body;
        this.MessageType = messageType;
        this.MessageStatus = STATUSES.PENDING;
        this.PacketId = packetId;

        this.referenceId = referenceId;
        this.category = CATEGORIES.GROUP;
        this.Incoming = false;
    }

    public int getCategory() {
        return category;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public int getReferenceId() {
        return referenceId;
    }

    public void setReferenceId(int referenceId) {
        this.referenceId = referenceId;
    }

    public String getSenderId() {
        // Normalises missing values, so null, "" and "null" in any case all read as "-1". toString
        // still prints the raw field.
        return (senderId != null && senderId.length() != 0 && !senderId.equalsIgnoreCase("null")) ? senderId : "-1";
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    @Override
    public String toString() {
        return "SSMessage{" +
                "Id=" + Id +
                ", Incoming=" + Incoming +
                ", MessageType=" + MessageType +
                ", category=" + category +
                ", referenceId=" + referenceId +
                ", MessageStatus=" + MessageStatus +
                ", Body='" + Body + '\'' +
                ", TimeStamp=" + TimeStamp +
                ", PacketId='" + PacketId + '\'' +
                ", senderId='" + senderId + '\'' +
                ", isSelected=" + isSelected +
                '}';
    }

    /**
     * These codes are separate from Conversation.CATEGORIES, where 3 means OA rather than DRAFT.
     */
    public interface CATEGORIES {
        int P2P = 1;
        int GROUP = 2;
        int DRAFT = 3;
        int SHARE = 4;
        int OA = 5;
    }

    /**
     * FAILED is negative. The other codes run 1 to 4 from PENDING to READ.
     */
    public interface STATUSES {
        int FAILED = -2;
        int PENDING = 1;
        int SENT = 2;
        int DELIVERED = 3;
        int READ = 4;
    }

    public interface TYPES {
        int TEXT = 1;
        int IMAGE = 2;
        int QUOTE = 3;
        int HEADLINE = 4;
        int PDF = 5;
        int GIFT = 6;
        int POLL_QUESTION = 7;
        int POLL_RESULT = 8;
    }

    /**
     * Mixes string keys with integer codes. Two FUZZY_ constants hold values without the FUZZY_
     * prefix, so match on the values, not the constant names.
     */
    public interface KEYS {
        String CREDIT_GIFT_INFO = "CREDIT_GIFT_INFO";
        String USER_INFO = "USER_INFO";
        String PREMIUM_PROFILE = "PREMIUM_PROFILE";
        String DATA_LONG_TERM_ACCESS = "DATA_LONG_TERM_ACCESS";

        String FUZZY_PRODUCT_ENQUIRY = "PRODUCT_ENQUIRY";
        String FUZZY_BROKERAGE_REQUEST = "BROKERAGE_REQUEST";
        String FUZZY_CHANNEL_SEARCH_EMPTY = "FUZZY_CHANNEL_SEARCH_EMPTY";

        int MARKET_REQUEST_BUY = 1;
        int MARKET_REQUEST_SELL = 2;
        int MARKET_REQUEST_ENQUIRE = 3;
    }

    /**
     * DIRECTION maps to "Incoming" and SENDER_ID to "ContactCombinedPhoneNumber", so queries must
     * use these constants rather than field names. The remaining entries equal the field names,
     * which ORMLite uses as default column names.
     */
    public interface COLUMNS {
        String ID = "Id";
        String DIRECTION = "Incoming";
        String CATEGORY = "Category";
        String REFERENCE_ID = "ReferenceId";
        String SENDER_ID = "ContactCombinedPhoneNumber";
        String STATUS = "MessageStatus";
        String TYPE = "MessageType";
        String TIMESTAMP = "TimeStamp";
        String PACKET_ID = "PacketId";
        String BODY = "Body";
    }

}
