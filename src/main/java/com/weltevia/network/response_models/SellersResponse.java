package com.weltevia.network.response_models;

import java.util.List;

/**
 * Market offers for a product, read from sellers.
 */
public class SellersResponse {

    List<Seller> sellers;

    public List<Seller> getSellers() {
        return sellers;
    }
}
