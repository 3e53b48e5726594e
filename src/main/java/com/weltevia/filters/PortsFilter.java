/*
 * Narrows a shared list of ports to those whose name contains the typed text, then asks the
 * adapter to redraw. The adapter must read the same destination list passed in here, since
 * filtering rewrites it.
 */
package com.weltevia.filters;

import android.widget.BaseAdapter;
import android.widget.Filter;

import com.weltevia.holders.Port;

import java.util.List;

public class PortsFilter extends Filter {
    private final BaseAdapter adapter;
    private final List<Port> source;
    private final List<Port> destination;

    public PortsFilter(BaseAdapter adapter, List<Port> source, List<Port> destination) {
        this.adapter = adapter;
        this.source = source;
        this.destination = destination;
    }


    @Override
    public CharSequence convertResultToString(Object resultValue) {
        // The text shown for a chosen port joins name and description with a comma: name "A" and
        // description "B" give "A, B".
        Port result = (Port)resultValue;
        return result.getName() + ", " + result.getDescription();
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        FilterResults results = new FilterResults();
        // The list is cleared first, so an empty constraint gives a full copy of the source and
        // nothing is left over from the previous pass.
        destination.clear();
        if(constraint == null || constraint.length() == 0) {
            destination.addAll(source);
        } else {
            for(Port port: source) {
                String name = port.getName();
                // Case-insensitive substring match: "por" keeps "Seaport". Ports with a null name
                // are skipped.
                if(name != null && name.toLowerCase().contains(constraint.toString().toLowerCase()))
                    destination.add(port);
            }
        }
        results.values = destination;
        results.count = destination.size();
        return results;
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        // With no matches, the adapter's data is marked invalid rather than just refreshed.
        if(results.count == 0)
            adapter.notifyDataSetInvalidated();
        else
            adapter.notifyDataSetChanged();
    }
}
