/*
 * Request body that gathers TradeProduct items under the JSON key preference_products. It can
 * start empty or with one product, and grows through add.
 */
package com.weltevia.network.request;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class TradeProductsWrapper {

    @SerializedName("preference_products")
    List<TradeProduct> productList = new ArrayList<>();

    public TradeProductsWrapper() {
    }

    public TradeProductsWrapper(TradeProduct product) {
        productList.add(product);
    }

    public void add(TradeProduct product) {
        productList.add(product);
    }

    /**
     * Lets callers skip sending when no product was added.
     */
    public boolean isEmpty() {
        return productList.size() == 0;
    }

    @Override
    public String
    toString() {
        return "TradeProductsWrapper{" +
                "productList=" + productList +
                '}';
    }

}
