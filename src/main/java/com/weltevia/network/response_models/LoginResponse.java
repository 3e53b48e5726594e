package com.weltevia.network.response_models;

/**
 * Reply to login and verify; the session is under data.
 */
public class LoginResponse {

    LoginData data;

    public LoginData getData() {
        return data;
    }
}
