/*
 * Fixed palette of eight named colors, each kept as a #RRGGBB hex string. A color can be turned
 * into an Android color int, or found again from its string.
 */
package com.lorbevan.alcarerapp.app.Core.Business;

import android.graphics.Color;

/**
 * A representation of colors available for application with color value in hexstring format.
 */

public enum BBColors {

    Red("#D03438"),
    Orange("#F6952D"),
    Mustard("#D3B643"),
    Green("#74865A"),
    OceanGreen("#76AC98"),
    SkyBlue("#79C4D8"),
    SteelBlue("#5A819A"),
    Purple("#6D6BA9");

    private String colorValue;

    BBColors(String colorValue) {
        this.colorValue = colorValue;
    }

    public String getColorValue() {
        return colorValue;
    }

    public int getColor()
    {
        return Color.parseColor(this.getColorValue());
    }

    /**
     * Matching ignores case, so "#d03438" yields Red. Any string not in the palette falls back to
     * Orange, and a null argument throws NullPointerException.
     */
    public static BBColors getFromColorValue(String colorValue) {
        for (BBColors b : BBColors.values())
            if (colorValue.equalsIgnoreCase(b.colorValue))
                return b;
        return Orange;
    }
}
