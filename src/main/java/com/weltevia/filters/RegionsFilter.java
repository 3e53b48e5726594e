/*
 * Keeps the regions whose name contains the constraint text and signals the adapter once filtering
 * finishes. Filtering rewrites the caller-owned destination list from the untouched source list,
 * and the adapter is expected to display that destination list.
 */
package com.weltevia.filters;

import android.widget.BaseAdapter;
import android.widget.Filter;

import com.weltevia.network.response_models.STradeRegion;

import java.util.List;

public class RegionsFilter extends Filter {
    private final BaseAdapter adapter;
    private final List<STradeRegion> source;
    private final List<STradeRegion> destination;

    public RegionsFilter(BaseAdapter adapter, List<STradeRegion> source, List<STradeRegion> destination) {
        this.adapter = adapter;
        this.source = source;
        this.destination = destination;
    }


    @Override
    public CharSequence convertResultToString(Object resultValue) {
        STradeRegion result = (STradeRegion)resultValue;
        // A selected region is shown by its name alone.
        return result.getName();
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        FilterResults results = new FilterResults();
        // Reset on every pass, so results never pile up across successive keystrokes.
        destination.clear();
        if(constraint == null || constraint.length() == 0) {
            destination.addAll(source);
        } else {
            for(STradeRegion v: source) {
                String name = v.getName();
                // The constraint is lower-cased on each iteration and compared as a substring.
                // Regions whose name is null are left out.
                if(name != null && name.toLowerCase().contains(constraint.toString().toLowerCase()))
                    destination.add(v);
            }
        }
        results.values = destination;
        results.count = destination.size();
        return results;
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        // An empty result invalidates the adapter's data; a non-empty one only notifies a change.
        if(results.count == 0)
            adapter.notifyDataSetInvalidated();
        else
            adapter.notifyDataSetChanged();
    }
}
