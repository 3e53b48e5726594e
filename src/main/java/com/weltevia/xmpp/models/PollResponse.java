package com.weltevia.xmpp.models;

import com.google.gson.annotations.SerializedName;

/**
 * Body of a poll result message (type 8); it names the poll that was answered.
 */
public class PollResponse {

    @SerializedName("poll_id")
    int pollId;

    public int getPollId() {
        return pollId;
    }
}
