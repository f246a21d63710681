/*
 * The project's week view: android-week-view 1.2.6 (declared in layouts by this class name) with
 * click and long-press listeners that receive the project's WeekViewEvent, a DateChangeListener
 * told the first visible day whenever it changes, and setTypeface for the view's texts.
 */
package com.lorbevan.alcarerapp.app.Calender.View;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;

import java.lang.reflect.Field;
import java.util.Calendar;

public class WeekView extends com.alamkanak.weekview.WeekView {

    public interface EventClickListener {
        void onEventClick(WeekViewEvent event, RectF eventRect);
    }

    public interface EventLongPressListener {
        void onEventLongPress(WeekViewEvent event, RectF eventRect);
    }

    public interface DateChangeListener {
        void onDateChanged(Calendar date);
    }

    private ScrollListener scrollListener;
    private DateChangeListener dateChangeListener;

    public WeekView(Context context) {
        this(context, null);
    }

    public WeekView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WeekView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The library reports the first visible day to one scroll listener; this one passes it on
        // to both the caller's scroll listener and the date change listener.
        super.setScrollListener(new ScrollListener() {
            @Override
            public void onFirstVisibleDayChanged(Calendar newFirstVisibleDay, Calendar oldFirstVisibleDay) {
                if (scrollListener != null)
                    scrollListener.onFirstVisibleDayChanged(newFirstVisibleDay, oldFirstVisibleDay);
                if (dateChangeListener != null)
                    dateChangeListener.onDateChanged(newFirstVisibleDay);
            }
        });
    }

    public void setOnEventClickListener(final EventClickListener listener) {
        super.setOnEventClickListener(new com.alamkanak.weekview.WeekView.EventClickListener() {
            @Override
            public void onEventClick(com.alamkanak.weekview.WeekViewEvent event, RectF eventRect) {
                listener.onEventClick((WeekViewEvent) event, eventRect);
            }
        });
    }

    public void setEventLongPressListener(final EventLongPressListener listener) {
        super.setEventLongPressListener(new com.alamkanak.weekview.WeekView.EventLongPressListener() {
            @Override
            public void onEventLongPress(com.alamkanak.weekview.WeekViewEvent event, RectF eventRect) {
                listener.onEventLongPress((WeekViewEvent) event, eventRect);
            }
        });
    }

    @Override
    public void setScrollListener(ScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    @Override
    public ScrollListener getScrollListener() {
        return scrollListener;
    }

    public void setDateChangeListener(DateChangeListener dateChangeListener) {
        this.dateChangeListener = dateChangeListener;
    }

    /**
     * Draws the hour labels, day headers and event titles in the given typeface.
     */
    public void setTypeface(Typeface typeface) {
        for (String name : new String[]{"mTimeTextPaint", "mHeaderTextPaint", "mTodayHeaderTextPaint", "mEventTextPaint"}) {
            try {
                Field field = com.alamkanak.weekview.WeekView.class.getDeclaredField(name);
                field.setAccessible(true);
                Paint paint = (Paint) field.get(this);
                if (paint != null)
                    paint.setTypeface(typeface);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        // Measures the time column again with the new typeface.
        setDateTimeInterpreter(getDateTimeInterpreter());
        invalidate();
    }
}
