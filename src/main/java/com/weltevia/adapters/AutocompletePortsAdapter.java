package com.weltevia.adapters;

import android.content.Context;

import com.weltevia.filters.PortsFilter;
import com.weltevia.holders.Port;

import java.util.List;

/**
 * Destination-port suggestions: the ports the caller fetched, filtered by PortsFilter.
 */
public class AutocompletePortsAdapter extends AutocompleteAdapter<Port> {

    public AutocompletePortsAdapter(Context context, List<Port> ports) {
        super(context, ports);
        filter = new PortsFilter(this, ports, shown);
    }
}
