package com.weltevia.network.request;

import com.google.gson.annotations.SerializedName;

/**
 * One product's new description, sent under product_id and description.
 */
public class ProductDescription {

    @SerializedName("product_id")
    int productId;

    String description;

    public void setProductId(int productId) {
        this.productId = productId;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
