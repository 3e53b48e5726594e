// Stand-in for MPAndroidChart 2.x (com.github.PhilJay:MPAndroidChart), which no registry reachable
// here serves. Only the members the app calls.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.formatter.PercentFormatter;

import java.util.List;

/**
 * A pie chart's data: x labels and one data set. The stand-in chart draws neither labels nor
 * values, so the value settings are accepted and not used.
 */
public class PieData {

    private final PieDataSet dataSet;

    public PieData(List<String> xVals, PieDataSet dataSet) {
        this.dataSet = dataSet;
    }

    public PieDataSet getDataSet() {
        return dataSet;
    }

    public void setValueFormatter(PercentFormatter formatter) {
    }

    public void setValueTextSize(float size) {
    }

    public void setDrawValues(boolean enabled) {
    }

    public void setValueTextColor(int color) {
    }
}
