// Stand-in for WilliamChart 2.x (com.diogobernardino:williamchart), which no registry reachable
// here serves. Only the members the app calls.
package com.db.chart.view.animation;

/**
 * How a chart is shown. In the stand-in all points rise together, so the overlap and order are
 * not used; the end action runs when the animation ends.
 */
public class Animation {

    private Runnable endAction;

    public void setOverlap(float factor, int[] order) {
    }

    public void setEndAction(Runnable endAction) {
        this.endAction = endAction;
    }

    public Runnable getEndAction() {
        return endAction;
    }
}
