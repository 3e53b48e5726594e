/*
 * Gson request item carrying one product's high and low FOB prices; FobRequest collects these in
 * its prices list.
 */
package com.weltevia.network.request;

import com.google.gson.annotations.SerializedName;

public class AdminDataPriceFob {

    /**
     * Written to JSON under the key product_id.
     */
    @SerializedName("product_id")
    int productId;

    /**
     * This class has no accessor for it and it starts at 0. Because it is not transient, Gson
     * still writes it under the key high. toString leaves it out.
     */
    int high = 0;
    @SerializedName("high_fob")
    int highFob;

    /**
     * Like high: starts at 0, is written by Gson under the key low, and is left out of toString.
     */
    int low = 0;
    @SerializedName("low_fob")
    int lowFob;

    public int getProductId() {
        return productId;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }

    public int getHighFob() {
        return highFob;
    }

    public void setHighFob(int highFob) {
        this.highFob = highFob;
    }

    public int getLowFob() {
        return lowFob;
    }

    public void setLowFob(int lowFob) {
        this.lowFob = lowFob;
    }

    @Override
    public String toString() {
        return "AdminDataPriceFob{" +
                "productId=" + productId +
                ", highFob=" + highFob +
                ", lowFob=" + lowFob +
                '}';
    }
}
