package com.weltevia.holders;

import com.google.gson.annotations.SerializedName;

/**
 * First row of a quote table. Besides the title it carries the owner, the company and the creation
 * time in seconds, which the quote views read from the first element.
 */
public class HeaderRow extends Row {

    String owner;

    String company;

    @SerializedName("created_at")
    long createdAt;

    public HeaderRow(String key, String value, String owner, String company, long createdAt) {
        super(key, value);
        this.owner = owner;
        this.company = company;
        this.createdAt = createdAt;
    }
}
