/*
 * Stand-in for MPAndroidChart 2.x's Legend, written for this project: holds the legend settings
 * and custom entries (colour + label) and draws them as a simple column of shapes and labels.
 * Sizes and offsets are in dp.
 */
package com.github.mikephil.charting.components;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public class Legend {
    public enum LegendPosition { BELOW_CHART_LEFT, RIGHT_OF_CHART_CENTER }

    public enum LegendForm { SQUARE, CIRCLE }

    private boolean enabled = true;
    private LegendPosition position = LegendPosition.BELOW_CHART_LEFT;
    private LegendForm form = LegendForm.SQUARE;
    private float formSize = 8f;
    private float xOffset = 5f;
    private float yOffset = 3f;
    private float textSize = 10f;
    private int textColor = Color.BLACK;
    private int[] colors = new int[0];
    private String[] labels = new String[0];
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    public boolean isEnabled() { return enabled; }

    public void setPosition(LegendPosition position) { this.position = position; }

    public LegendPosition getPosition() { return position; }

    public void setForm(LegendForm form) { this.form = form; }

    public void setFormSize(float size) { this.formSize = size; }

    public void setXOffset(float xOffset) { this.xOffset = xOffset; }

    public void setYOffset(float yOffset) { this.yOffset = yOffset; }

    /**
     * This stub stores the size unchanged, while MPAndroidChart's setTextSize clamps it to the
     * range 6 to 24 dp.
     */
    public void setTextSize(float size) { this.textSize = size; }

    public void setTextColor(int color) { this.textColor = color; }

    public void setCustom(int[] colors, String[] labels) {
        this.colors = colors == null ? new int[0] : colors.clone();
        this.labels = labels == null ? new String[0] : labels.clone();
    }

    /** Width the legend needs (0 when disabled or empty), including its x offset. */
    public float measureWidth(float density) {
        if (!enabled || labels.length == 0) {
            return 0f;
        }
        paint.setTextSize(textSize * density);
        float widest = 0f;
        for (String label : labels) {
            widest = Math.max(widest, paint.measureText(label == null ? "" : label));
        }
        return (formSize * 1.5f + xOffset) * density + widest;
    }

    /** Draws the entries in a column: right of centre, or along the bottom left. */
    public void draw(Canvas canvas, int width, int height, float density) {
        if (!enabled || labels.length == 0) {
            return;
        }
        float line = Math.max(formSize, textSize) * 1.6f * density;
        float total = line * labels.length;
        float x = position == LegendPosition.RIGHT_OF_CHART_CENTER
                ? width - measureWidth(density) : xOffset * density;
        // Below the chart this stub still stacks the entries in a column at the bottom left,
        // whereas MPAndroidChart lays out entries below the chart in a row.
        float y = position == LegendPosition.RIGHT_OF_CHART_CENTER
                ? (height - total) / 2f + yOffset * density : height - total - yOffset * density;
        float form = formSize * density;
        for (int i = 0; i < labels.length; i++) {
            float centerY = y + line * i + line / 2f;
            if (i < colors.length) {
                paint.setColor(colors[i]);
                if (this.form == LegendForm.CIRCLE) {
                    canvas.drawCircle(x + form / 2f, centerY, form / 2f, paint);
                } else {
                    canvas.drawRect(x, centerY - form / 2f, x + form, centerY + form / 2f, paint);
                }
            }
            paint.setColor(textColor);
            paint.setTextSize(textSize * density);
            canvas.drawText(labels[i] == null ? "" : labels[i], x + form * 1.5f, centerY + paint.getTextSize() / 3f, paint);
        }
    }
}
