package com.weltevia.network.response_models;

import com.google.gson.annotations.SerializedName;

/**
 * Market activity for a product in one month: how many enquiries and what quantity.
 */
public class RecentActivity {

    String month;

    @SerializedName("enquiry_count")
    int enquiryCount;

    double quantity;

    public String getMonth() {
        return month;
    }

    public int getEnquiryCount() {
        return enquiryCount;
    }

    public double getQuantity() {
        return quantity;
    }
}
