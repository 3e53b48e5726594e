package com.weltevia.network.response_models;

/**
 * Reply to an image upload; the image is under data.
 */
public class ImagesResponse {

    Image data;

    public Image getData() {
        return data;
    }
}
