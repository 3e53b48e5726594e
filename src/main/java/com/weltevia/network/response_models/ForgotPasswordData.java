package com.weltevia.network.response_models;

/**
 * The registration id that a password reset is sent with.
 */
public class ForgotPasswordData {

    String id;

    public String getId() {
        return id;
    }
}
