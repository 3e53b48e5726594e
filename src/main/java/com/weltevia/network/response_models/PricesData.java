package com.weltevia.network.response_models;

import java.util.List;

/**
 * A product's daily prices, oldest first, read from prices.
 */
public class PricesData {

    List<Price> prices;

    public List<Price> getPrices() {
        return prices;
    }
}
