package com.weltevia.network.response_models;

import com.weltevia.storage.models.User;

/**
 * One user's profile, read from user.
 */
public class ProfileResponse {

    User user;

    public User getUser() {
        return user;
    }
}
