package com.weltevia.storage.models.polls;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * A poll question received as a type 7 message body. The JSON gives valid_until as a UTC string
 * (validUntilStr); callers convert it into validUntil, which the current-poll query compares. A
 * new question is "ongoing" until it is answered or skipped.
 */
@DatabaseTable(tableName = "poll_questions")
public class PollQuestion implements Serializable {

    /**
     * The server id.
     */
    @DatabaseField(id = true)
    private int id;

    @DatabaseField
    private String question;

    @DatabaseField
    private String caption;

    @DatabaseField(columnName = "valid_until_str")
    @SerializedName("valid_until")
    private String validUntilStr;

    @DatabaseField(columnName = "valid_until", dataType = DataType.DATE_LONG)
    private Date validUntil;

    @DatabaseField(columnName = "time_to_send", dataType = DataType.DATE_LONG)
    @SerializedName("time_to_send")
    private Date timeToSend;

    /**
     * "ongoing", "answered" or "skipped".
     */
    @DatabaseField
    private String state = "ongoing";

    /**
     * Only filled from the JSON; stored rows are read without options.
     */
    private List<PollOption> options;

    public PollQuestion() {
    }

    public int getId() {
        return id;
    }

    public String getQuestion() {
        return question;
    }

    public String getCaption() {
        return caption;
    }

    public String getValidUntilStr() {
        return validUntilStr;
    }

    public Date getValidUntil() {
        return validUntil;
    }

    public void setValidUntil(Date validUntil) {
        this.validUntil = validUntil;
    }

    public void setState(String state) {
        this.state = state;
    }

    public List<PollOption> getOptions() {
        return options;
    }

    @Override
    public String toString() {
        return "PollQuestion{" +
                "id=" + id +
                ", question='" + question + '\'' +
                ", caption='" + caption + '\'' +
                ", validUntilStr='" + validUntilStr + '\'' +
                ", validUntil=" + validUntil +
                ", timeToSend=" + timeToSend +
                ", state='" + state + '\'' +
                ", options=" + options +
                '}';
    }
}
