package com.weltevia.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Suggestions for an AutoCompleteTextView. The caller fills the items it fetched with
 * clear/addAll, then runs getFilter(), which copies the matches into the shown list.
 */
public abstract class AutocompleteAdapter<T> extends BaseAdapter implements Filterable {
    private final Context context;
    private final List<T> items;
    protected final List<T> shown = new ArrayList<>();
    /** Set by the subclass: its filter over items into shown. */
    protected Filter filter;

    protected AutocompleteAdapter(Context context, List<T> items) {
        this.context = context;
        this.items = items;
    }

    public void clear() {
        items.clear();
    }

    public void addAll(Collection<T> items) {
        this.items.addAll(items);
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
    public T getItem(int position) {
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
