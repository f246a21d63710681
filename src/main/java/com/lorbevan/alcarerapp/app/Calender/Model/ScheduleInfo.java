/*
 * Realm-stored schedule entry that can also be passed through a Parcel, Java serialization or
 * cloning. It holds the timing (hour, minute, duration and a start_date/end_date window), owner
 * ids and a JSON message payload. Its task list is kept in two forms: the stored RealmList
 * taskList and the plain List tasks, which the task getters and setters copy into taskList. Helper
 * methods turn hour and minute into minutes since midnight, map the stored overLappedState int to
 * the OverLappedState enum, and read the value field from a JSON message.
 */
package com.lorbevan.alcarerapp.app.Calender.Model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.lorbevan.alcarerapp.app.Calender.ViewModel.TaskItems;
import com.lorbevan.alcarerapp.app.Core.Business.OverLappedState;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.ScheduleInfoRealmProxyInterface;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;
import io.realm.internal.RealmObjectProxy;

import java.io.Serializable;
import java.util.Calendar;
import java.util.List;

public class ScheduleInfo extends RealmObject implements Cloneable, Serializable, Parcelable,
        ScheduleInfoRealmProxyInterface {

    // Mapped Fields  Start
    @PrimaryKey
    public int id;
    /**
     * Together with minute, gives the start time of day; getStartTimeInMinForDate folds them into
     * hour * 60 + minute.
     */
    public int hour;
    public int minute;
    public String dow;
    public String dom;
    public String month;
    public String year;
    /**
     * Length in minutes, added to the start time to give the end time in minutes.
     */
    public int duration;
    /**
     * start_date and end_date bound the window in which the row applies; CarerSchedule compares
     * both ends inclusively against a single long instant.
     */
    public long start_date;
    public long end_date;
    /**
     * When positive, this is the id of another row that this row replaces within its date window;
     * 0 means it replaces nothing.
     */
    public int override_id;
    public int installation_id;
    public int client_id;
    /**
     * Rows with value 1 are read by CarerSchedule's dated list, and rows with value 2 by its heat
     * list.
     */
    public int schedule_type;
    /**
     * JSON text that getModeIdFromMessage and getValueFromMessage parse for its value field.
     */
    public String message_value;
    public String message;
    public int active;
    public int function_id;
    /**
     * Stored int that getOverLappedState uses as an index into OverLappedState.values(), so it
     * must lie within that array's range.
     */
    public int overLappedState;

    public String topic;

    public String installation_name;

    public int user_id;

    /**
     * Set to -1 by both constructors; nothing else in this class changes it.
     */
    public int runcount;

    /**
     * CarerSchedule's dated list returns only rows where this is true.
     */
    public boolean coming;

    /**
     * Not written to the Parcel, so it is null after the object is rebuilt from one.
     */
    public UserDetail user_details;

    /**
     * Stored form of the task list; getTaskList and setTasks fill it from tasks when it is empty
     * or null.
     */
    public RealmList<TaskItems> taskList;

    /**
     * Has no realmGet$/realmSet$ pair and is not stored; its entries are copied into taskList by
     * the task methods.
     */
    @Ignore
    public List<TaskItems> tasks;

    // Constructors
    public ScheduleInfo()
    {
        super();
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        // runcount starts at -1 rather than 0 on every new instance, including those rebuilt from
        // a Parcel.
        realmSet$runcount(-1);
    }

    /**
     * Rebuilds an instance from a Parcel. Fields must be read in exactly the order writeToParcel
     * writes them, because Parcel values carry no names. Reordering either side shifts every field
     * read after the change.
     */
    public ScheduleInfo(Parcel in) {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        realmSet$runcount(-1);
        realmSet$id(in.readInt());
        realmSet$hour(in.readInt());
        realmSet$minute(in.readInt());
        realmSet$dow(in.readString());
        realmSet$dom(in.readString());
        realmSet$month(in.readString());
        realmSet$year(in.readString());
        realmSet$duration(in.readInt());
        realmSet$start_date(in.readLong());
        realmSet$end_date(in.readLong());
        realmSet$override_id(in.readInt());
        realmSet$installation_id(in.readInt());
        realmSet$schedule_type(in.readInt());
        realmSet$message_value(in.readString());
        realmSet$message(in.readString());
        realmSet$active(in.readInt());
        realmSet$function_id(in.readInt());
        realmSet$topic(in.readString());
        realmSet$function_id(in.readInt());
        realmSet$overLappedState(in.readInt());
        realmSet$user_id(in.readInt());
        realmSet$client_id(in.readInt());
    }

    /**
     * Creator that Android uses to rebuild single instances and arrays when this object is passed
     * through an Intent or Bundle.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public ScheduleInfo createFromParcel(Parcel in) {
            return new ScheduleInfo(in);
        }

        @Override
        public ScheduleInfo[] newArray(int size) {
            return new ScheduleInfo[size];
        }
    };

    /**
     * Maps the stored int back to the enum by position, so a stored 2 yields the third constant. A
     * value outside the enum's range throws ArrayIndexOutOfBoundsException.
     */
    public OverLappedState getOverLappedState() {
        return OverLappedState.values()[realmGet$overLappedState()];
    }

    /**
     * Stores the enum's getValue() result, which getOverLappedState later reads back as a position
     * in values().
     */
    public void setOverLappedState(OverLappedState overLappedState) {
        this.realmSet$overLappedState(overLappedState.getValue());
    }

    /**
     * Start time as minutes since midnight, so hour 9, minute 30 gives 570; the 60L keeps the
     * arithmetic in long.
     */
    public long getStartTimeInMinForDate() {
        return (this.realmGet$hour() * 60L) + this.realmGet$minute();
    }

    /**
     * The returned value is the minutes-since-midnight result of getStartTimeInMinForDate, so
     * 21:45 gives 1305.
     */
    public long getStartTimeWithRollOver() {
        Calendar startTime = Calendar.getInstance();
        startTime.set(Calendar.HOUR_OF_DAY, 0);
        startTime.set(Calendar.MINUTE, 0);
        startTime.set(Calendar.SECOND, 0);
        startTime.set(Calendar.MILLISECOND, 0);
        startTime.add(Calendar.HOUR, realmGet$hour());
        startTime.add(Calendar.MINUTE, realmGet$minute());
        return getStartTimeInMinForDate();
    }

    /**
     * The result comes from getEndTimeInMinForDate, so an end past midnight stays above 1440
     * instead of wrapping: 23:00 with a duration of 120 gives 1500.
     */
    public long getEndTimeWithRollOver() {
        Calendar endTime = Calendar.getInstance();
        endTime.set(Calendar.HOUR_OF_DAY, 0);
        endTime.set(Calendar.MINUTE, 0);
        endTime.set(Calendar.SECOND, 0);
        endTime.set(Calendar.MILLISECOND, 0);
        endTime.add(Calendar.HOUR, realmGet$hour());
        endTime.add(Calendar.MINUTE, realmGet$minute());
        endTime.add(Calendar.MINUTE, realmGet$duration());
        return getEndTimeInMinForDate();
    }

    /**
     * End time in minutes from the start day's midnight, computed as hour * 60 + minute +
     * duration; 9:30 with a duration of 45 gives 615.
     */
    public long getEndTimeInMinForDate() {
        return (this.realmGet$hour() * 60L) + this.realmGet$minute() + this.realmGet$duration();
    }

    /**
     * Parses messageValue as JSON into ScheduleModeData and returns its value when that is
     * positive, otherwise -1. A value of 0, or a JSON object with no value field, therefore gives
     * -1, and so does a null message. Malformed JSON makes Gson throw.
     */
    public int getModeIdFromMessage(String messageValue) {
        Gson gson = new Gson();
        ScheduleModeData scheduleModeData = gson.fromJson(messageValue, ScheduleModeData.class);
        if(scheduleModeData != null && scheduleModeData.value > 0){
            return scheduleModeData.value;
        }
        else
            return -1;
    }

    /**
     * Same parse as getModeIdFromMessage, but value is returned unchanged, so 0 and negative
     * values pass through.
     */
    public int getValueFromMessage(String messageValue) {
        Gson gson = new Gson();
        ScheduleModeData scheduleModeData = gson.fromJson(messageValue, ScheduleModeData.class);
        return scheduleModeData.value;
    }

    /**
     * Shallow copy through Object.clone, so the copy shares taskList, tasks and user_details with
     * the original.
     */
    @Override
    public Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }

    /**
     * Returns taskList when it has entries. Otherwise, if tasks has entries, taskList is replaced
     * with a new RealmList holding them and that list is returned. When both are null or empty the
     * result is null, never an empty list.
     */
    public RealmList<TaskItems> getTaskList(){
        if(this.realmGet$taskList() != null && realmGet$taskList().size()>0)
            return this.realmGet$taskList();
        else {
            if(tasks != null && tasks.size() > 0) {
                realmSet$taskList(new RealmList<TaskItems>());
                for(TaskItems task: tasks){
                    realmGet$taskList().add(task);
                }
                return this.realmGet$taskList();
            }
            else
                return null;
        }
    }

    /**
     * A non-empty tasks list takes priority over the argument: the passed list is ignored and
     * taskList is rebuilt from tasks. Only when tasks is null or empty is taskItems stored as
     * given, including null.
     */
    public void setTaskList(RealmList<TaskItems> taskItems){
        if(tasks != null && tasks.size() > 0) {
            taskItems = new RealmList<TaskItems>();
            for(TaskItems task: tasks){
                taskItems.add(task);
            }
        }
        this.realmSet$taskList(taskItems);
    }

    /**
     * An empty list is reported as null, so callers only need a null check.
     */
    public List<TaskItems> getTasks(){
        if(tasks != null && tasks.size() > 0)
            return this.tasks;
        else
            return null;
    }

    /**
     * Stores tasks and, only when taskList is still null, seeds taskList with the same entries. An
     * existing taskList, even an empty one, is left unchanged. A null argument while taskList is
     * null throws NullPointerException in the loop.
     */
    public void setTasks(List<TaskItems> tasks){
        this.tasks = tasks;
        if(realmGet$taskList() == null) {
            realmSet$taskList(new RealmList<TaskItems>());
            for(TaskItems task: tasks){
                realmGet$taskList().add(task);
            }
        }
    }

    /**
     * No file descriptors are written, so the contents flag is 0.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the fields in the order the Parcel constructor reads them. runcount, coming,
     * installation_name, user_details and both task lists are not written, so they come back at
     * their constructor or field defaults.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(realmGet$id());
        dest.writeInt(realmGet$hour());
        dest.writeInt(realmGet$minute());
        dest.writeString(realmGet$dow());
        dest.writeString(realmGet$dom());
        dest.writeString(realmGet$month());
        dest.writeString(realmGet$year());
        dest.writeInt(realmGet$duration());
        dest.writeLong(realmGet$start_date());
        dest.writeLong(realmGet$end_date());
        dest.writeInt(realmGet$override_id());
        dest.writeInt(realmGet$installation_id());
        dest.writeInt(realmGet$schedule_type());
        dest.writeString(realmGet$message_value());
        dest.writeString(realmGet$message());
        dest.writeInt(realmGet$active());
        dest.writeInt(realmGet$function_id());
        dest.writeString(realmGet$topic());
        dest.writeInt(realmGet$function_id());
        dest.writeInt(realmGet$overLappedState());
        dest.writeInt(realmGet$user_id());
        dest.writeInt(realmGet$client_id());
    }

    /**
     * The accessor pairs below implement the Realm proxy interface; on this plain class each one
     * reads or writes its public field directly.
     */
    @Override
    public int realmGet$id() {
        return id;
    }

    @Override
    public int realmGet$hour() {
        return hour;
    }

    @Override
    public int realmGet$minute() {
        return minute;
    }

    @Override
    public String realmGet$dow() {
        return dow;
    }

    @Override
    public String realmGet$dom() {
        return dom;
    }

    @Override
    public String realmGet$month() {
        return month;
    }

    @Override
    public String realmGet$year() {
        return year;
    }

    @Override
    public int realmGet$duration() {
        return duration;
    }

    @Override
    public long realmGet$start_date() {
        return start_date;
    }

    @Override
    public long realmGet$end_date() {
        return end_date;
    }

    @Override
    public int realmGet$override_id() {
        return override_id;
    }

    @Override
    public int realmGet$installation_id() {
        return installation_id;
    }

    @Override
    public int realmGet$client_id() {
        return client_id;
    }

    @Override
    public int realmGet$schedule_type() {
        return schedule_type;
    }

    @Override
    public String realmGet$message_value() {
        return message_value;
    }

    @Override
    public String realmGet$message() {
        return message;
    }

    @Override
    public int realmGet$active() {
        return active;
    }

    @Override
    public int realmGet$function_id() {
        return function_id;
    }

    @Override
    public int realmGet$overLappedState() {
        return overLappedState;
    }

    @Override
    public String realmGet$topic() {
        return topic;
    }

    @Override
    public RealmList realmGet$taskList() {
        return taskList;
    }

    @Override
    public void realmSet$id(int id) {
        this.id = id;
    }

    @Override
    public void realmSet$hour(int hour) {
        this.hour = hour;
    }

    @Override
    public void realmSet$minute(int minute) {
        this.minute = minute;
    }

    @Override
    public void realmSet$dow(String dow) {
        this.dow = dow;
    }

    @Override
    public void realmSet$dom(String dom) {
        this.dom = dom;
    }

    @Override
    public void realmSet$month(String month) {
        this.month = month;
    }

    @Override
    public void realmSet$year(String year) {
        this.year = year;
    }

    @Override
    public void realmSet$duration(int duration) {
        this.duration = duration;
    }

    @Override
    public void realmSet$start_date(long start_date) {
        this.start_date = start_date;
    }

    @Override
    public void realmSet$end_date(long end_date) {
        this.end_date = end_date;
    }

    @Override
    public void realmSet$override_id(int override_id) {
        this.override_id = override_id;
    }

    @Override
    public void realmSet$installation_id(int installation_id) {
        this.installation_id = installation_id;
    }

    @Override
    public void realmSet$client_id(int client_id) {
        this.client_id = client_id;
    }

    @Override
    public void realmSet$schedule_type(int schedule_type) {
        this.schedule_type = schedule_type;
    }

    @Override
    public void realmSet$message_value(String message_value) {
        this.message_value = message_value;
    }

    @Override
    public void realmSet$message(String message) {
        this.message = message;
    }

    @Override
    public void realmSet$active(int active) {
        this.active = active;
    }

    @Override
    public void realmSet$function_id(int function_id) {
        this.function_id = function_id;
    }

    @Override
    public void realmSet$overLappedState(int overLappedState) {
        this.overLappedState = overLappedState;
    }

    @Override
    public void realmSet$topic(String topic) {
        this.topic = topic;
    }

    @Override
    public void realmSet$taskList(RealmList taskList) {
        this.taskList = taskList;
    }

    @Override
    public int realmGet$runcount() {
        return runcount;
    }

    @Override
    public void realmSet$runcount(int runcount) {
        this.runcount = runcount;
    }

    @Override
    public UserDetail realmGet$user_details() {
        return user_details;
    }

    @Override
    public void realmSet$user_details(UserDetail user_details) {
        this.user_details = user_details;
    }

    @Override
    public int realmGet$user_id() {
        return user_id;
    }

    @Override
    public void realmSet$user_id(int user_id) {
        this.user_id = user_id;
    }

    @Override
    public String realmGet$installation_name() {
        return installation_name;
    }

    @Override
    public void realmSet$installation_name(String installation_name) { this.installation_name = installation_name; }

    @Override
    public boolean realmGet$coming() {
        return coming;
    }

    @Override
    public void realmSet$coming(boolean coming) {
        this.coming = coming;
    }


}
