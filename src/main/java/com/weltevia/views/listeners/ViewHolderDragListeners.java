/*
 * Declares two argument-free callbacks, onItemSelected and onItemClear, for implementers.
 */
package com.weltevia.views.listeners;

public interface ViewHolderDragListeners {
    void onItemSelected();

    void onItemClear();
}
