package com.weltevia.network.response_models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A market offer for a product from a source such as "weltevia", "alibaba" or "indiamart".
 * Serializable so it can travel in an Intent.
 */
public class Seller implements Serializable {

    @SerializedName("source_name")
    String sourceName;

    @SerializedName("product_name")
    String productName;

    /**
     * An Incoterm, or "To Request" when the price must be asked for.
     */
    @SerializedName("trade_term")
    String tradeTerm;

    @SerializedName("company_name")
    String companyName;

    double price;

    @SerializedName("country_name")
    String countryName;

    String unit;

    @SerializedName("is_sponsored")
    boolean sponsored;

    public String getSourceName() {
        return sourceName;
    }

    public String getProductName() {
        return productName;
    }

    public String getTradeTerm() {
        return tradeTerm;
    }

    public String getCompanyName() {
        return companyName;
    }

    public double getPrice() {
        return price;
    }

    public String getCountryName() {
        return countryName;
    }

    public String getUnit() {
        return unit;
    }

    public boolean isSponsored() {
        return sponsored;
    }
}
