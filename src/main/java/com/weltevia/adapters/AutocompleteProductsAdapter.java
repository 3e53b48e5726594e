package com.weltevia.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.weltevia.filters.ProductsFilter;
import com.weltevia.network.response_models.Product;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Product-name suggestions for an AutoCompleteTextView. The caller fills the products it fetched
 * with clear/addAll, then runs getFilter(), which copies them into the shown list.
 */
public class AutocompleteProductsAdapter extends BaseAdapter implements Filterable {
    private final Context context;
    private final List<Product> products;
    private final List<Product> shown = new ArrayList<>();
    private final ProductsFilter filter;

    public AutocompleteProductsAdapter(Context context, List<Product> products) {
        this.context = context;
        this.products = products;
        this.filter = new ProductsFilter(this, products, shown);
    }

    public void clear() {
        products.clear();
    }

    public void addAll(Collection<Product> items) {
        products.addAll(items);
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    @Override
    public int getCount() {
        return shown.size();
    }

    @Override
    public Product getItem(int position) {
        return shown.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_dropdown_item_1line, parent, false);
        }
        ((TextView) convertView).setText(filter.convertResultToString(getItem(position)));
        return convertView;
    }
}
