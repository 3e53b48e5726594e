package com.weltevia.storage.models.polls;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * One answer of a poll, as received inside the question JSON. Linked to its question by poll_id.
 */
@DatabaseTable(tableName = "poll_options")
public class PollOption implements Serializable {

    /**
     * The server id, sent back when the option is chosen.
     */
    @DatabaseField(id = true)
    private int id;

    @DatabaseField(columnName = "poll_id")
    @SerializedName("poll_id")
    private int pollId;

    @DatabaseField
    private String option;

    public PollOption() {
    }

    public int getId() {
        return id;
    }

    public String getOption() {
        return option;
    }

    @Override
    public String toString() {
        return "PollOption{" +
                "id=" + id +
                ", pollId=" + pollId +
                ", option='" + option + '\'' +
                '}';
    }
}
