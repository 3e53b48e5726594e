/*
 * Wraps the list of IndustryType items read from the JSON key data.
 */
package com.weltevia.network.response_models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class IndustryTypeWrapper {

    /**
     * Null when the response has no data key.
     */
    @SerializedName("data")
    List<IndustryType> industries;

    public List<IndustryType> getIndustries() {
        return industries;
    }

    public void setIndustries(List<IndustryType> industries) {
        this.industries = industries;
    }

    @Override
    public String toString() {
        return "IndustryTypeWrapper{" +
                "industries=" + industries +
                '}';
    }
}
