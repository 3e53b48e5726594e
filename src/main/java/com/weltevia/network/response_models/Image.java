package com.weltevia.network.response_models;

/**
 * An uploaded image's url.
 */
public class Image {

    String url;

    public String getUrl() {
        return url;
    }
}
