/*
 * Holds a product name and the list of trade roles that comes with it, mapped from the JSON keys
 * product_name and trade_roles.
 */
package com.weltevia.network.response_models;

import com.google.gson.annotations.SerializedName;
import com.weltevia.holders.Role;

import java.util.ArrayList;
import java.util.List;

public class TradeProductResponse {

    @SerializedName("product_name")
    String productName;

    /**
     * Starts as an empty list, so it is non-null until something assigns another value;
     * setTradeRoles stores whatever it is given, null included.
     */
    @SerializedName("trade_roles")
    List<Role> tradeRoles = new ArrayList<>();

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public List<Role> getTradeRoles() {
        return tradeRoles;
    }

    public void setTradeRoles(List<Role> tradeRoles) {
        this.tradeRoles = tradeRoles;
    }

    @Override
    public String toString() {
        return "TradeProductResponse{" +
                "productName='" + productName + '\'' +
                ", tradeRoles=" + tradeRoles +
                '}';
    }
}
