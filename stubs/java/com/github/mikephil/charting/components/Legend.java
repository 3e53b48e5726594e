// Stand-in for MPAndroidChart 2.x (com.github.PhilJay:MPAndroidChart), which no registry reachable
// here serves. Only the members the app calls.
package com.github.mikephil.charting.components;

/** The chart's legend settings. The stand-in chart draws no legend, so the flag is only kept. */
public class Legend {

    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
