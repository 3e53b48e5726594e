/*
 * Shows Toast messages; every overload hands off to the four-argument showToast, which applies the
 * gravity with zero offsets before showing the toast.
 */
package com.weltevia.utilities;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

/**
 * A collection of utility methods, all static.
 */
public class UIUtils {


    /**
     * aligment is a Gravity bit mask and time is a Toast duration such as LENGTH_SHORT or
     * LENGTH_LONG.
     */
    public static void showToast(Context context, int aligment, String message, int time) {
        Toast toast = Toast.makeText(context, message, time);
        toast.setGravity(aligment, 0, 0);
        toast.show();
    }

    public static void showDebugToast(Context c, String message) {
        UIUtils.showToast(c, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, message, Toast.LENGTH_LONG);
    }

    public static void showToast(Context cnt, String message) {
        UIUtils.showToast(cnt, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, message, Toast.LENGTH_LONG);
    }

    public static void showToastBottom(Context cnt, String message) {
        UIUtils.showToast(cnt, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, message, Toast.LENGTH_SHORT);
    }

    /**
     * Unlike the two-argument forms, places the toast at screen center with the caller's duration.
     */
    public static void showToast(Context cnt, String message, int time) {
        UIUtils.showToast(cnt, Gravity.CENTER, message, time);
    }

}
