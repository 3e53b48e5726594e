/*
 * Gson-mapped holder for a list of TradeProductResponse, read from the JSON field
 * preference_products.
 */
package com.weltevia.network.response_wrappers;

import com.google.gson.annotations.SerializedName;
import com.weltevia.network.response_models.TradeProductResponse;

import java.util.ArrayList;
import java.util.List;

public class TradeProductsResponseWrapper {
    @SerializedName("preference_products")
    List<TradeProductResponse> productList;

    {
        // The instance initializer runs with the default constructor, so the list is empty rather
        // than null when JSON lacks preference_products. setProductList can still replace it with
        // null.
        productList = new ArrayList<>();
    }

    public List<TradeProductResponse> getProductList() {
        return productList;
    }

    public void setProductList(List<TradeProductResponse> productList) {
        this.productList = productList;
    }

    @Override
    public String toString() {
        return "TradeProductsResponseWrapper{" +
                "productList=" + productList +
                '}';
    }
}
