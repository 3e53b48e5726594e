package com.weltevia.network.response_models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Current results of a poll. The dates are UTC strings read with DateUtils.getDateFromUtc2.
 */
public class PollResult {

    @SerializedName("updated_at")
    String updatedAt;

    @SerializedName("valid_until")
    String validUntil;

    List<PollResultOption> options;

    public String getUpdatedAt() {
        return updatedAt;
    }

    public String getValidUntil() {
        return validUntil;
    }

    public List<PollResultOption> getOptions() {
        return options;
    }
}
