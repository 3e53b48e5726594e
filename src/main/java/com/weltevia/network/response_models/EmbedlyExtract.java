package com.weltevia.network.response_models;

import com.google.gson.annotations.SerializedName;

/**
 * Link preview of a url. Any field may be null.
 */
public class EmbedlyExtract {

    String title;

    String description;

    @SerializedName("thumbnail_url")
    String thumbnailUrl;

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }
}
