/*
 * Maps one price quote to a row of the price_quotes table through ORMLite, which reads and fills
 * the annotated fields itself. The getters and setters give the rest of the app access to them.
 * The id has no accessor and is left to the database.
 */
package com.weltevia.storage.models.admin;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;

/**
 * An admin price-data quote received over chat: the quote JSON, its title and details, the
 * sequence number taken from the title, who sent it and when. Listed newest first by timestamp.
 */
@DatabaseTable(tableName = "price_quotes")
public class PriceQuote implements Serializable {

    /**
     * While the id is left at 0, the database assigns it on insert; allowGeneratedIdInsert lets a
     * non-zero id be inserted as given.
     */
    @DatabaseField(allowGeneratedIdInsert = true, generatedId = true)
    private int id;

    @DatabaseField
    private String quote;

    @DatabaseField
    private String title;

    @DatabaseField
    private String details;

    @DatabaseField(columnName = "sequence_id")
    private int sequenceId;

    @DatabaseField(columnName = "sender_id")
    private int senderId;

    /**
     * DATE_LONG stores the date as epoch milliseconds in a number column, so sorting on this
     * column sorts by time.
     */
    @DatabaseField(columnName = "timestamp", dataType = DataType.DATE_LONG)
    private Date timestamp;

    /**
     * ORMLite creates rows through this no-argument constructor and then fills the fields.
     */
    public PriceQuote() {
    }

    public String getQuote() {
        return quote;
    }

    public void setQuote(String quote) {
        this.quote = quote;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public int getSequenceId() {
        return sequenceId;
    }

    public void setSequenceId(int sequenceId) {
        this.sequenceId = sequenceId;
    }

    public int getSenderId() {
        return senderId;
    }

    public void setSenderId(int senderId) {
        this.senderId = senderId;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }
}
