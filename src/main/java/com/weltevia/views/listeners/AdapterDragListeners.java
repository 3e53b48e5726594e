package com.weltevia.views.listeners;

/**
 * Callbacks to the adapter when an item is moved or dismissed.
 *
 */
public interface AdapterDragListeners {
    /**
     * position is an adapter index.
     */
    void onItemDismiss(int position);

    /**
     * Both positions are adapter indices.
     */
    boolean onItemMove(int fromPosition, int toPosition);
}
