/*
 * Mode identifiers whose numeric values differ from declaration order, so Night has ordinal 0 but
 * value 3.
 */
package com.lorbevan.alcarerapp.app.Core.Business;

public enum ModeID {
    Night(3), Away(1), Day(2);
    private int modeId;

    ModeID(int modeId) {
        this.modeId = modeId;
    }

    public int getValue() {
        return this.modeId;
    }
}
