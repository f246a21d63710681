/*
 * Five overlap categories for booked time ranges, each carrying an integer code from 0 to 4 in
 * declaration order, returned boxed by getValue.
 */
package com.lorbevan.alcarerapp.app.Core.Business;

/**
 * A representation of bookedDates temperature overlapping logic
 */

public enum OverLappedState {

    NO_OVERLAPPED(0),
    START_TIME_LESS(1),
    END_TIME_EXCEED(2),
    FULL_OVERLAPPED(3),
    LIES_BETWEEN(4);

    Integer overLappedState;


    OverLappedState(Integer overLappedState) {
        this.overLappedState = overLappedState;
    }

    public Integer getValue() {
        return this.overLappedState;
    }

}
