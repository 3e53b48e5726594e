/*
 * Request body wrapping a list of AdminDataPriceFob. The list starts empty, so callers can append
 * through getPrices; setPrices replaces it.
 */
package com.weltevia.network.request;

import java.util.ArrayList;
import java.util.List;

public class FobRequest {

    List<AdminDataPriceFob> prices = new ArrayList<>();

    public List<AdminDataPriceFob> getPrices() {
        return prices;
    }

    public void setPrices(List<AdminDataPriceFob> prices) {
        this.prices = prices;
    }

    @Override
    public String toString() {
        return "FobRequest{" +
                "prices=" + prices +
                '}';
    }
}
