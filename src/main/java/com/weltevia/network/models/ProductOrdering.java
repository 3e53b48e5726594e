package com.weltevia.network.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The user's order of product ids, sent and received under ordering.
 */
public class ProductOrdering {

    @SerializedName("ordering")
    List<Integer> ordering;

    public ProductOrdering(List<Integer> ordering) {
        this.ordering = ordering;
    }

    public List<Integer> getOrdering() {
        return ordering;
    }
}
