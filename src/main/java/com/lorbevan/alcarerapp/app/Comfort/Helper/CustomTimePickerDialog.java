/*
 * A TimePickerDialog whose minute wheel steps by a fixed interval instead of by one. The
 * constructor passes the minute divided by the interval to the base dialog, so the picker's minute
 * value is an index into the interval steps. onCreate finds the platform time picker and its
 * minute NumberPicker by system id, relabels or hides that wheel, and forwards time changes to an
 * optional listener. On the positive button, onClick multiplies the index back into minutes before
 * calling the caller's OnTimeSetListener. On API 24 exactly, fixSpinner uses reflection to swap in
 * the spinner delegate when the theme asks for spinner mode.
 */
package com.lorbevan.alcarerapp.app.Comfort.Helper;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class CustomTimePickerDialog extends TimePickerDialog {
    /**
     * Read in onCreate, which runs after construction, so the value set by the seven-argument
     * constructor is in place before the minute wheel is configured.
     */
    boolean isMinuteVisible = true;
    TimePicker timePicker;
    final OnTimeSetListener mCallback;
    /**
     * Minutes per step; it must be positive, because a zero interval makes the divisions in the
     * constructor and in onCreate throw ArithmeticException.
     */
    final int increment;
    private TimePicker.OnTimeChangedListener mOnTimeChangedListener = null;

    public CustomTimePickerDialog(Context context,
                                  OnTimeSetListener callBack,
                                  int hourOfDay,
                                  int minute,
                                  boolean is24HourView,
                                  int minuteInterval) {
        super(context,
                AlertDialog.THEME_HOLO_LIGHT,
                callBack,
                hourOfDay, minute / minuteInterval, is24HourView);
        // Integer division rounds down to the step below: minute 50 with interval 15 gives index
        // 3, which the dialog later reports back as 3 × 15 = 45.
        fixSpinner(context, hourOfDay, minute / minuteInterval, is24HourView);
        this.mCallback = callBack;
        this.increment = minuteInterval;
    }

    public CustomTimePickerDialog(Context context,
                                  OnTimeSetListener callBack,
                                  int hourOfDay,
                                  int minute,
                                  boolean is24HourView,
                                  int minuteInterval,
                                  boolean isMinuteVisible) {
        this(context, callBack, hourOfDay, minute, is24HourView, minuteInterval);
        this.isMinuteVisible = isMinuteVisible;
    }

    public void setOnTimeChangedListener(TimePicker.OnTimeChangedListener onTimeChangedListener) {
        this.mOnTimeChangedListener = onTimeChangedListener;
    }

    /**
     * Runs only on API 24. It reads the theme's timePickerMode through the internal styleable
     * arrays, defaulting to spinner (1). When spinner is wanted but the TimePicker's delegate is
     * another class, it clears the delegate, removes its views and builds a spinner delegate by
     * reflection. It then restores the 24-hour flag, the hour, the minute index and the listener.
     * Any reflection failure is rethrown as a RuntimeException, which escapes the constructor.
     */
    private void fixSpinner(Context context, int hour, int minute, boolean is24HourView) {
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N) {
            try {
                // Get the theme's android:timePickerMode
                Class<?> styleableClass = Class.forName("com.android.internal.R$styleable");
                Field timePickerStyleableField = styleableClass.getField("TimePicker");
                int[] timePickerStyleable = (int[]) timePickerStyleableField.get(null);
                final TypedArray a = context.obtainStyledAttributes(null, timePickerStyleable, android.R.attr.timePickerStyle, 0);
                Field timePickerModeStyleableField = styleableClass.getField("TimePicker_timePickerMode");
                int mode = timePickerModeStyleableField.getInt(null);
                final int MODE_SPINNER = 1;
                int attrValue = a.getInt(mode, MODE_SPINNER);
                a.recycle();

                if (attrValue == MODE_SPINNER) {
                    timePicker = (TimePicker) findField(TimePickerDialog.class, TimePicker.class, "mTimePicker").get(this);
                    Class<?> delegateClass = Class.forName("android.widget.TimePicker$TimePickerDelegate");
                    Field delegateField = findField(TimePicker.class, delegateClass, "mDelegate");
                    Object delegate = delegateField.get(timePicker);
                    Class<?> spinnerDelegateClass;
                    if (Build.VERSION.SDK_INT != Build.VERSION_CODES.LOLLIPOP) {
                        spinnerDelegateClass = Class.forName("android.widget.TimePickerSpinnerDelegate");
                    } else {
                        spinnerDelegateClass = Class.forName("android.widget.TimePickerClockDelegate"); // TimePickerClockDelegate for API 21
                    }

                    if (delegate.getClass() != spinnerDelegateClass) {
                        delegateField.set(timePicker, null); // throw out the TimePickerClockDelegate!
                        timePicker.removeAllViews(); // remove the TimePickerClockDelegate views
                        Constructor spinnerDelegateConstructor = spinnerDelegateClass.getConstructor(TimePicker.class, Context.class, AttributeSet.class, int.class, int.class);
                        spinnerDelegateConstructor.setAccessible(true);
                        Object spinnerDelegate = spinnerDelegateConstructor.newInstance(timePicker, context, null, android.R.attr.timePickerStyle, 0); // Instantiate a TimePickerSpinnerDelegate
                        delegateField.set(timePicker, spinnerDelegate); // set the TimePicker.mDelegate to the spinner delegate
                        timePicker.setIs24HourView(is24HourView); // set up the time picker
                        timePicker.setCurrentHour(hour);
                        timePicker.setCurrentMinute(minute);
                        timePicker.setOnTimeChangedListener(this);
                    }
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Looks the field up by name in the given class only, not in its superclasses. If that name is
     * absent, it returns the first declared field of the wanted type, and null when neither
     * exists; the field is made accessible so private fields can be read and set.
     */
    private static Field findField(Class<?> objectOrClass, Class<?> type, String name) {
        try {
            Field field = objectOrClass.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException e) { // search for it if it wasn't found under the expected ivar name
            for (Field searchField : objectOrClass.getDeclaredFields()) {
                if (searchField.getType() == type) {
                    searchField.setAccessible(true);
                    return searchField;
                }
            }
        }

        return null;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the positive button is handled. The minute index is multiplied by increment, so
        // index 2 at a 15-minute interval reports 30. No callback fires while timePicker is still
        // null.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            if (mCallback != null && timePicker != null) {
                timePicker.clearFocus();
                mCallback.onTimeSet(timePicker,
                        timePicker.getCurrentHour(),
                        timePicker.getCurrentMinute() * increment);
            }
        }
    }

    @Override
    protected void onStop() {
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // From API 24 the ids are looked up by name in the system resources; earlier
                // versions read them from the internal R$id class by reflection.
                int timePickerId = Resources.getSystem().getIdentifier("timePicker", "id", "android");
                timePicker = (TimePicker) this.findViewById(timePickerId);
            } else {
                Class<?> rClass = Class.forName("com.android.internal.R$id");
                Field timePickerField = rClass.getField("timePicker");
                timePicker = (TimePicker) this.findViewById(timePickerField.getInt(null));
            }

            // Replaces any listener set on this picker earlier; the minute passed on is the step
            // index, not minutes.
            timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
                @Override
                public void onTimeChanged(TimePicker view,
                                          int hourOfDay,
                                          int minute) {
                    if (mOnTimeChangedListener != null) {
                        mOnTimeChangedListener.onTimeChanged(view,
                                hourOfDay,
                                minute);
                    }
                }
            });


            Field minuteField;
            int minuteId;
            NumberPicker mMinuteSpinner;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                minuteId = Resources.getSystem().getIdentifier("minute", "id", "android");
                mMinuteSpinner = (NumberPicker) timePicker.findViewById(minuteId);
            } else {
                minuteField = Class.forName("com.android.internal.R$id").getField("minute");
                mMinuteSpinner = (NumberPicker) timePicker.findViewById(minuteField.getInt(null));
            }
            if (isMinuteVisible) {
                mMinuteSpinner.setVisibility(View.VISIBLE);
                mMinuteSpinner.setMinValue(0);
                // With increment 15 the wheel's range is 0 to 3 and its labels are "00", "15",
                // "30" and "45", so the stored value stays an index while minutes are shown.
                mMinuteSpinner.setMaxValue((60 / increment) - 1);
                List<String> displayedValues = new ArrayList<>();
                for (int i = 0; i < 60; i += increment) {
                    displayedValues.add(String.format("%02d", i));
                }
                // Blocking focus on descendants keeps the wheel's text field from taking keyboard
                // input, so only the displayed labels can be chosen.
                mMinuteSpinner.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
                mMinuteSpinner.setDisplayedValues(displayedValues
                        .toArray(new String[0]));

            } else {
                mMinuteSpinner.setVisibility(View.GONE);
            }


        } catch (Exception e) {
            // Lookup or cast failures are printed and skipped, leaving the dialog with whatever
            // setup had already completed.
            e.printStackTrace();
        }
    }
}
