/*
 * Stand-in for MPAndroidChart 2.x's PieChart, written for this project: keeps its PieData and
 * centre-text settings and draws the slices as arcs with a hole, a faint ring around the hole,
 * the centre text (one line per "\n") and, when enabled, slice labels and values.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;

import java.util.List;

public class PieChart extends Chart {
    private PieData data;
    private CharSequence centerText = "";
    private float centerTextSize = 12f;
    private int centerTextColor = Color.BLACK;
    private int transparentCircleAlpha = 100;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(PieData data) {
        this.data = data;
        invalidate();
    }

    public void setCenterText(CharSequence text) {
        this.centerText = text == null ? "" : text;
        invalidate();
    }

    public void setCenterTextSize(float sizeDp) {
        this.centerTextSize = sizeDp;
        invalidate();
    }

    public void setCenterTextColor(int color) {
        this.centerTextColor = color;
        invalidate();
    }

    public void setTransparentCircleAlpha(int alpha) {
        this.transparentCircleAlpha = alpha;
        invalidate();
    }

    @Override
    protected boolean hasData() {
        // A data set with no entries still counts as data here, so the chart draws only the hole,
        // the ring and the centre text; MPAndroidChart 2.x's Chart instead draws the no-data text
        // whenever the data holds no y values.
        return data != null && data.getDataSet() != null;
    }

    @Override
    protected void drawData(Canvas canvas, float width, float height) {
        float radius = Math.max(0f, Math.min(width, height) / 2f - 4f * density());
        float cx = width / 2f;
        float cy = height / 2f;
        RectF box = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
        PieDataSet set = data.getDataSet();
        List<Entry> entries = set.getEntries();
        float total = 0f;
        for (Entry entry : entries) {
            total += Math.max(0f, entry.getVal());
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(10f * density());
        float angle = 270f;
        for (int i = 0; i < entries.size() && total > 0f; i++) {
            float sweep = 360f * Math.max(0f, entries.get(i).getVal()) / total;
            paint.setColor(set.getColor(i));
            canvas.drawArc(box, angle, sweep, true, paint);
            String label = textFor(entries.get(i));
            if (!label.isEmpty()) {
                double mid = Math.toRadians(angle + sweep / 2f);
                paint.setColor(Color.WHITE);
                canvas.drawText(label, cx + (float) Math.cos(mid) * radius * 0.75f,
                        cy + (float) Math.sin(mid) * radius * 0.75f, paint);
            }
            angle += sweep;
        }
        paint.setColor(Color.WHITE);
        paint.setAlpha(transparentCircleAlpha);
        canvas.drawCircle(cx, cy, radius * 0.55f, paint);
        paint.setAlpha(255);
        canvas.drawCircle(cx, cy, radius * 0.5f, paint);
        paint.setColor(centerTextColor);
        paint.setTextSize(centerTextSize * density());
        String[] lines = centerText.toString().split("\n");
        float lineHeight = paint.getTextSize() * 1.2f;
        float y = cy - lineHeight * (lines.length - 1) / 2f + paint.getTextSize() / 3f;
        for (String line : lines) {
            canvas.drawText(line, cx, y, paint);
            y += lineHeight;
        }
    }

    /** The slice's x label and, if values are drawn, its value. */
    private String textFor(Entry entry) {
        List<String> xVals = data.getXVals();
        String label = entry.getXIndex() >= 0 && entry.getXIndex() < xVals.size() ? xVals.get(entry.getXIndex()) : "";
        if (label == null) {
            label = "";
        }
        if (data.isDrawValuesEnabled()) {
            String value = entry.getVal() == (int) entry.getVal()
                    ? String.valueOf((int) entry.getVal()) : String.valueOf(entry.getVal());
            label = label.isEmpty() ? value : label + " " + value;
        }
        return label;
    }
}
