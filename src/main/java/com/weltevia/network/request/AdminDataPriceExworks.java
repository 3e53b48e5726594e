package com.weltevia.network.request;

import com.google.gson.annotations.SerializedName;

/**
 * One product's ex-works high and low values, sent under product_id, high and low.
 */
public class AdminDataPriceExworks {

    @SerializedName("product_id")
    int productId;

    int high;

    int low;

    public void setProductId(int productId) {
        this.productId = productId;
    }

    public void setHigh(int high) {
        this.high = high;
    }

    public void setLow(int low) {
        this.low = low;
    }
}
