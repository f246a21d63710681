/*
 * Origin of a mode, coded 0 to 3 in declaration order, with None as 0.
 */
package com.lorbevan.alcarerapp.app.Core.Business;

public enum ModeType {
    None(0), SystemDefined(1), UserDefined(2), Hidden(3);
    private int modeType;

    ModeType(int modeType) {
        this.modeType = modeType;
    }

    public Integer getValue() {
        return this.modeType;
    }
}
