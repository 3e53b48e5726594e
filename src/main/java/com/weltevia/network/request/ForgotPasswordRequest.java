package com.weltevia.network.request;

import com.google.gson.annotations.SerializedName;

/**
 * Asks for a password-reset code for the phone number (with its calling code, e.g. "+6512345678").
 */
public class ForgotPasswordRequest {

    @SerializedName("phone_number")
    String phoneNumber;

    public ForgotPasswordRequest(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }
}
