/*
 * Holds one schedule stored through Realm and exchanged as JSON under Gson's short keys, and turns
 * stored schedules into calendar events. A schedule has a start hour and minute, a duration in
 * minutes, a recurrence type with per-type occurrence details, a date range and a list of targets.
 * Instance methods derive times from these fields: minute-of-day spans, a millisecond start and
 * end for a given date in the gateway's time zone, and weekday bit flags. getSchedulesForGivenDays
 * walks a run of days, filters each schedule through eventMatches and then the one-time or weekly
 * rule, and emits a WeekViewEvent for each hit.
 */
package com.lorbevan.alcarerapp.app.Core.Model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lorbevan.alcarerapp.R;
import com.lorbevan.alcarerapp.app.Calender.View.WeekViewEvent;
import com.lorbevan.alcarerapp.app.Core.Business.ScheduleRecurrenceType;
import com.lorbevan.alcarerapp.app.Core.Helper.ALApplicationContext;
import com.lorbevan.alcarerapp.app.Core.Helper.Constants;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.ScheduleRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Entity class which represents the Schedule object
 */
public class Schedule extends RealmObject
        implements Cloneable, Serializable, ScheduleRealmProxyInterface {
    private static final String LOG_TAG = "Schedule";
    // Column names
    public static final String COL_SCHEDULE_ID = "ScheduleId";
    public static final String COL_SCHEDULE_NAME = "ScheduleName";
    public static final String COL_LEVEL = "Level";
    public static final String COL_LAST_UPDATE_TIMESTAMP = "LastUpdateTimestamp";
    public static final String COL_RECURRENCE_TYPE = "RecurrenceType";
    public static final String COL_DURATION = "Duration";
    public static final String COL_HOUR = "Hour";
    public static final String COL_MIN = "Min";
    public static final String COL_Gateway_ID = "gatewayId";

    /**
     * Identity used by compareSchedule and by the holiday check in getSchedulesForGivenDays; like
     * the other exposed fields, Gson reads and writes it under a short key.
     */
    @SerializedName("SI")
    @Expose
    public int scheduleId;
    @SerializedName("SN")
    @Expose
    public String scheduleName;
    @SerializedName("L")
    @Expose
    public int level;

    /**
     * Start of the schedule as hour of day, with min below as the minute; getStartTimeInMillis
     * adds both to local midnight, and the event builders set them on the calendar.
     */
    @SerializedName("H")
    @Expose
    public int hour;

    @SerializedName("M")
    @Expose
    public int min;

    /**
     * Length in minutes: getEndTimeInMillis converts it with TimeUnit.MINUTES and the event
     * builders add it as Calendar.MINUTE, so the end may fall past midnight.
     */
    @SerializedName("D")
    @Expose
    public long duration;

    /**
     * Not exposed to Gson; getScheduleName returns this mode's label rather than the scheduleName
     * field.
     */
    private Mode mode;

    /**
     * Minutes since midnight for the start and end of the span; getDuration and isDayCrossOver
     * treat an end at or before the start as running past midnight.
     */
    private int startTimeInMin;
    private int endTimeInMin;

    /**
     * Lets a Realm proxy subclass attach its object context before any setter runs, then gives
     * listTarget an empty list so that code reading it, such as compareSchedule, gets a list on a
     * new object.
     */
    public Schedule()
    {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        realmSet$listTarget(new RealmList<>());
    }

    @SerializedName("RT")
    @Expose
    public int recurrenceType;

    /**
     * Its startDate is in seconds since the epoch; eventMatches and the one-time branch multiply
     * it by 1000 before reading it in the gateway's time zone.
     */
    @SerializedName("RR")
    @Expose
    public RecurrenceRange recurrenceRange;

    /**
     * Its dayOfWeek is a bit mask with Monday as bit 0 up to Sunday as bit 6, the same layout that
     * getCurrentDayOfWeek returns.
     */
    @SerializedName("WR")
    @Expose
    public WeeklyOccurrence weeklyOccurrence;

    @SerializedName("MR")
    @Expose
    public MonthlyOccurrence monthlyOccurrence;

    @SerializedName("YR")
    @Expose
    public YearlyOccurrence yearlyOccurrence;

    @SerializedName("DR")
    @Expose
    public DailyOccurrence dailyOccurrence;

    @SerializedName("LUT")
    @Expose
    public long lastUpdateTimestamp;

    @SerializedName("ID")
    @Expose
    public boolean isDeleted;

    /**
     * Only the first target's parameters take part in compareSchedule.
     */
    @SerializedName("T")
    @Expose
    public RealmList<ScheduleTarget> listTarget;

    public int gatewayId ;

    public void saveToDB(){

    }

    public static Schedule getByScheduleId(int scheduleId)
    {

        return  null;
    }

    public static void deleteById(int scheduleId)
    {

    }

    public static RealmList<Schedule> getAll()
    {

        return null;
    }

    public static RealmList<Schedule> getNonBaseLineSchedule()
    {
        return null;
    }

    public  static RealmList<Schedule> getBaseLineSchedule()
    {

       return null;
    }



    public static void deleteAllScheduleByGatewayId(int gatewayId) {

    }

    public static void deleteAllScheduleByGatewayId() {

    }

    public static void deleteAllSchedule() {

    }

    public static Schedule getNextUnderlineSchedule(long currentTimeInMillis) {

        return null;

    }

    public static RealmList<Schedule> getNonBaseLineSchedule(int currentGatewayId){

        return  null;

    }

    public int getStartTimeInMin() {
        return realmGet$startTimeInMin();
    }

    public void setStartTimeInMin(int startTimeInMin) {
        realmSet$startTimeInMin(startTimeInMin);
    }

    public int getEndTimeInMin() {
        return realmGet$endTimeInMin();
    }

    public void setEndTimeInMin(int endTimeInMin) {
        realmSet$endTimeInMin(endTimeInMin);
    }

    /**
     * Adds the duration to the start minute without wrapping, so the result can exceed one day:
     * 23:00 with 120 minutes gives 1380 + 120 = 1500.
     */
    public long getEndTimeInMinForDate() {
        return realmGet$hour()*60 + realmGet$min() + realmGet$duration();
    }

    /**
     * Returns the linked mode's label, or an empty string when no mode is linked.
     */
    public String getScheduleName() {
        String scheduleName = "";
        if (realmGet$mode() != null) {
            scheduleName = realmGet$mode().realmGet$modeLabel();
        }

        return scheduleName;
    }

    /**
     * Length of the start-to-end span in minutes. When the end is not after the start, only the
     * part up to midnight counts: start 600 with end 720 gives 120, while start 1320 with end 60
     * gives MINS_IN_A_DAY minus 1320.
     */
    public long getDuration() {
            long result;
            if (realmGet$startTimeInMin() >= realmGet$endTimeInMin()) {
                result = Constants.MINS_IN_A_DAY - realmGet$startTimeInMin();
            } else {
                result = realmGet$endTimeInMin() - realmGet$startTimeInMin();
            }

            // Zero is reachable only when the start equals MINS_IN_A_DAY, and is reported as a
            // whole day.
            if (result == 0) {
                result = Constants.MINS_IN_A_DAY;
            }

            return result;
        }

    /**
     * Splits a minute-of-day value: 125 gives hour 2 here and minute 5 in getMin.
     */
    public int getHour(int minute) {
        return minute / 60;
    }

    public int getMin(int minute) {
        return (minute % 60);
    }

    // compare schedules and return 0 if schedules are duplicate
    public int compareSchedule(Schedule schedule) {

        // Equal ids count as duplicates before any parameters are compared.
        if (this.realmGet$scheduleId() == schedule.realmGet$scheduleId()) {
            return 0;
        }

        // Otherwise only the first target's parameters are compared, with every ".0" removed,
        // surrounding spaces trimmed and case ignored, so "20.0" and "20" match; two schedules
        // without targets both give an empty string and also match.
        String scheduleParams = "";
        RealmList<ScheduleTarget> listTarget = realmGet$listTarget();
        if (listTarget != null && listTarget.size() > 0){
            scheduleParams = listTarget.get(0).realmGet$parameters();
            // replaceAll removes each ".0" anywhere in the string, so "20.05" becomes "205".
            scheduleParams = scheduleParams.replaceAll("\\.0","").trim();
        }

        String otherScheduleParams = "";
        RealmList<ScheduleTarget> listOtherTarget = schedule.realmGet$listTarget();
        if (listOtherTarget != null && listOtherTarget.size() > 0){
            otherScheduleParams = listOtherTarget.get(0).realmGet$parameters();
            otherScheduleParams = otherScheduleParams.replaceAll("\\.0","").trim();
        }

        if (scheduleParams.equalsIgnoreCase(otherScheduleParams)) {
            return 0;
        }

        // 1 only means different; the result carries no ordering.
        return 1;
    }

    /**
     * True when the span wraps past midnight: start 1320 with end 60 gives true, while an end of
     * exactly 0 stops at midnight and gives false. Equal non-zero start and end also count as a
     * crossover.
     */
    public boolean isDayCrossOver() {
        boolean isCrossOver = false;

        if (realmGet$startTimeInMin() >= realmGet$endTimeInMin()) {
            if (realmGet$endTimeInMin() != 0) {
                isCrossOver = true;
            }
        }

        return isCrossOver;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * Maps a Calendar day constant to its single-bit flag in the weekly mask: Monday 1, Tuesday 2,
     * up to Saturday 32, and Sunday 64; any other input gives 0.
     */
    public byte getCurrentDayOfWeek(int day) {
        byte dayOfWeek = 0;
        switch (day) {
            case Calendar.SUNDAY:
                dayOfWeek = 64;
                break;

            case Calendar.MONDAY:
                dayOfWeek = 1;
                break;

            case Calendar.TUESDAY:
                dayOfWeek = 2;
                break;

            case Calendar.WEDNESDAY:
                dayOfWeek = 4;
                break;

            case Calendar.THURSDAY:
                dayOfWeek = 8;
                break;

            case Calendar.FRIDAY:
                dayOfWeek = 16;
                break;

            case Calendar.SATURDAY:
                dayOfWeek = 32;
                break;
        }

        return dayOfWeek;

    }

    /**
     * Start instant of this schedule on the day containing dateInMillis, with the day measured in
     * the gateway's time zone.
     */
    public long getStartTimeInMillis(long dateInMillis) {
        // midnight of that day in the gateway's zone, where hour and min are set
        long date = dateInMillis - ((dateInMillis + ALApplicationContext.currentGatewayTimeZone().getOffset(dateInMillis)) % (24 * 60 * 60 * 1000));
        // Example: with a +2h zone and dateInMillis at 01:30 UTC, local time is 03:30, so 3.5
        // hours are subtracted to reach local midnight, and hour 7 with min 15 then gives 07:15
        // local.
        return date + TimeUnit.MILLISECONDS.convert(realmGet$hour(), TimeUnit.HOURS) + TimeUnit.MILLISECONDS.convert(realmGet$min(), TimeUnit.MINUTES);
    }

    /**
     * Start plus duration minutes; if that end is already before dateInMillis a day is added, so
     * asking at 23:00 local about a 22:00 start lasting 30 minutes gives 22:30 the next day.
     */
    public long getEndTimeInMillis(long dateInMillis) {
        long startTimeOfSchedule = getStartTimeInMillis(dateInMillis);
        long endTimeOfSchedule = startTimeOfSchedule + TimeUnit.MILLISECONDS.convert(realmGet$duration(), TimeUnit.MINUTES);

        if (endTimeOfSchedule < dateInMillis) {
            endTimeOfSchedule += (24 * 60 * 60 * 1000); // add 1 day
        }

        return endTimeOfSchedule;
    }


    public Mode getMode() {
        return realmGet$mode();
    }

    /**
     * Same search starting from minute 0 of the first day, so on that day no schedule is dropped
     * for having already begun.
     */
    public static List<WeekViewEvent> getSchedulesForGivenDays(int dateOfTheMonth,
                                                               int year, int month,
                                                               int numberOfDays) {
        return Schedule.getSchedulesForGivenDays(dateOfTheMonth, year, month, 0, 0, numberOfDays);
    }

    // This method is useful to fetch the list of schedules for numberOfDays after calendarTime on day = dateOfTheMonth and month = month
    public static List<WeekViewEvent> getSchedulesForGivenDays(int dateOfTheMonth,
                                                               int year, int month,
                                                               int hour, int minute,
                                                               int numberOfDays) {

        // Minute of the first day from which events are wanted; 14:30 gives 870.
        final int minutesClicked = hour*60+minute;

        List<WeekViewEvent> result = new ArrayList<WeekViewEvent>();
        RealmList<Schedule> listSchedules = Schedule.getAll();

        // Covers numberOfDays days from dateOfTheMonth with both ends included: 7 days from the
        // 28th run i from 28 to 34.
        for (int i = dateOfTheMonth; i <= (dateOfTheMonth+numberOfDays - 1); i++) {

            // Looked up for each day; any schedule with the holiday schedule's id is skipped below
            // and gives no event.
            Schedule holidaySchedule = Schedule.getHolidaySchedule();

            if (listSchedules != null) {
                // Loop through the schedules to know whether dateOfTheMonth matches with the schedules of any day
                for (Schedule item : listSchedules) {

                    if ((holidaySchedule != null)
                            && (holidaySchedule.realmGet$scheduleId() == item.realmGet$scheduleId())) {
                        continue;
                    }

                    // the day i of the range, which may run on into the next month
                    Calendar currentMonth = new GregorianCalendar(year, month - 1, i);
                    // MONTH is turned back to 1-based because eventMatches subtracts 1 again.
                    if (eventMatches(item, currentMonth.get(Calendar.DAY_OF_MONTH), currentMonth.get(Calendar.MONTH) + 1, currentMonth.get(Calendar.YEAR))) {

                        int recurrenceType = item.realmGet$recurrenceType();
                        // Only OneTime and Weekly produce events; the default branch ignores every
                        // other recurrence type.
                        switch (ScheduleRecurrenceType.getTypeFromValue(recurrenceType)) {
                            case OneTime:
                                // The one-time date is in seconds; read in the gateway's time
                                // zone, it must equal the loop day in year, month and day.
                                long oneTimeStartDateInMillis = item.realmGet$recurrenceRange().realmGet$startDate();
                                Calendar oneTimeCal = Calendar.getInstance(ALApplicationContext.currentGatewayTimeZone());
                                oneTimeCal.setTimeInMillis(oneTimeStartDateInMillis * 1000);
                                int oneTimeYear = oneTimeCal.get(Calendar.YEAR);
                                int oneTimeMonth = oneTimeCal.get(Calendar.MONTH);
                                int oneTimeDay  = oneTimeCal.get(Calendar.DAY_OF_MONTH);

                                if ((oneTimeYear == currentMonth.get(Calendar.YEAR)) && (oneTimeMonth == currentMonth.get(Calendar.MONTH)) && (oneTimeDay == currentMonth.get(Calendar.DAY_OF_MONTH))) {
                                    long hours = item.realmGet$hour();
                                    long minutes = item.realmGet$min();
                                    long duration = item.realmGet$duration();
                                    long scheduleBeginsAt = (hours * 60) + minutes;
                                    long scheduleEndsAt = (scheduleBeginsAt + duration);

                                    // A break here leaves only the switch, dropping this schedule
                                    // for this day before the next schedule is tried. Later days
                                    // keep the event; on the first day it is kept if it starts at
                                    // or after minutesClicked or is still running then, so a click
                                    // at 870 keeps a 14:00 start lasting 60 minutes, which ends at
                                    // 900.
                                    if (i > dateOfTheMonth) {
                                        //  Do nothing
                                    } else if (i == dateOfTheMonth) {
                                        if ((scheduleBeginsAt >= minutesClicked) || (scheduleEndsAt > minutesClicked)) {
                                            //  Do nothing
                                        } else {
                                            break;
                                        }
                                    } else {
                                        break;
                                    }

                                    // Built from the loop's year, month and day i plus the
                                    // schedule's hour and minute; the lenient calendar rolls a day
                                    // beyond the month into the next one, as currentMonth does.
                                    Calendar startTime = Calendar.getInstance(ALApplicationContext.currentGatewayTimeZone());


                                    startTime.set(Calendar.HOUR_OF_DAY, item.realmGet$hour());
                                    startTime.set(Calendar.MINUTE, item.realmGet$min());
                                    startTime.set(Calendar.MONTH, month - 1);
                                    startTime.set(Calendar.YEAR, year);
                                    startTime.set(Calendar.DAY_OF_MONTH, i);
                                    Calendar endTime = (Calendar) startTime.clone();
                                    // End is start plus the duration in minutes and may land on
                                    // the next day.
                                    endTime.add(Calendar.MINUTE, (int) item.realmGet$duration());
                                    // Carries the schedule, its mode label as title, and its
                                    // level.
                                    WeekViewEvent event = new WeekViewEvent(item, 1, item.getScheduleName()
                                            , startTime, endTime, R.drawable.ic_launcher
                                            , R.color.black, item.realmGet$level());
                                    result.add(event);
                                }
                                break;

                            case Weekly:
                                if (item.realmGet$weeklyOccurrence() != null) {
                                    int dayOfWeek = item.realmGet$weeklyOccurrence().realmGet$dayOfWeek();
                                    // Reversed so that character k is bit k, with Monday at index
                                    // 0: mask 6 is binary 110, reversed 011, marking Tuesday and
                                    // Wednesday.
                                    String binary = new StringBuilder(Integer.toBinaryString(dayOfWeek)).reverse().toString();

                                    int day = currentMonth.get(Calendar.DAY_OF_WEEK);

                                    // Turns Calendar's Sunday=1 to Saturday=7 into a mask index:
                                    // Monday 2 becomes 0, Saturday 7 becomes 5, and Sunday becomes
                                    // 6.
                                    if (day == Calendar.SUNDAY) {
                                        day = 6;
                                    } else {
                                        day -= 2;
                                    }

                                    // toBinaryString drops leading zeros, so a day past the
                                    // string's end is not set: mask 6 has length 3, and Friday's
                                    // index 4 fails this check.
                                    if (binary.length() > day) {
                                        if (binary.charAt(day) == '1') {
                                            long hours = item.realmGet$hour();
                                            long minutes = item.realmGet$min();
                                            long duration = item.realmGet$duration();
                                            long scheduleBeginsAt = (hours * 60) + minutes;
                                            long scheduleEndsAt = (scheduleBeginsAt + duration);

                                            // Same first-day cut-off as the one-time branch.
                                            if (i > dateOfTheMonth) {
                                                //  Do nothing
                                            } else if (i == dateOfTheMonth) {
                                                if ((scheduleBeginsAt >= minutesClicked) || (scheduleEndsAt > minutesClicked)) {
                                                    //  Do nothing
                                                } else {
                                                    break;
                                                }
                                            } else {
                                                break;
                                            }

                                            Calendar startTime = Calendar.getInstance(ALApplicationContext.currentGatewayTimeZone());
                                            startTime.set(Calendar.HOUR_OF_DAY, item.realmGet$hour());
                                            startTime.set(Calendar.MINUTE, item.realmGet$min());
                                            startTime.set(Calendar.MONTH, month - 1);
                                            startTime.set(Calendar.YEAR, year);
                                            startTime.set(Calendar.DAY_OF_MONTH, i);
                                            Calendar endTime = (Calendar) startTime.clone();
                                            endTime.add(Calendar.MINUTE, (int) item.realmGet$duration());
                                            WeekViewEvent event = new WeekViewEvent(item, 1, item.getScheduleName()
                                                    , startTime, endTime, R.drawable.ic_launcher
                                                    , R.color.black, item.realmGet$level());
                                            result.add(event);

                                        }
                                    }

                                }
                                break;

                            default:
                                //  Do nothing
                                break;
                        }
                    }
                }
            }

        }

        return result;
    }


    /*
      This method is used to validate the given day and month
      matches with the schedules of any day
     */

    private static boolean eventMatches(Schedule item, int day, int month, int year) {
        // True when the schedule's start date, read from seconds in the gateway's time zone, falls
        // on or before the given date; month arrives 1-based while Calendar months are 0-based.
        // Without a recurrence range the result is false.
        boolean isMatching = false;

        /*
          Checking whether the given date is on or after the startDate of a schedule
         */
        if (item.realmGet$recurrenceRange() != null) {
            long startDateInMillis = item.realmGet$recurrenceRange().realmGet$startDate();
            Calendar cal = Calendar.getInstance(ALApplicationContext.currentGatewayTimeZone());
            cal.setTimeInMillis(startDateInMillis * 1000);
            int startYear = cal.get(Calendar.YEAR);
            int startMonth = cal.get(Calendar.MONTH);
            int startday = cal.get(Calendar.DAY_OF_MONTH);

            // Compares year, then month, then day: a start on 15 March matches 15 March and later
            // dates but not 10 March.
            if (startYear < year) {
                isMatching = true;
            } else if ((startYear == year) && (startMonth < (month-1))) {
                isMatching = true;
            } else if ((startYear == year) && (startMonth == (month - 1)) && (startday <= day)) {
                isMatching = true;
            }
        }

        return isMatching;
    }

    public static Schedule getHolidaySchedule() {

        return null;

    }

    /**
     * The realmGet$ and realmSet$ pairs back the proxy interface with the plain fields; the
     * instance methods above read through them, so an overriding proxy subclass supplies its own
     * values.
     */
    @Override
    public DailyOccurrence realmGet$dailyOccurrence() {
        return dailyOccurrence;
    }

    @Override
    public long realmGet$duration() {
        return duration;
    }

    @Override
    public int realmGet$endTimeInMin() {
        return endTimeInMin;
    }

    @Override
    public int realmGet$gatewayId() {
        return gatewayId;
    }

    @Override
    public int realmGet$hour() {
        return hour;
    }

    @Override
    public boolean realmGet$isDeleted() {
        return isDeleted;
    }

    @Override
    public long realmGet$lastUpdateTimestamp() {
        return lastUpdateTimestamp;
    }

    @Override
    public int realmGet$level() {
        return level;
    }

    @Override
    public RealmList realmGet$listTarget() {
        return listTarget;
    }

    @Override
    public int realmGet$min() {
        return min;
    }

    @Override
    public Mode realmGet$mode() {
        return mode;
    }

    @Override
    public MonthlyOccurrence realmGet$monthlyOccurrence() {
        return monthlyOccurrence;
    }

    @Override
    public RecurrenceRange realmGet$recurrenceRange() {
        return recurrenceRange;
    }

    @Override
    public int realmGet$recurrenceType() {
        return recurrenceType;
    }

    @Override
    public int realmGet$scheduleId() {
        return scheduleId;
    }

    @Override
    public String realmGet$scheduleName() {
        return scheduleName;
    }

    @Override
    public int realmGet$startTimeInMin() {
        return startTimeInMin;
    }

    @Override
    public WeeklyOccurrence realmGet$weeklyOccurrence() {
        return weeklyOccurrence;
    }

    @Override
    public YearlyOccurrence realmGet$yearlyOccurrence() {
        return yearlyOccurrence;
    }

    @Override
    public void realmSet$dailyOccurrence(DailyOccurrence dailyOccurrence) {
        this.dailyOccurrence = dailyOccurrence;
    }

    @Override
    public void realmSet$duration(long duration) {
        this.duration = duration;
    }

    @Override
    public void realmSet$endTimeInMin(int endTimeInMin) {
        this.endTimeInMin = endTimeInMin;
    }

    @Override
    public void realmSet$gatewayId(int gatewayId) {
        this.gatewayId = gatewayId;
    }

    @Override
    public void realmSet$hour(int hour) {
        this.hour = hour;
    }

    @Override
    public void realmSet$isDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    @Override
    public void realmSet$lastUpdateTimestamp(long lastUpdateTimestamp) {
        this.lastUpdateTimestamp = lastUpdateTimestamp;
    }

    @Override
    public void realmSet$level(int level) {
        this.level = level;
    }

    @Override
    public void realmSet$listTarget(RealmList listTarget) {
        this.listTarget = listTarget;
    }

    @Override
    public void realmSet$min(int min) {
        this.min = min;
    }

    @Override
    public void realmSet$mode(Mode mode) {
        this.mode = mode;
    }

    @Override
    public void realmSet$monthlyOccurrence(MonthlyOccurrence monthlyOccurrence) {
        this.monthlyOccurrence = monthlyOccurrence;
    }

    @Override
    public void realmSet$recurrenceRange(RecurrenceRange recurrenceRange) {
        this.recurrenceRange = recurrenceRange;
    }

    @Override
    public void realmSet$recurrenceType(int recurrenceType) {
        this.recurrenceType = recurrenceType;
    }

    @Override
    public void realmSet$scheduleId(int scheduleId) {
        this.scheduleId = scheduleId;
    }

    @Override
    public void realmSet$scheduleName(String scheduleName) {
        this.scheduleName = scheduleName;
    }

    @Override
    public void realmSet$startTimeInMin(int startTimeInMin) {
        this.startTimeInMin = startTimeInMin;
    }

    @Override
    public void realmSet$weeklyOccurrence(WeeklyOccurrence weeklyOccurrence) {
        this.weeklyOccurrence = weeklyOccurrence;
    }

    @Override
    public void realmSet$yearlyOccurrence(YearlyOccurrence yearlyOccurrence) {
        this.yearlyOccurrence = yearlyOccurrence;
    }

}
