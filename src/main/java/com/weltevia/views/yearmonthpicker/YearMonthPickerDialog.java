package com.weltevia.views.yearmonthpicker;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.weltevia.R;

import java.text.DateFormatSymbols;
import java.util.Arrays;
import java.util.Calendar;

/**
 * Dialog that picks a month and a year (no day), starting at the given calendar's month. OK
 * reports the year and the 0-based month (as Calendar.MONTH) to the listener.
 */
public class YearMonthPickerDialog extends AlertDialog {
    /**
     * Years offered on each side of the starting year.
     */
    private static final int YEAR_SPAN = 10;

    public interface OnDateSetListener {
        void onYearMonthSet(int year, int month);
    }

    public YearMonthPickerDialog(Context context, Calendar calendar, OnDateSetListener listener) {
        super(context, R.style.YearMonthPicker);
        int year = calendar.get(Calendar.YEAR);

        NumberPicker monthPicker = new NumberPicker(context);
        monthPicker.setMinValue(0);
        monthPicker.setMaxValue(11);
        monthPicker.setDisplayedValues(Arrays.copyOf(DateFormatSymbols.getInstance().getShortMonths(), 12));
        monthPicker.setValue(calendar.get(Calendar.MONTH));

        NumberPicker yearPicker = new NumberPicker(context);
        yearPicker.setMinValue(year - YEAR_SPAN);
        yearPicker.setMaxValue(year + YEAR_SPAN);
        yearPicker.setWrapSelectorWheel(false);
        yearPicker.setValue(year);

        LinearLayout layout = new LinearLayout(context);
        layout.setGravity(Gravity.CENTER);
        layout.addView(monthPicker);
        layout.addView(yearPicker);
        setView(layout);

        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok),
                (dialog, which) -> listener.onYearMonthSet(yearPicker.getValue(), monthPicker.getValue()));
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (dialog, which) -> dialog.dismiss());
    }
}
