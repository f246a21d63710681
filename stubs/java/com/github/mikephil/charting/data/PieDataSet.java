/*
 * Stand-in for MPAndroidChart 2.x's PieDataSet, written for this project: the slice values, a
 * label and the slice colours (reused in turn when there are more slices than colours).
 */
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public class PieDataSet {
    private final List<Entry> entries;
    private final String label;
    private int[] colors = {Color.rgb(140, 234, 255)};

    public PieDataSet(List<Entry> yVals, String label) {
        this.entries = yVals == null ? new ArrayList<Entry>() : yVals;
        this.label = label;
    }

    public void setColors(int[] colors) {
        if (colors != null && colors.length > 0) {
            this.colors = colors.clone();
        }
    }

    public List<Entry> getEntries() {
        return entries;
    }

    public String getLabel() {
        return label;
    }

    public int getColor(int index) {
        return colors[index % colors.length];
    }
}
