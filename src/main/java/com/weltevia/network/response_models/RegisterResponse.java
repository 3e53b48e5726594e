/*
 * Wraps a single RegisterData value in the field data, which the constructor or setRegisterData
 * sets and getRegisterData returns; toString prints it under the label registerData.
 */
package com.weltevia.network.response_models;

public class RegisterResponse {
    RegisterData data;

    public RegisterData getRegisterData() {
        return data;
    }

    public void setRegisterData(RegisterData registerData) {
        this.data = registerData;
    }

    @Override
    public String toString() {
        return "RegisterResponse{" +
                "registerData=" + data +
                '}';
    }

    public RegisterResponse(RegisterData registerData) {
        this.data = registerData;
    }
}
