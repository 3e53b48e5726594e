// Stand-in for WilliamChart 2.x (com.diogobernardino:williamchart), which no registry reachable
// here serves. Only the members the app calls.
package com.db.chart;

import android.content.res.Resources;

/** Unit helpers for charts. */
public class Tools {

    public static float fromDpToPx(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }
}
