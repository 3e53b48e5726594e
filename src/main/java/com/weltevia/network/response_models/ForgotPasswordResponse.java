/*
 * Wraps one ForgotPasswordData that Gson reads from the JSON key data by field name; it stays null
 * if the key is absent.
 */
package com.weltevia.network.response_models;

public class ForgotPasswordResponse {

    ForgotPasswordData data;

    public ForgotPasswordData getData() {
        return data;
    }

    public void setData(ForgotPasswordData data) {
        this.data = data;
    }

    @Override
    public String
    toString() {
        return "LoginResponse{" +
                "data=" + data +
                '}';
    }
}
