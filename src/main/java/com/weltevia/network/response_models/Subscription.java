/*
 * Pairs a SubscriptionData object under the JSON key data with an int credit count under credits.
 * Both fields are public, so the getters and setters are only one of two ways to reach them.
 */
package com.weltevia.network.response_models;

import com.google.gson.annotations.SerializedName;

public class Subscription {

    @SerializedName("data")
    public SubscriptionData data;

    @SerializedName("credits")
    public int  credits;


    public SubscriptionData getData() {
        return data;
    }

    public void setData(SubscriptionData data) {
        this.data = data;
    }

    public int getCredits() {
        return credits;
    }

    public void setCredits(int credits) {
        this.credits = credits;
    }

    @Override
    public String toString() {
        return "Subscription{" +
                "data=" + data +
                ", credits=" + credits +
                '}';
    }
}
