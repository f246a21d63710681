/*
 * Unit kinds with numeric ids 1 to 4, a reverse lookup from the id, and the symbol to show after a
 * value.
 */
package com.lorbevan.alcarerapp.app.Core.Business;

public enum MeasurementUnitType {
    Celsius(1),
    Fahrenheit(2),
    State(3),
    Unit(4);
    private int unitId;

    MeasurementUnitType(int unitId) {
        this.unitId = unitId;
    }

    public Integer getValue() {
        return this.unitId;
    }

    /**
     * Unknown ids, including 0, fall back to Unit.
     */
    public static MeasurementUnitType getTypeFromValue(int value) {
        for (MeasurementUnitType t : MeasurementUnitType.values())
            if (value == t.unitId) return t;
        return Unit;
    }

    /**
     * Only the two temperature scales get the degree sign; State and Unit show no symbol.
     */
    public String getSymbol() {
        switch (this) {
            case Celsius:
            case Fahrenheit:
                return "°";
            case State:
            case Unit:
            default:
                return "";
        }
    }
}
