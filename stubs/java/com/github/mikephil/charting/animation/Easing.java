// Stand-in for MPAndroidChart 2.x (com.github.PhilJay:MPAndroidChart), which no registry reachable
// here serves. Only the members the app calls.
package com.github.mikephil.charting.animation;

import android.animation.TimeInterpolator;

/** Easing curves for chart animations. */
public class Easing {

    /** A named easing curve, used as the interpolator of the animation. */
    public enum EasingOption implements TimeInterpolator {
        EaseInOutQuad;

        @Override
        public float getInterpolation(float t) {
            return t < 0.5f ? 2 * t * t : -1 + (4 - 2 * t) * t;
        }
    }
}
