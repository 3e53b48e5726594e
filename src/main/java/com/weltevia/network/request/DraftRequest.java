package com.weltevia.network.request;

import com.google.gson.annotations.SerializedName;

/**
 * A draft quote's text, sent under body.
 */
public class DraftRequest {

    @SerializedName("body")
    String body;

    public DraftRequest(String body) {
        this.body = body;
    }
}
