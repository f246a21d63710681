/*
 * Three-state device setting mapped to integer codes 0 to 2, with a reverse lookup from a code and
 * short display labels.
 */
package com.lorbevan.alcarerapp.app.Core.Business;

public enum DeviceState {
    Off(0),
    On(1),
    Auto(2);

    private int deviceState;

    DeviceState(int deviceState) {
        this.deviceState = deviceState;
    }

    public int getValue() {
        return this.deviceState;
    }

    /**
     * Linear scan over the constants; a code outside 0 to 2, such as 5, yields Auto.
     */
    public static DeviceState getTypeFromValue(int value) {
        for (DeviceState t : DeviceState.values())
            if (value == t.deviceState) return t;
        return Auto;
    }

    @Override
    public String toString() {
        switch (this) {
            case Off:
                return "OFF";
            case On:
                return "ON";
            // Auto reaches this branch, so it displays as NA.
            default:
                return "NA";
        }
    }
}
