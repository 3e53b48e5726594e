package com.weltevia.network.response_models;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * A draft quote stored on the server.
 */
public class Draft {

    int id;

    String body;

    /**
     * An ISO 8601 date string, e.g. "2017-05-01T10:00:00Z" (see RequestHelper).
     */
    @SerializedName("created_at")
    Date createdAt;

    public int getId() {
        return id;
    }

    public String getBody() {
        return body;
    }

    public Date getCreatedAt() {
        return createdAt;
    }
}
