// Stand-in for MPAndroidChart 2.x (com.github.PhilJay:MPAndroidChart), which no registry reachable
// here serves. Only the members the app calls.
package com.github.mikephil.charting.data;

/** One value of a data set, at position xIndex on the x axis. */
public class Entry {

    private final float val;
    private final int xIndex;

    public Entry(float val, int xIndex) {
        this.val = val;
        this.xIndex = xIndex;
    }

    public float getVal() {
        return val;
    }

    public int getXIndex() {
        return xIndex;
    }
}
