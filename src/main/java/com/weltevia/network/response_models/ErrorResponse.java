package com.weltevia.network.response_models;

import com.google.gson.annotations.SerializedName;

/**
 * Body of an error reply, read with RetrofitError.getBodyAs. error_code is a constant such as
 * INVALID_CREDENTIALS, USER_EXISTS or USER_NONEXISTS.
 */
public class ErrorResponse {

    @SerializedName("error_code")
    String errorCode;

    public String getErrorCode() {
        return errorCode;
    }
}
