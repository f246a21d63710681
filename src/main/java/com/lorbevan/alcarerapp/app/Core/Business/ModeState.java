/*
 * Lifecycle states of a mode with codes 0 to 4, matching their declaration order.
 */
package com.lorbevan.alcarerapp.app.Core.Business;

public enum ModeState {
    None(0), Starting(1), Active(2), InActive(3), Partial(4);
    private int modeState;

    ModeState(int modeState) {
        this.modeState = modeState;
    }

    public Integer getValue() {
        return this.modeState;
    }
}
