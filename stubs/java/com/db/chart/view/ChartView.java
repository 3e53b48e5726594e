// Stand-in for WilliamChart 2.x (com.diogobernardino:williamchart), which no registry reachable
// here serves. Only the members the app calls.
package com.db.chart.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.db.chart.Tools;
import com.db.chart.model.LineSet;
import com.db.chart.view.animation.Animation;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the charts: keeps the data sets and the axis, grid and label settings, and draws the
 * frame (grid, axes, y labels from the border values and x labels) once {@link #show} is called.
 * Subclasses draw the data inside it with {@link #xAt} and {@link #yAt}.
 */
public abstract class ChartView extends View {

    /** Which grid lines are drawn. */
    public enum GridType {
        FULL
    }

    private static final int ANIMATION_DURATION = 1000;

    protected final List<LineSet> data = new ArrayList<>();
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean xAxis = true;
    private boolean yAxis = true;
    private int rows, columns;
    private Paint gridPaint;
    private int minValue, maxValue, step;
    private boolean shown;
    private float phase = 1f;
    private float left, top, right, bottom;

    public ChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        labelPaint.setColor(Color.BLACK);
        labelPaint.setTextSize(Tools.fromDpToPx(12));
    }

    public void setXAxis(boolean visible) {
        xAxis = visible;
    }

    public void setYAxis(boolean visible) {
        yAxis = visible;
    }

    public void setLabelsColor(int color) {
        labelPaint.setColor(color);
    }

    public void setTypeface(Typeface typeface) {
        labelPaint.setTypeface(typeface);
    }

    /** Grid of rows by columns cells over the chart area, drawn with paint. */
    public void setGrid(GridType type, int rows, int columns, Paint paint) {
        this.rows = rows;
        this.columns = columns;
        gridPaint = paint;
    }

    /** The y range, with a label every step from minValue to maxValue. */
    public void setAxisBorderValues(int minValue, int maxValue, int step) {
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.step = step;
    }

    public void addData(LineSet set) {
        data.add(set);
    }

    /** Draws the chart, the points rising into place; the animation's end action runs after. */
    public void show(Animation animation) {
        shown = true;
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(ANIMATION_DURATION);
        animator.addUpdateListener(a -> {
            phase = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator a) {
                if (animation.getEndAction() != null) {
                    animation.getEndAction().run();
                }
            }
        });
        animator.start();
    }

    /** Removes the data and hides the chart until the next show. */
    public void reset() {
        data.clear();
        shown = false;
        invalidate();
    }

    /** The x of point index out of count, spread evenly across the chart area. */
    protected float xAt(int index, int count) {
        return count < 2 ? (left + right) / 2 : left + index * (right - left) / (count - 1);
    }

    /** The y of value within the border values, scaled by the show animation. */
    protected float yAt(float value) {
        return bottom - (value - minValue) / (maxValue - minValue) * (bottom - top) * phase;
    }

    protected float getInnerTop() {
        return top;
    }

    protected float getInnerBottom() {
        return bottom;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!shown) {
            return;
        }
        float textSize = labelPaint.getTextSize(), pad = Tools.fromDpToPx(8);
        float labelsWidth = 0;
        for (int v = minValue; step > 0 && v <= maxValue; v += step) {
            labelsWidth = Math.max(labelsWidth, labelPaint.measureText(String.valueOf(v)));
        }
        left = labelsWidth + pad;
        top = textSize;
        right = getWidth() - textSize;
        bottom = getHeight() - textSize * 2;

        if (gridPaint != null) {
            for (int r = 0; r <= rows; r++) {
                float y = top + r * (bottom - top) / rows;
                canvas.drawLine(left, y, right, y, gridPaint);
            }
            for (int c = 0; c <= columns; c++) {
                float x = left + c * (right - left) / columns;
                canvas.drawLine(x, top, x, bottom, gridPaint);
            }
        }
        if (xAxis) {
            canvas.drawLine(left, bottom, right, bottom, labelPaint);
        }
        if (yAxis) {
            canvas.drawLine(left, top, left, bottom, labelPaint);
        }
        labelPaint.setTextAlign(Paint.Align.RIGHT);
        for (int v = minValue; step > 0 && v <= maxValue; v += step) {
            float y = bottom - (float) (v - minValue) / (maxValue - minValue) * (bottom - top);
            canvas.drawText(String.valueOf(v), left - pad / 2, y + textSize / 3, labelPaint);
        }
        labelPaint.setTextAlign(Paint.Align.CENTER);
        for (LineSet set : data) {
            for (int i = 0; i < set.size(); i++) {
                canvas.drawText(set.getLabel(i), xAt(i, set.size()), bottom + textSize * 1.5f, labelPaint);
            }
        }
        onDrawChart(canvas);
    }

    /** Draws {@link #data} inside the chart area. */
    protected abstract void onDrawChart(Canvas canvas);
}
