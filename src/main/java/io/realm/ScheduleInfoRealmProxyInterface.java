/*
 * Declares the getter and setter pairs through which Realm reads and writes a stored calendar
 * schedule entry. Besides plain fields, it links to other Realm models: a list of TaskItems and
 * one UserDetail. Setting either link replaces what the entry points to, rather than copying
 * fields into it.
 */
package io.realm;

import com.lorbevan.alcarerapp.app.Calender.Model.UserDetail;
import com.lorbevan.alcarerapp.app.Calender.ViewModel.TaskItems;

public interface ScheduleInfoRealmProxyInterface {

    int realmGet$id();

    void realmSet$id(int id);

    String realmGet$topic();

    void realmSet$topic(String topic);

    int realmGet$installation_id();

    void realmSet$installation_id(int installation_id);

    /**
     * dom, dow, month and year are typed as String, unlike the int hour and minute, so these four
     * read back as whatever text was stored.
     */
    String realmGet$dom();

    void realmSet$dom(String dom);

    String realmGet$dow();

    void realmSet$dow(String dow);

    int realmGet$duration();

    void realmSet$duration(int duration);

    /**
     * start_date and end_date are longs, held apart from the int hour, minute and duration fields.
     */
    long realmGet$start_date();

    void realmSet$start_date(long start_date);

    long realmGet$end_date();

    void realmSet$end_date(long end_date);

    int realmGet$minute();

    void realmSet$minute(int minute);

    int realmGet$hour();

    void realmSet$hour(int hour);

    String realmGet$month();

    void realmSet$month(String month);

    String realmGet$year();

    void realmSet$year(String year);

    int realmGet$runcount();

    void realmSet$runcount(int runcount);

    int realmGet$override_id();

    void realmSet$override_id(int override_id);

    int realmGet$function_id();

    void realmSet$function_id(int function_id);

    String realmGet$message();

    void realmSet$message(String message);

    String realmGet$message_value();

    void realmSet$message_value(String message_value);

    int realmGet$client_id();

    void realmSet$client_id(int client_id);

    /**
     * coming is a boolean, whereas active is an int, so the two are read and compared differently.
     */
    boolean realmGet$coming();

    void realmSet$coming(boolean coming);

    int realmGet$active();

    void realmSet$active(int active);

    /**
     * On a managed object, this list is backed by stored data. Adding or removing items changes
     * the persisted list and must happen inside a write transaction.
     */
    RealmList<TaskItems> realmGet$taskList();

    void realmSet$taskList(RealmList<TaskItems> taskList);

    int realmGet$schedule_type();

    void realmSet$schedule_type(int schedule_type);

    String realmGet$installation_name();

    void realmSet$installation_name(String installation_name);

    int realmGet$overLappedState();

    void realmSet$overLappedState(int overLappedState);

    /**
     * A single link to a UserDetail. Setting null leaves the entry with no linked detail.
     */
    UserDetail realmGet$user_details();

    void realmSet$user_details(UserDetail user_details);

    int realmGet$user_id();

    void realmSet$user_id(int user_id);
}
