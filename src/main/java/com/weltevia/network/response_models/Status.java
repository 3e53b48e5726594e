/*
 * Carries one success flag, which is false until it is set or filled from the response.
 */
package com.weltevia.network.response_models;

public class Status {
    boolean success;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

}
