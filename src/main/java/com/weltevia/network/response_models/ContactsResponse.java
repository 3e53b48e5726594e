package com.weltevia.network.response_models;

import com.weltevia.storage.models.User;

import java.util.List;

/**
 * The user's contacts who are registered, read from users.
 */
public class ContactsResponse {

    List<User> users;

    public List<User> getUsers() {
        return users;
    }
}
