package com.weltevia.network.request_models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Ids of the users whose profiles are fetched in one call, sent under user_ids.
 */
public class ProfileBulkRequest {

    @SerializedName("user_ids")
    ArrayList<Integer> userIds;

    public ProfileBulkRequest(ArrayList<Integer> userIds) {
        this.userIds = userIds;
    }
}
