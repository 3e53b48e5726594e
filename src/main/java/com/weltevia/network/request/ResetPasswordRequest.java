package com.weltevia.network.request;

import com.google.gson.annotations.SerializedName;

/**
 * New password with the registration id from the forgot-password reply and the SMS code.
 */
public class ResetPasswordRequest {

    String id;

    @SerializedName("verification_code")
    String verificationCode;

    String password;

    public ResetPasswordRequest(String id, String verificationCode, String password) {
        this.id = id;
        this.verificationCode = verificationCode;
        this.password = password;
    }
}
