package com.weltevia.network.request;

import java.util.List;

/**
 * Product descriptions to update, sent under products.
 */
public class ProductDescriptionRequest {

    List<ProductDescription> products;

    public void setProducts(List<ProductDescription> products) {
        this.products = products;
    }
}
