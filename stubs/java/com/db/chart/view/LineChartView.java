// Stand-in for WilliamChart 2.x (com.diogobernardino:williamchart), which no registry reachable
// here serves. Only the members the app calls.
package com.db.chart.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.util.AttributeSet;

import com.db.chart.model.LineSet;

/** Line chart: each set is a line through its points, its gradient fill below and its dots. */
public class LineChartView extends ChartView {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    public LineChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDrawChart(Canvas canvas) {
        for (LineSet set : data) {
            int n = set.size();
            if (n == 0) {
                continue;
            }
            path.reset();
            for (int i = 0; i < n; i++) {
                if (i == 0) {
                    path.moveTo(xAt(i, n), yAt(set.getValue(i)));
                } else {
                    path.lineTo(xAt(i, n), yAt(set.getValue(i)));
                }
            }
            if (set.getGradientColors() != null) {
                Path fill = new Path(path);
                fill.lineTo(xAt(n - 1, n), getInnerBottom());
                fill.lineTo(xAt(0, n), getInnerBottom());
                fill.close();
                paint.setStyle(Paint.Style.FILL);
                paint.setShader(new LinearGradient(0, getInnerTop(), 0, getInnerBottom(),
                        set.getGradientColors(), set.getGradientPositions(), Shader.TileMode.CLAMP));
                canvas.drawPath(fill, paint);
                paint.setShader(null);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(set.getThickness());
            paint.setColor(0xff000000);
            canvas.drawPath(path, paint);
            if (set.getDotsRadius() > 0) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(set.getDotsColor());
                for (int i = 0; i < n; i++) {
                    canvas.drawCircle(xAt(i, n), yAt(set.getValue(i)), set.getDotsRadius(), paint);
                }
            }
        }
    }
}
