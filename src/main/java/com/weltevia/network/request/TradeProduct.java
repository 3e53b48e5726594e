/*
 * Request item pairing a product name and id with the ids of the chosen trade roles;
 * TradeProductsWrapper collects these for sending.
 */
package com.weltevia.network.request;

import com.google.gson.annotations.SerializedName;
import com.weltevia.holders.Role;

import java.util.ArrayList;
import java.util.List;

public class TradeProduct {

    @SerializedName("product_name")
    String productName;

    /**
     * Sent as product_id. This class has no getter for it, and toString leaves it out.
     */
    @SerializedName("product_id")
    Integer productId;

    /**
     * Created before the constructor body runs, so the loop below can append to it.
     */
    @SerializedName("trade_roles")
    List<Integer> tradeRoles = new ArrayList<>();

    /**
     * Keeps only each Role's id, in iteration order; for example, roles with ids 3 and 7 give
     * trade_roles [3, 7]. A null selectedRoles throws before anything is added.
     */
    public TradeProduct(String selectedProduct, Integer productId, List<Role> selectedRoles) {
        this.productName = selectedProduct;
        this.productId = productId;

        for (Role r : selectedRoles)
            this.tradeRoles.add(r.getId());
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public List<Integer> getTradeRoles() {
        return tradeRoles;
    }

    public void setTradeRoles(List<Integer> tradeRoles) {
        this.tradeRoles = tradeRoles;
    }

    @Override
    public String
    toString() {
        return "TradeProduct{" +
                "productName='" + productName + '\'' +
                ", tradeRoles=" + tradeRoles +
                '}';
    }
}
