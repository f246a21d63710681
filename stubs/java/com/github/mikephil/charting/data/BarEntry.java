/*
 * Stand-in for MPAndroidChart 2.x's BarEntry, written for this project: an Entry (the app puts
 * these into a pie data set).
 */
package com.github.mikephil.charting.data;

public class BarEntry extends Entry {
    public BarEntry(float val, int xIndex) {
        super(val, xIndex);
    }
}
