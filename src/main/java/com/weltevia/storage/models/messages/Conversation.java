/*
 * Maps one row of the ORMLite "conversations" table, one per chat thread. A thread is keyed by the
 * pair category plus referenceId, which together carry a unique constraint. The two short
 * constructors build a new GROUP or P2P thread stamped with the current time. The full constructor
 * rebuilds a row from stored values. The selection and pin flags and the attached
 * ConversationMetadata are not database fields, so they exist only in memory.
 */
package com.weltevia.storage.models.messages;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.weltevia.holders.ConversationMetadata;

import java.io.Serializable;
import java.util.Date;

@DatabaseTable(tableName = "conversations")
public class Conversation implements Serializable {

    /**
     * category and referenceId share uniqueCombo, so the table holds at most one row per pair. For
     * example, (1, 42) and (2, 42) are separate threads, while a second (2, 42) is rejected.
     */
    @DatabaseField(columnName = COLUMNS.CATEGORY, uniqueCombo = true)
    private int category = CATEGORIES.GROUP;

    @DatabaseField(columnName = COLUMNS.REFERENCE_ID, uniqueCombo = true)
    private int referenceId = -1;

    @DatabaseField(defaultValue = "0")
    public int Unread = 0;

    @DatabaseField
    public String LastMessage;

    @DatabaseField(dataType = DataType.DATE_LONG)
    public java.util.Date TimeStamp;

    /**
     * With generatedId, ORMLite assigns the key when Id is 0. allowGeneratedIdInsert lets a
     * nonzero Id set by the caller be inserted as given.
     */
    @DatabaseField(allowGeneratedIdInsert = true, generatedId = true)
    public int Id;

    @DatabaseField(defaultValue = "false")
    public Boolean Incoming;

    /**
     * These two flags have no DatabaseField, so pin and selection state are lost whenever the row
     * is reloaded.
     */
    public boolean isSelected = false;
    public boolean isPinned = false;

    /**
     * Skipped by Java serialization and not a column, so it is only available after setMetadata in
     * the same process.
     */
    private transient ConversationMetadata metadata;

    public Conversation() {
    }

    /**
     * Builds a GROUP thread with zero unread messages. Incoming is left null in this object.
     */
    public Conversation(String lastMessage, int referenceId) {
        this.LastMessage = lastMessage;
        this.referenceId = referenceId;
        this.category = CATEGORIES.GROUP;
        this.Unread = 0;
        this.TimeStamp = new Date();
    }

    /**
     * Builds a P2P thread whose LastMessage is the empty string rather than null.
     */
    public Conversation(int referenceId) {
        this.LastMessage = "";
        this.referenceId = referenceId;
        this.category = CATEGORIES.P2P;
        this.Unread = 0;
        this.TimeStamp = new Date();
    }

    /**
     * A null id leaves Id at 0, so inserting the object lets ORMLite generate the key.
     */
    public Conversation(Integer id, int category, int referenceId, Boolean incoming,
                        String lastMessage, Date timeStamp, int unread) {

        if (id != null)
            this.Id = id;

        this.category = category;
        this.referenceId = referenceId;
        this.Incoming = incoming;
        this.LastMessage = lastMessage;
        this.TimeStamp = timeStamp;
        this.Unread = unread;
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

    public ConversationMetadata getMetadata() {
        return metadata;
    }

    public void setMetadata(ConversationMetadata metadata) {
        this.metadata = metadata;
    }

    @Override
    public String toString() {
        return "Conversation{" +
                "Id=" + Id +
                ", category=" + category +
                ", referenceId=" + referenceId +
                ", Incoming=" + Incoming +
                ", LastMessage='" + LastMessage + '\'' +
                ", TimeStamp=" + TimeStamp +
                ", Unread=" + Unread +
                ", isSelected=" + isSelected +
                ", isPinned=" + isPinned +
                '}';
    }

    /**
     * CATEGORY and REFERENCE_ID feed the annotations above, so changing a value here renames the
     * column and breaks existing tables.
     */
    public interface COLUMNS {
        String ID = "Id";
        String CATEGORY = "Category";
        String REFERENCE_ID = "ReferenceId";
        String LAST_MESSAGE = "LastMessage";
        String TIMESTAMP = "TimeStamp";
        String UNREAD = "Unread";
        String INCOMING = "Incoming";
    }

    /**
     * OA is 3 here, while SSMessage.CATEGORIES uses 3 for DRAFT and 5 for OA, so codes cannot be
     * copied between the two classes.
     */
    public interface CATEGORIES {
        int P2P = 1;
        int GROUP = 2;
        int OA = 3;
    }
}
