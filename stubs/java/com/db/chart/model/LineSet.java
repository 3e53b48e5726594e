// Stand-in for WilliamChart 2.x (com.diogobernardino:williamchart), which no registry reachable
// here serves. Only the members the app calls.
package com.db.chart.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A line of labelled points, with its thickness, the gradient filling the area under it and its
 * dots. The line is black; dots are drawn once given a radius.
 */
public class LineSet {

    private final List<String> labels = new ArrayList<>();
    private final List<Float> values = new ArrayList<>();
    private float thickness;
    private int[] gradientColors;
    private float[] gradientPositions;
    private int dotsColor = 0xff000000;
    private float dotsRadius;

    public void addPoint(String label, float value) {
        labels.add(label);
        values.add(value);
    }

    public int size() {
        return values.size();
    }

    public String getLabel(int index) {
        return labels.get(index);
    }

    public float getValue(int index) {
        return values.get(index);
    }

    public void setThickness(float thickness) {
        this.thickness = thickness;
    }

    public float getThickness() {
        return thickness;
    }

    /** Top-to-bottom gradient under the line: colours at the given positions (0 to 1). */
    public void setGradientFill(int[] colors, float[] positions) {
        gradientColors = colors;
        gradientPositions = positions;
    }

    public int[] getGradientColors() {
        return gradientColors;
    }

    public float[] getGradientPositions() {
        return gradientPositions;
    }

    public void setDotsColor(int color) {
        dotsColor = color;
    }

    public int getDotsColor() {
        return dotsColor;
    }

    public void setDotsRadius(float radius) {
        dotsRadius = radius;
    }

    public float getDotsRadius() {
        return dotsRadius;
    }
}
