package com.weltevia.network.response_models;

import com.google.gson.annotations.SerializedName;

/**
 * An industry a user can belong to, with its icon.
 */
public class IndustryType {

    int id;

    @SerializedName("industry_name")
    String industryName;

    @SerializedName("image_url")
    String imageUrl;

    /**
     * Selection state in pickers; neither sent nor read.
     */
    public transient boolean isSelected;

    public int getId() {
        return id;
    }

    public String getIndustryName() {
        return industryName;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
