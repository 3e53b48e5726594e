/*
 * Page of trades plus the overall count. It has no setters or constructor, so its values come only
 * from deserializing total and items.
 */
package com.weltevia.network.response_models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GetTradesResponse {

    @SerializedName("total")
    private int totalResults;
    @SerializedName("items")
    private List<Trade> trades;

    public List<Trade> getTrades() {
        return trades;
    }

    public int getTotalResults() {
        return totalResults;
    }
}
