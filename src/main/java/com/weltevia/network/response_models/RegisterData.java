package com.weltevia.network.response_models;

import com.google.gson.annotations.SerializedName;

/**
 * A pending registration: its id and the SMS code. Also sent back, with only the id, to ask for a
 * new code.
 */
public class RegisterData {

    String id;

    @SerializedName("verification_code")
    String verificationCode;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getVerificationCode() {
        return verificationCode;
    }
}
