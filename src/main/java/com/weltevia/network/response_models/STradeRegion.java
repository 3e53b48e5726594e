package com.weltevia.network.response_models;

import android.content.Context;

import com.weltevia.R;

/**
 * A trade region from the server, or the local "All" row (id -1). Regions are equal when their ids
 * are, so a region saved in preferences matches the same region loaded again.
 */
public class STradeRegion {

    int id;

    String name;

    boolean selected;

    /**
     * The "All" row with the localized label.
     */
    public STradeRegion(Context context) {
        this(context.getString(R.string.trade_brokerage_filter_countries_all));
    }

    /**
     * The "All" row with the given label.
     */
    public STradeRegion(String name) {
        this.id = -1;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof STradeRegion && ((STradeRegion) o).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public String toString() {
        return "STradeRegion{id=" + id + ", name='" + name + "', selected=" + selected + '}';
    }
}
