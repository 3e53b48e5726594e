package com.weltevia.network.request;

import com.google.gson.annotations.SerializedName;

/**
 * The name of a page the user opened, for analytics.
 */
public class PageDetail {

    @SerializedName("page")
    String page;

    public PageDetail(String page) {
        this.page = page;
    }
}
