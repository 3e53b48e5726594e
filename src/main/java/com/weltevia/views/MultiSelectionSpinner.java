/*
 * Keeps the item texts and a parallel tick array; the dialog edits that array through onClick, and
 * every change rebuilds the adapter's one entry, which is the text the spinner shows. setItems
 * clears all ticks, so setSelection belongs after it.
 */
package com.weltevia.views;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatSpinner;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Spinner that lets the user tick several items in a dialog. It shows the ticked items joined by
 * commas, or the hint while none is ticked.
 */
public class MultiSelectionSpinner extends AppCompatSpinner implements DialogInterface.OnMultiChoiceClickListener {
    private String[] items = new String[0];
    private boolean[] selected = new boolean[0];
    private String hint = "";
    private final ArrayAdapter<String> adapter;

    public MultiSelectionSpinner(Context context) {
        this(context, null);
    }

    public MultiSelectionSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Until setItems runs the adapter is empty; afterwards refresh keeps exactly one entry in
        // it.
        adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item);
        super.setAdapter(adapter);
    }

    public void setItems(String[] items, String hint) {
        this.items = items;
        this.hint = hint;
        this.selected = new boolean[items.length];
        refresh();
    }

    /**
     * Ticks exactly the items whose text is in selection; unknown names are ignored.
     */
    public void setSelection(String[] selection) {
        List<String> names = Arrays.asList(selection);
        for (int i = 0; i < items.length; i++) {
            // Matches by text, so items with the same text are ticked or cleared together.
            selected[i] = names.contains(items[i]);
        }
        refresh();
    }

    public List<Integer> getSelectedPositions() {
        List<Integer> positions = new ArrayList<>();
        for (int i = 0; i < selected.length; i++) {
            if (selected[i]) positions.add(i);
        }
        return positions;
    }

    @Override
    public boolean performClick() {
        // The tick array itself goes to the dialog, so reopening shows the current ticks; OK only
        // closes, since onClick has already stored each change.
        new AlertDialog.Builder(getContext())
                .setMultiChoiceItems(items, selected, this)
                .setPositiveButton(android.R.string.ok, null)
                .show();
        return true;
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        selected[which] = isChecked;
        refresh();
    }

    private void refresh() {
        List<String> names = new ArrayList<>();
        for (int i : getSelectedPositions()) names.add(items[i]);
        adapter.clear();
        // With items A, B, C and A and C ticked, the entry becomes "A, C"; with none ticked, the
        // hint.
        adapter.add(names.isEmpty() ? hint : TextUtils.join(", ", names));
    }
}
