package com.weltevia.network.request;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Ids of contacts under user_ids: sent to delete or restore contacts, and also the reply listing
 * an admin's deleted contacts.
 */
public class ContactsDeleteRequest {

    @SerializedName("user_ids")
    List<Integer> userIds;

    public List<Integer> getUserIds() {
        return userIds;
    }

    public void setUserIds(List<Integer> userIds) {
        this.userIds = userIds;
    }
}
