/*
 * Wraps one PollResult read from the JSON key poll.
 */
package com.weltevia.network.response_models;

import com.google.gson.annotations.SerializedName;

public class PollResultsWrapper {

    @SerializedName("poll")
    PollResult result;

    public PollResult getResult() {
        return result;
    }

    public void setResult(PollResult result) {
        this.result = result;
    }

    @Override
    public String
    toString() {
        return "PollResultsWrapper{" +
                "result=" + result +
                '}';
    }
}
