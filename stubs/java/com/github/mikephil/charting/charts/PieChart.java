// Stand-in for MPAndroidChart 2.x (com.github.PhilJay:MPAndroidChart), which no registry reachable
// here serves. Only the members the app calls.
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.List;

/**
 * Pie (or, with a hole, donut) chart of one data set, starting at the top and running clockwise.
 * At most one slice is highlighted; it is drawn pushed out by the set's selection shift. A tap
 * highlights the slice under it, or clears the highlight when it hits the highlighted slice or
 * no slice, and tells the listener.
 */
public class PieChart extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private final Legend legend = new Legend();
    private final float density = getResources().getDisplayMetrics().density;
    private PieData data;
    private Highlight highlight;
    private OnChartValueSelectedListener listener;
    private String description = "Description";
    private final float[] extraOffsets = new float[4];
    private boolean drawHole = true;
    private int holeColor = Color.WHITE;
    private boolean highlightPerTap = true;
    private float phaseY = 1f;
    // Geometry of the last draw, for taps.
    private float centerX, centerY, radius, holeRadius;

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Values are not drawn by the stand-in, so this setting is not used. */
    public void setUsePercentValues(boolean enabled) {
    }

    /** Text drawn at the bottom right; an empty one draws nothing. */
    public void setDescription(String description) {
        this.description = description;
    }

    /** Extra space (dp) around the pie on each side. */
    public void setExtraOffsets(float left, float top, float right, float bottom) {
        extraOffsets[0] = left;
        extraOffsets[1] = top;
        extraOffsets[2] = right;
        extraOffsets[3] = bottom;
    }

    public void setDrawHoleEnabled(boolean enabled) {
        drawHole = enabled;
    }

    public void setHoleColor(int color) {
        holeColor = color;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        this.listener = listener;
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
        highlightPerTap = enabled;
    }

    public void setData(PieData data) {
        this.data = data;
        highlight = null;
        invalidate();
    }

    public Legend getLegend() {
        return legend;
    }

    /**
     * Highlights the entry at xIndex alone, or clears the highlight if there is none. With
     * callListener the listener is told.
     */
    public void highlightValue(int xIndex, int dataSetIndex, boolean callListener) {
        Entry e = entryAt(xIndex);
        highlight = e == null ? null : new Highlight(xIndex, dataSetIndex);
        invalidate();
        if (callListener && listener != null) {
            if (highlight == null) {
                listener.onNothingSelected();
            } else {
                listener.onValueSelected(e, dataSetIndex, highlight);
            }
        }
    }

    /** Highlights the first given value, or nothing for null or an empty array. */
    public void highlightValues(Highlight[] highs) {
        highlight = highs == null || highs.length == 0 ? null : highs[0];
        invalidate();
    }

    /** Grows the slices' angles from zero over durationMillis. */
    public void animateY(int durationMillis, Easing.EasingOption easing) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMillis);
        animator.setInterpolator(easing);
        animator.addUpdateListener(a -> {
            phaseY = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    private Entry entryAt(int xIndex) {
        if (data != null) {
            for (Entry e : data.getDataSet().getYVals()) {
                if (e.getXIndex() == xIndex) {
                    return e;
                }
            }
        }
        return null;
    }

    private float total(List<Entry> entries) {
        float total = 0;
        for (Entry e : entries) {
            total += e.getVal();
        }
        return total;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (data == null) {
            return;
        }
        PieDataSet set = data.getDataSet();
        List<Entry> entries = set.getYVals();
        float shift = set.getSelectionShift() * density;
        float left = extraOffsets[0] * density + shift, top = extraOffsets[1] * density + shift;
        float right = getWidth() - extraOffsets[2] * density - shift;
        float bottom = getHeight() - extraOffsets[3] * density - shift;
        centerX = (left + right) / 2;
        centerY = (top + bottom) / 2;
        radius = Math.max(0, Math.min(right - left, bottom - top) / 2);
        holeRadius = drawHole ? radius / 2 : 0;
        float total = total(entries);

        paint.setStyle(Paint.Style.STROKE);
        float angle = 270;
        for (int i = 0; total > 0 && i < entries.size(); i++) {
            Entry e = entries.get(i);
            float sweep = e.getVal() / total * 360 * phaseY;
            float outer = highlight != null && highlight.getXIndex() == e.getXIndex() ? radius + shift : radius;
            float gap = Math.min(sweep, (float) Math.toDegrees(set.getSliceSpace() * density / radius));
            float mid = (outer + holeRadius) / 2;
            paint.setColor(set.getColor(i));
            paint.setStrokeWidth(outer - holeRadius);
            oval.set(centerX - mid, centerY - mid, centerX + mid, centerY + mid);
            canvas.drawArc(oval, angle + gap / 2, sweep - gap, false, paint);
            angle += sweep;
        }
        paint.setStyle(Paint.Style.FILL);
        if (drawHole) {
            paint.setColor(holeColor);
            canvas.drawCircle(centerX, centerY, holeRadius, paint);
        }
        if (description != null && !description.isEmpty()) {
            paint.setColor(Color.BLACK);
            paint.setTextSize(8 * density);
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(description, getWidth() - 10 * density, getHeight() - 10 * density, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!highlightPerTap || data == null) {
            return super.onTouchEvent(event);
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            int xIndex = xIndexAt(event.getX(), event.getY());
            if (highlight != null && highlight.getXIndex() == xIndex) {
                xIndex = -1;
            }
            highlightValue(xIndex, 0, true);
            performClick();
        }
        return true;
    }

    /** The x index of the slice at a point, or -1 outside the ring. */
    private int xIndexAt(float x, float y) {
        double distance = Math.hypot(x - centerX, y - centerY);
        if (distance > radius || distance < holeRadius) {
            return -1;
        }
        List<Entry> entries = data.getDataSet().getYVals();
        float total = total(entries);
        float angle = ((float) Math.toDegrees(Math.atan2(y - centerY, x - centerX)) + 90 + 360) % 360;
        float end = 0;
        for (Entry e : entries) {
            end += e.getVal() / total * 360;
            if (angle < end) {
                return e.getXIndex();
            }
        }
        return -1;
    }
}
