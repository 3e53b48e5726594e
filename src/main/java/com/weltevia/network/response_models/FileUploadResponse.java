/*
 * Response model that wraps one UploadedFile read from the JSON key data.
 */
package com.weltevia.network.response_models;

import com.google.gson.annotations.SerializedName;

public class FileUploadResponse {

    /**
     * Null when the response has no data key.
     */
    @SerializedName("data")
    UploadedFile data;

    public FileUploadResponse(UploadedFile data) {
        this.data = data;
    }

    public UploadedFile getData() {
        return data;
    }

    public void setData(UploadedFile data) {
        this.data = data;
    }

    @Override
    public String
    toString() {
        return "FileUploadResponse{" +
                "data=" + data +
                '}';
    }
}
