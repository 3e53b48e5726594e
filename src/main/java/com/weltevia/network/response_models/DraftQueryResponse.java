package com.weltevia.network.response_models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The user's draft quotes, read from data.
 */
public class DraftQueryResponse {

    @SerializedName("data")
    List<Draft> drafts;

    public List<Draft> getDrafts() {
        return drafts;
    }
}
