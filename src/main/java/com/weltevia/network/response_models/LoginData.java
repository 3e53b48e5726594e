package com.weltevia.network.response_models;

import com.weltevia.storage.models.User;

/**
 * Session of a logged-in or verified user: the API token, the chat login (username and password)
 * and the user's profile.
 */
public class LoginData {

    String token;

    String username;

    String password;

    User user;

    public String getToken() {
        return token;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public User getUser() {
        return user;
    }
}
