/*
 * Stand-in for MPAndroidChart 2.x's Chart base view, written for this project: a plain View that
 * keeps the description, the no-data texts, the legend and the touch setting; it draws the
 * no-data text when there is no data, otherwise the subclass's chart, the legend and the
 * description. animateY draws the final state at once.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Legend;

public abstract class Chart extends View {
    /** getPaint(): the paint of the no-data (info) text. */
    public static final int PAINT_INFO = 7;

    private String description = "";
    private String noDataText = "No chart data available.";
    private String noDataTextDescription = "";
    private boolean touchEnabled = true;
    private final Legend legend = new Legend();
    private final Paint infoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint descPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Chart(Context context) {
        super(context);
        setUp();
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUp();
    }

    private void setUp() {
        infoPaint.setColor(Color.rgb(247, 189, 51));
        infoPaint.setTextAlign(Paint.Align.CENTER);
        infoPaint.setTextSize(12f * density());
        descPaint.setColor(Color.BLACK);
        descPaint.setTextAlign(Paint.Align.RIGHT);
        descPaint.setTextSize(9f * density());
    }

    /** True when there is data to draw. */
    protected abstract boolean hasData();

    /** Draws the data inside the given width (the legend, if on the right, takes the rest). */
    protected abstract void drawData(Canvas canvas, float width, float height);

    protected float density() {
        return getResources().getDisplayMetrics().density;
    }

    public void setDescription(String description) {
        this.description = description == null ? "" : description;
        invalidate();
    }

    public void setNoDataText(String text) {
        this.noDataText = text == null ? "" : text;
        invalidate();
    }

    public void setNoDataTextDescription(String text) {
        this.noDataTextDescription = text == null ? "" : text;
        invalidate();
    }

    public Legend getLegend() {
        return legend;
    }

    public void setTouchEnabled(boolean enabled) {
        this.touchEnabled = enabled;
    }

    public void animateY(int durationMillis) {
        invalidate();
    }

    public Paint getPaint(int which) {
        return which == PAINT_INFO ? infoPaint : null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return touchEnabled && super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (!hasData()) {
            float y = height / 2f;
            canvas.drawText(noDataText, width / 2f, y, infoPaint);
            if (!noDataTextDescription.isEmpty()) {
                canvas.drawText(noDataTextDescription, width / 2f, y + infoPaint.getTextSize() * 1.4f, infoPaint);
            }
            return;
        }
        boolean legendRight = legend.isEnabled() && legend.getPosition() == Legend.LegendPosition.RIGHT_OF_CHART_CENTER;
        drawData(canvas, legendRight ? width - legend.measureWidth(density()) : width, height);
        legend.draw(canvas, width, height, density());
        if (!description.isEmpty()) {
            canvas.drawText(description, width - 5f * density(), height - 5f * density(), descPaint);
        }
    }
}
