/*
 * Filters a shared product list by case-insensitive name match and tells the adapter to refresh.
 * The source is only read, while the destination list, which the adapter displays, is rebuilt on
 * every pass.
 */
package com.weltevia.filters;

import android.widget.BaseAdapter;
import android.widget.Filter;

import com.weltevia.network.response_models.Product;

import java.util.List;

public class ProductsFilter extends Filter {
    private final BaseAdapter adapter;
    private final List<Product> source;
    private final List<Product> destination;

    public ProductsFilter(BaseAdapter adapter, List<Product> source, List<Product> destination) {
        this.adapter = adapter;
        this.source = source;
        this.destination = destination;
    }


    @Override
    public CharSequence convertResultToString(Object resultValue) {
        // Only the product name is used as the text for a selected result.
        return ((Product)resultValue).getName();
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        FilterResults results = new FilterResults();
        // Emptying the list before refilling means a null or empty constraint restores every
        // product.
        destination.clear();
        if(constraint == null || constraint.length() == 0) {
            destination.addAll(source);
        } else {
            for(Product product: source) {
                String name = product.getName();
                // Products without a name never match. Otherwise, text "milk" matches a name
                // "Skimmed Milk" because both sides are lower-cased.
                if(name != null && name.toLowerCase().contains(constraint.toString().toLowerCase()))
                    destination.add(product);
            }
        }
        results.values = destination;
        results.count = destination.size();
        return results;
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        // A count of zero invalidates the adapter; any match triggers a normal data-changed
        // refresh.
        if(results.count == 0)
            adapter.notifyDataSetInvalidated();
        else
            adapter.notifyDataSetChanged();
    }
}
