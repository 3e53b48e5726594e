package com.weltevia.network.request;

import com.google.gson.annotations.SerializedName;

/**
 * Sign-up details. The server answers with a registration id to verify with the code it sends by
 * SMS.
 */
public class RegisterRequest {

    @SerializedName("phone_number")
    String phoneNumber;

    String password;

    String email;

    /**
     * Left out when the three-argument constructor is used.
     */
    @SerializedName("full_name")
    String fullName;

    public RegisterRequest(String phoneNumber, String password, String email) {
        this.phoneNumber = phoneNumber;
        this.password = password;
        this.email = email;
    }

    public RegisterRequest(String phoneNumber, String password, String email, String fullName) {
        this(phoneNumber, password, email);
        this.fullName = fullName;
    }
}
