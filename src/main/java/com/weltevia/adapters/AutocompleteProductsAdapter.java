package com.weltevia.adapters;

import android.content.Context;

import com.weltevia.filters.ProductsFilter;
import com.weltevia.network.response_models.Product;

import java.util.List;

/**
 * Product-name suggestions: the products the caller fetched, filtered by ProductsFilter.
 */
public class AutocompleteProductsAdapter extends AutocompleteAdapter<Product> {

    public AutocompleteProductsAdapter(Context context, List<Product> products) {
        super(context, products);
        filter = new ProductsFilter(this, products, shown);
    }
}
