/*
 * Request body wrapping a list of AdminDataPriceExworks. The list starts empty and can be changed,
 * so callers can append through getPrices; setPrices swaps the whole list.
 */
package com.weltevia.network.request;

import java.util.ArrayList;
import java.util.List;

public class ExWorksRequest {

    List<AdminDataPriceExworks> prices = new ArrayList<>();

    public List<AdminDataPriceExworks> getPrices() {
        return prices;
    }

    public void setPrices(List<AdminDataPriceExworks> prices) {
        this.prices = prices;
    }

    @Override
    public String toString() {
        return "ExWorksRequest{" +
                "prices=" + prices +
                '}';
    }
}
