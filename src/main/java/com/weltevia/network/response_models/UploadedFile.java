package com.weltevia.network.response_models;

/**
 * An uploaded file's url, relative to DeveloperControl.getS3Url.
 */
public class UploadedFile {

    String url;

    public String getUrl() {
        return url;
    }
}
