package com.weltevia.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.weltevia.filters.PortsFilter;
import com.weltevia.holders.Port;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Destination-port suggestions for an AutoCompleteTextView. The caller fills the ports it fetched
 * with clear/addAll, then runs getFilter(), which copies them into the shown list.
 */
public class AutocompletePortsAdapter extends BaseAdapter implements Filterable {
    private final Context context;
    private final List<Port> ports;
    private final List<Port> shown = new ArrayList<>();
    private final PortsFilter filter;

    public AutocompletePortsAdapter(Context context, List<Port> ports) {
        this.context = context;
        this.ports = ports;
        this.filter = new PortsFilter(this, ports, shown);
    }

    public void clear() {
        ports.clear();
    }

    public void addAll(Collection<Port> items) {
        ports.addAll(items);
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
    public Port getItem(int position) {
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
