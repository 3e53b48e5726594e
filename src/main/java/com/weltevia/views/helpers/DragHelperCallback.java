package com.weltevia.views.helpers;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

import com.weltevia.views.listeners.AdapterDragListeners;
import com.weltevia.views.listeners.ViewHolderDragListeners;

/**
 * ItemTouchHelper callback for vertical drag reordering. Drags are started by the caller through
 * ItemTouchHelper.startDrag (not by the helper's own long press), and swiping is off. Moves go to
 * the adapter; the view holder hears when its drag starts and ends.
 */
public class DragHelperCallback extends ItemTouchHelper.Callback {
    private final AdapterDragListeners adapter;

    public DragHelperCallback(AdapterDragListeners adapter) {
        this.adapter = adapter;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        return adapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        adapter.onItemDismiss(viewHolder.getAdapterPosition());
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && viewHolder instanceof ViewHolderDragListeners) {
            ((ViewHolderDragListeners) viewHolder).onItemSelected();
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        if (viewHolder instanceof ViewHolderDragListeners) {
            ((ViewHolderDragListeners) viewHolder).onItemClear();
        }
    }
}
