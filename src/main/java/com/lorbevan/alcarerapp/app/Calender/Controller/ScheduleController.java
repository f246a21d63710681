/*
 * Fetches, creates and rewrites care schedules through the portal's /api/schedule endpoints, and
 * reshapes local schedule records before they are sent. Every request except sendAbsentRemark
 * carries a Basic Authorization header built from the stored login ID and session token, and each
 * one reports back through an IActionCallback. The editing path reads an installation's stored
 * schedules through CarerSchedule and finds those whose days and times overlap a new or edited
 * schedule. It then trims, splits or deletes them into add, update and delete lists keyed 1, 2 and
 * 3, and posts the bundle as a ScheduleBO through updateSchedule and UpdateSchedule. Days of week
 * appear in three forms: comma-separated indices such as "0,2", a seven-slot boolean array, and a
 * bit mask where index i is bit i. A separate path, prepareContiguousSchedule, merges back-to-back
 * away or sleep records that share the same days.
 */
package com.lorbevan.alcarerapp.app.Calender.Controller;

import android.content.Context;
import android.util.Base64;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.lorbevan.alcarerapp.R;
import com.lorbevan.alcarerapp.app.Calender.Model.CarerSchedule;
import com.lorbevan.alcarerapp.app.Calender.Model.ScheduleBO;
import com.lorbevan.alcarerapp.app.Calender.Model.ScheduleDTO;
import com.lorbevan.alcarerapp.app.Calender.Model.ScheduleInfo;
import com.lorbevan.alcarerapp.app.Core.Business.ModeID;
import com.lorbevan.alcarerapp.app.Core.Business.OverLappedState;
import com.lorbevan.alcarerapp.app.Core.Controller.BaseController;
import com.lorbevan.alcarerapp.app.Core.Helper.ALApplicationContext;
import com.lorbevan.alcarerapp.app.Core.Helper.Constants;
import com.lorbevan.alcarerapp.app.Core.Helper.ISessionErrorNotificationCallback;
import com.lorbevan.alcarerapp.app.Core.Helper.StringUtility;
import com.lorbevan.alcarerapp.app.Core.ViewModel.ServiceResponse;
import com.lorbevan.alcarerapp.app.Installation.Model.InstallationManager;
import com.lorbevan.alcarerapp.app.Installation.ViewModel.Installation;
import com.lorbevan.alcarerapp.sdk.common.Helpers.IActionCallback;
import com.lorbevan.alcarerapp.sdk.common.Helpers.TokenHelper;
import com.lorbevan.alcarerapp.sdk.common.Logger.ALLogger;
import com.lorbevan.alcarerapp.sdk.common.RestAPI.HttpConstants;
import com.lorbevan.alcarerapp.sdk.common.RestAPI.HttpRequestType;
import com.lorbevan.alcarerapp.sdk.common.RestAPI.IHttpCallback;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class ScheduleController extends BaseController {

    /**
     * Lazily created instance handed out by getInstance; the constructors stay public, so other
     * instances can still be created directly.
     */
    private static ScheduleController mScheduleController;
    /**
     * Path appended to the portal base URL by every schedule request except sendAbsentRemark.
     */
    String schedule = "/api/schedule";
    /**
     * Endpoint path used only by sendAbsentRemark.
     */
    String absetRemark = "/api/carerattendance/carerappointmentremark";
    public static final String TAG = ScheduleController.class.getSimpleName();
    /**
     * Scratch state overwritten by each convertScheduleIntoUTC call; no other method reads
     * calender or timeInMills.
     */
    private Calendar calender;
    private long timeInMills;
    /**
     * Mode written into the message JSON of filler schedules built in identifyFillerScheduleSlots;
     * editExistingSchedule sets it first, and the last value persists between calls.
     */
    private ModeID fillerModeId = ModeID.Day;


    public ScheduleController(Context mContext, ISessionErrorNotificationCallback notificationCallback) {
        super(mContext, notificationCallback);

    }


    public ScheduleController(Context mContext) {
        super(mContext);
    }


    /**
     * The first call fixes the context and notification callback; later calls return that same
     * instance and ignore their arguments. Being synchronized, concurrent first calls still create
     * only one instance.
     */
    public static synchronized ScheduleController getInstance(Context mContext, ISessionErrorNotificationCallback notificationCallback) {
        if (mScheduleController == null) {
            mScheduleController = new ScheduleController(mContext, notificationCallback);
        }
        return mScheduleController;
    }


    /**
     * Carers and carer managers query by carerId with requestmode=carer, and every other role
     * queries by installationId with requestmode=installation. Both use type=1, and date is
     * appended only when it is non-null. role must not be null, because equals is called on it
     * before the try block.
     */
    public void GetSchedule(String carerId, int installationId, String date, final IActionCallback callback) {
        String userName = new TokenHelper().retrieveLoginID();
        String password = new TokenHelper().retrieveSessionToken();
        String role = new TokenHelper().retrieveLoginRole();

        HashMap<String, String> headers = new HashMap<>();

        // The credential is loginID:sessionToken. It is base64-encoded in the platform default
        // charset with NO_WRAP so that no line break ends up inside the header value.
        String credential = userName + ":" + password;

        String url = null;

        if (role.equals("carer") || role.equals("carermanager")) {
            url = mContext.getString(R.string.baseurl_portal) + schedule + "/" + carerId + "?requestmode=carer&type=1" + (date != null ? "&date=" + date : "");
        } else {
            url = mContext.getString(R.string.baseurl_portal) + schedule + "/" + installationId + "?requestmode=installation&type=1" + (date != null ? "&date=" + date : "");
        }
        headers.put("Authorization", "Basic " + Base64.encodeToString(credential.getBytes(Charset.defaultCharset()), Base64.NO_WRAP));
        // Exceptions thrown while sending are only logged, so in that case the callback receives
        // neither onSuccess nor onFailure.
        try {
            ALApplicationContext.dataProvider.sendHttpRequest(url, null, ScheduleDTO.class, HttpRequestType.GET,
                    new IHttpCallback<ScheduleDTO>() {
                        @Override
                        public void onResponse(ScheduleDTO scheduleHttpResponse) {
                            callback.onSuccess(scheduleHttpResponse);
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // getErrorMessage, inherited from BaseController, turns the Volley
                            // error into the text passed to onFailure.
                            callback.onFailure(getErrorMessage(error));
                        }
                    }, TAG, false, headers);
        } catch (Exception ex) {
            ALLogger.info(TAG, "geSchedule: " + ex.toString());
        }

    }

    /**
     * Posts the whole ScheduleBO as JSON to /api/schedule/modify and parses the reply as
     * ScheduleBO. The parameter named schedule shadows the path field, which is why the URL is
     * built from this.schedule. Within this class it is reached through updateSchedule.
     */
    public void UpdateSchedule(ScheduleBO schedule, final IActionCallback callback) {
        HashMap<String, String> headers = new HashMap<>();
        String cred = new TokenHelper().retrieveLoginID() + ":" + new TokenHelper().retrieveSessionToken();
        String token = Base64.encodeToString(cred.getBytes(Charset.defaultCharset()), Base64.NO_WRAP);

        headers.put("Authorization", "Basic " + token);
        // The JSON content type is needed here because the body is the Gson serialization of the
        // ScheduleBO.
        headers.put("Content-Type", HttpConstants.KEY_JSON_CONTENT_TYPE);
        Gson gson = new Gson();
        String requestObject = gson.toJson(schedule);
        try {
            ALApplicationContext.dataProvider.sendHttpRequest(mContext.getString(R.string.baseurl_portal) + this.schedule + "/modify",
                    ScheduleBO.class, HttpRequestType.POST,
                    new IHttpCallback<ScheduleBO>() {
                        @Override
                        public void onResponse(ScheduleBO scheduleHttpResponse) {
                            callback.onSuccess(scheduleHttpResponse);
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            callback.onFailure(getErrorMessage(error));
                        }
                    }, TAG, true, headers, requestObject);
        } catch (Exception ex) {
            ALLogger.error(TAG, "updateSchedule: " + ex.toString());
        }

    }


    /**
     * Creates one schedule by POSTing its JSON to /api/schedule/{installationId} and parsing the
     * reply as ScheduleDTO. Send failures are logged under the tag text "updateSchedule".
     */
    public void AddSchedule(ScheduleInfo schedule, final int installationId, final IActionCallback callback) {
        String userName = new TokenHelper().retrieveLoginID();
        String password = new TokenHelper().retrieveSessionToken();
        HashMap<String, String> headers = new HashMap<>();
        String credential = userName + ":" + password;

        headers.put("Authorization", "Basic " + Base64.encodeToString(credential.getBytes(Charset.defaultCharset()), Base64.NO_WRAP));
        headers.put("Content-Type", HttpConstants.KEY_JSON_CONTENT_TYPE);

        Gson gson = new Gson();
        String requestObject = gson.toJson(schedule);


        try {
            ALApplicationContext.dataProvider.sendHttpRequest(mContext.getString(R.string.baseurl_portal) + this.schedule + "/" + installationId,
                    ScheduleDTO.class, HttpRequestType.POST,
                    new IHttpCallback<ScheduleDTO>() {
                        @Override
                        public void onResponse(ScheduleDTO scheduleHttpResponse) {
                            callback.onSuccess(scheduleHttpResponse);
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            callback.onFailure(getErrorMessage(error));
                        }
                    }, TAG, true, headers, requestObject);
        } catch (Exception ex) {
            ALLogger.error(TAG, "updateSchedule: " + ex.toString());
        }

    }

    /**
     * Same GET pattern as GetSchedule, but always by installation and with type=2;
     * GetSleepSchedule and GetAwaySchedule differ from it only in using type=3 and type=4.
     */
    public void GetHeatSchedule(int installationId, final IActionCallback callback) {
        String userName = new TokenHelper().retrieveLoginID();
        String password = new TokenHelper().retrieveSessionToken();

        HashMap<String, String> headers = new HashMap<>();

        String credential = userName + ":" + password;

        headers.put("Authorization", "Basic " + Base64.encodeToString(credential.getBytes(Charset.defaultCharset()), Base64.NO_WRAP));

        try {
            ALApplicationContext.dataProvider.sendHttpRequest(mContext.getString(R.string.baseurl_portal) + this.schedule + "/" + installationId + "?type=2",
                    null, ScheduleDTO.class, HttpRequestType.GET,
                    new IHttpCallback<ScheduleDTO>() {
                        @Override
                        public void onResponse(ScheduleDTO scheduleHttpResponse) {
                            callback.onSuccess(scheduleHttpResponse);
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            callback.onFailure(getErrorMessage(error));
                        }
                    }, TAG, false, headers);
        } catch (Exception ex) {
            ALLogger.info(TAG, "getHeatSchedule: " + ex.toString());
        }

    }

    /**
     * Identical to GetHeatSchedule except that the query asks for type=3; failures are still
     * logged as "getHeatSchedule".
     */
    public void GetSleepSchedule(int installationId, final IActionCallback callback) {
        String userName = new TokenHelper().retrieveLoginID();
        String password = new TokenHelper().retrieveSessionToken();

        HashMap<String, String> headers = new HashMap<>();

        String credential = userName + ":" + password;

        headers.put("Authorization", "Basic " + Base64.encodeToString(credential.getBytes(Charset.defaultCharset()), Base64.NO_WRAP));

        try {
            ALApplicationContext.dataProvider.sendHttpRequest(mContext.getString(R.string.baseurl_portal) + this.schedule + "/" + installationId + "?type=3",
                    null, ScheduleDTO.class, HttpRequestType.GET,
                    new IHttpCallback<ScheduleDTO>() {
                        @Override
                        public void onResponse(ScheduleDTO scheduleHttpResponse) {
                            callback.onSuccess(scheduleHttpResponse);
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            callback.onFailure(getErrorMessage(error));
                        }
                    }, TAG, false, headers);
        } catch (Exception ex) {
            ALLogger.info(TAG, "getHeatSchedule: " + ex.toString());
        }

    }

    /**
     * Mutates and returns the same ScheduleInfo. start_date is set to the day boundary of the
     * current instant, in seconds, and hour and minute are moved from device-local time to UTC by
     * subtracting the device's raw offset. Daylight saving is not applied, because only
     * getRawOffset is used.
     */
    public ScheduleInfo convertScheduleIntoUTC(ScheduleInfo schedule) {
        TimeZone timeZoneDefault = TimeZone.getDefault();
        calender = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        timeInMills = calender.getTimeInMillis();
        // The current UTC time passes through StringUtility.adjustTimeForGatewayTimeZone before
        // truncation, so the chosen day comes from that adjusted value.
        timeInMills = StringUtility.adjustTimeForGatewayTimeZone(timeInMills, true);
        // Subtracting the remainder of MILLIS_IN_A_DAY rounds down to a whole-day multiple of
        // epoch millis, so start_date always lands on a day boundary.
        timeInMills = timeInMills - (timeInMills % Constants.MILLIS_IN_A_DAY); // start of the day
        calender.setTimeInMillis(timeInMills);
        schedule.realmSet$start_date(calender.getTimeInMillis() / 1000L);
        // The offset term turns the raw offset in milliseconds into minutes. HOURS.convert, fed
        // the millis as if they were minutes, divides by 60, and the /1000 finishes the job. For
        // +05:30 that is 19,800,000 / 60 / 1000 = 330 minutes.
        long time = (schedule.realmGet$hour() * 60L) + schedule.realmGet$minute()
                - (TimeUnit.HOURS.convert(timeZoneDefault.getRawOffset(), TimeUnit.MINUTES) / 1000L);
        // Integer division truncates toward zero, so a negative total gives a negative hour here.
        // Example at +05:30, local 03:10: time = 190 - 330 = -140, and hour = -2 becomes 22 below.
        schedule.realmSet$hour((int) (time / 60));
        if (schedule.realmGet$hour() >= 24) {
            schedule.realmSet$hour(schedule.realmGet$hour() - 24);
        } else if (schedule.realmGet$hour() < 0) {
            schedule.realmSet$hour(schedule.realmGet$hour() + 24);
        }
        // Continuing the example, the minute is -140 % 60 = -20, which becomes 40. The hour is
        // then borrowed down to (22 + 23) % 24 = 21, giving 21:40 UTC.
        schedule.realmSet$minute((int) (time % 60));
        if (schedule.realmGet$minute() < 0) {
            schedule.realmSet$minute(schedule.realmGet$minute() + 60);
            schedule.realmSet$hour((schedule.realmGet$hour() + 23) % 24);
        }
        return schedule;
    }

    /**
     * Inverse of convertScheduleIntoUTC for hour and minute only: it adds the raw offset in
     * minutes, and start_date is left untouched. Example at +05:30, UTC 22:50: time = 1370 + 330 =
     * 1700, which gives hour 28, wrapped to 4, and minute 20, so the result is 04:20.
     */
    public ScheduleInfo convertScheduleIntoIST(ScheduleInfo schedule) {
        TimeZone timeZoneDefault = TimeZone.getDefault();

        long time = (schedule.realmGet$hour() * 60) + schedule.realmGet$minute()
                + ((TimeUnit.HOURS.convert(timeZoneDefault.getRawOffset(), TimeUnit.MINUTES) / 1000));
        schedule.realmSet$hour((int) (time / 60));
        if (schedule.realmGet$hour() >= 24) {
            schedule.realmSet$hour(schedule.realmGet$hour() - 24);
        } else if (schedule.realmGet$hour() < 0) {
            schedule.realmSet$hour(schedule.realmGet$hour() + 24);
        }
        schedule.realmSet$minute((int) (time % 60));
        // A negative minute can only arise with a negative offset. For example, at -05:00 with UTC
        // 00:30, time = -270, so hour -4 becomes 20, the minute -30 becomes 30, and the borrow
        // gives 19:30.
        if (schedule.realmGet$minute() < 0) {
            schedule.realmSet$minute(schedule.realmGet$minute() + 60);
            schedule.realmSet$hour((schedule.realmGet$hour() + 23) % 24);
        }

        return schedule;
    }

    /**
     * Builds a mask where array index i becomes bit i. The string is built index-first and then
     * reversed so that index 0 is the least significant digit. For example, {true, false, true,
     * false, false, false, false} gives "1010000", reversed to "0000101", which is 5.
     */
    public int getScheduleOccurrenceValue(boolean[] daysOfWeekOccurrence) {
        StringBuilder occurrenceString = new StringBuilder();
        for (boolean occurrence : daysOfWeekOccurrence) {
            if (occurrence)
                occurrenceString.append("1");
            else
                occurrenceString.append("0");
        }

        // An empty array yields an empty string, which Integer.parseInt rejects with
        // NumberFormatException.
        return Integer.parseInt(occurrenceString.reverse().toString(), 2);
    }

    /**
     * Parses comma-separated day indices into a mask. Only the exact tokens "0" to "6" count, so
     * "0,2" gives 5 while " 2" with a space or "7" are ignored. dow must not be null.
     */
    public int getScheduleOccurenceForValidation(String dow) {
        List<String> oDays = Arrays.asList(dow.split(","));
        boolean daysExist[] = {false, false, false, false, false, false, false};
        for (int i = 0; i < daysExist.length; i++)
            daysExist[i] = oDays.contains(Integer.toString(i));

        return getScheduleOccurrenceValue(daysExist);
    }

    /**
     * Turns a mask back into comma-separated indices: 5 gives "101", reversed to "101", and then
     * "0,2". A mask of 0 gives "". The mask must stay within 0 to 127, since any higher bit, or a
     * negative value, indexes past the seven-slot array.
     */
    public String getScheduleOccurenceForValidationFromIntToString(int dow) {
        String binary = new StringBuilder(Integer.toBinaryString(dow)).reverse().toString();
        boolean daysExist[] = {false, false, false, false, false, false, false};
        for (int i = 0; i < binary.length(); i++) {
            daysExist[i] = binary.charAt(i) == '1';
        }
        return getScheduleOccurrenceValueInString(daysExist);
    }

    /**
     * Same mask decoding as getScheduleOccurenceForValidationFromIntToString, returning the
     * boolean array instead of a string, with the same 0 to 127 range.
     */
    public boolean[] getScheduleOccurrenceValueInBoolean(int dow) {
        String binary = new StringBuilder(Integer.toBinaryString(dow)).reverse().toString();
        boolean daysExist[] = {false, false, false, false, false, false, false};
        for (int i = 0; i < binary.length(); i++) {
            daysExist[i] = binary.charAt(i) == '1';
        }
        return daysExist;
    }

    /**
     * Despite its name, this overload returns the boolean array for a comma-separated index
     * string, using the same exact-token matching as getScheduleOccurenceForValidation.
     */
    public boolean[] getScheduleOccurrenceValueInString(String dow) {
        List<String> oDays = Arrays.asList(dow.split(","));
        boolean daysExist[] = {false, false, false, false, false, false, false};
        for (int i = 0; i < daysExist.length; i++)
            daysExist[i] = oDays.contains(Integer.toString(i));

        return daysExist;
    }

    /**
     * Joins the indices of true slots with commas; all false gives an empty string.
     */
    public String getScheduleOccurrenceValueInString(boolean[] daysOfWeekOccurrence) {
        StringBuilder occurrenceString = new StringBuilder();
        int dayIndex = 0;
        for (boolean occurrence : daysOfWeekOccurrence) {
            if (occurrence) {
                occurrenceString.append(dayIndex);
                dayIndex++;
                occurrenceString.append(",");
            } else
                dayIndex++;
        }
        // Any true slot appends at least two characters, such as "0,", so this check strips the
        // trailing comma exactly when something was appended.
        if (occurrenceString.length() > 1) {
            return occurrenceString.toString().substring(0, occurrenceString.length() - 1);
        }
        return occurrenceString.toString();
    }


    /**
     * Classifies schedule against fillerSchedule by start and end minutes. START_TIME_LESS means
     * schedule starts inside filler and runs past its end, and END_TIME_EXCEED means it starts
     * before filler and ends inside it. FULL_OVERLAPPED means it lies within filler, and
     * LIES_BETWEEN means it encloses filler. Example: schedule 600 to 720 against filler 660 to
     * 780 fails the first test and matches END_TIME_EXCEED. Touching ranges, where one's end
     * equals the other's start, fall through to NO_OVERLAPPED.
     */
    public OverLappedState findOverLappedState(ScheduleInfo schedule, ScheduleInfo fillerSchedule) {
        if (schedule.getStartTimeWithRollOver() >= fillerSchedule.getStartTimeWithRollOver() &&
                schedule.getEndTimeWithRollOver() > fillerSchedule.getEndTimeWithRollOver()
                && schedule.getStartTimeWithRollOver() < fillerSchedule.getEndTimeWithRollOver()) {
            return OverLappedState.START_TIME_LESS;
        } else if (schedule.getEndTimeWithRollOver() <= fillerSchedule.getEndTimeWithRollOver() &&
                schedule.getStartTimeWithRollOver() < fillerSchedule.getStartTimeWithRollOver()
                && schedule.getEndTimeWithRollOver() > fillerSchedule.getStartTimeWithRollOver()) {
            return OverLappedState.END_TIME_EXCEED;
        } else if (schedule.getStartTimeWithRollOver() >= fillerSchedule.getStartTimeWithRollOver() &&
                schedule.getEndTimeWithRollOver() <= fillerSchedule.getEndTimeWithRollOver()) {
            return OverLappedState.FULL_OVERLAPPED;
        } else if (schedule.getStartTimeWithRollOver() < fillerSchedule.getStartTimeWithRollOver() &&
                schedule.getEndTimeWithRollOver() > fillerSchedule.getEndTimeWithRollOver()) {
            return OverLappedState.LIES_BETWEEN;
        } else {
            return OverLappedState.NO_OVERLAPPED;
        }
    }

    /**
     * Rewrites the installation's stored schedules around an edited contigousSchedule and places
     * fillerSchedule into the time the edit vacated. Overlaps are resolved first, then the filler
     * is cut around the contiguous schedule, and one combined modify request is sent.
     * setFillerModeId must come first, because identifyFillerScheduleSlots reads the field.
     */
    public void editExistingSchedule(ScheduleInfo fillerSchedule, ScheduleInfo contigousSchedule, ModeID modeId, final IActionCallback iActionCallback) {

        CarerSchedule carerSchedule = new CarerSchedule();
        setFillerModeId(modeId);
        // GetHeatScheduleList must return an ArrayList, or null, for this cast to succeed;
        // getOverLappedList treats null as an empty list.
        ArrayList<ScheduleInfo> scheduleList = (ArrayList<ScheduleInfo>) carerSchedule.GetHeatScheduleList(contigousSchedule.realmGet$installation_id());

        ArrayList<ScheduleInfo> overLappedList = getOverLappedList(scheduleList, contigousSchedule);
        HashMap<Integer, ArrayList<ScheduleInfo>> dbScheduleList = prepareScheduleList(overLappedList, contigousSchedule);

        dbScheduleList = identifyFillerScheduleSlots(dbScheduleList, fillerSchedule, contigousSchedule);
        ArrayList<ScheduleInfo> addSchedule = dbScheduleList.get(1);
        ArrayList<ScheduleInfo> updateSchedule = dbScheduleList.get(2);
        ArrayList<ScheduleInfo> deleteSchedule = dbScheduleList.get(3);

        // contigousSchedule goes into the update list rather than the add list, because on this
        // path it is an existing record being changed.
        updateSchedule.add(contigousSchedule);

        updateSchedule(addSchedule, updateSchedule, deleteSchedule, iActionCallback);

    }

    /**
     * Adds filler pieces to the add list (key 1) and returns the same map. Days of the filler that
     * the contiguous schedule does not use get an unchanged copy. On the shared days, the filler
     * is trimmed or split so that it does not overlap the contiguous schedule.
     */
    private HashMap<Integer, ArrayList<ScheduleInfo>> identifyFillerScheduleSlots(HashMap<Integer, ArrayList<ScheduleInfo>> dbList,
                                                                                  ScheduleInfo fillerSchedule, ScheduleInfo contigousSchedule) {
        // fillerDow holds only the days that the filler and the contiguous schedule share, as an
        // index string. For example, filler "0,2,4" and contiguous "2" give "2".
        String fillerDow = getScheduleOccurenceForValidationFromIntToString(getScheduleOccurenceForValidation(fillerSchedule.realmGet$dow())
                & getScheduleOccurenceForValidation(contigousSchedule.realmGet$dow()));

        // XOR with the shared days leaves the filler's other days. Continuing the example, 21 ^ 4
        // = 17, which is "0,4", and those days keep the filler's original times.
        int fillerInXor = getScheduleOccurenceForValidation(fillerSchedule.realmGet$dow()) ^ getScheduleOccurenceForValidation(fillerDow);
        if (fillerInXor != 0) {
            try {
                ScheduleInfo newFillerSchedule = (ScheduleInfo) fillerSchedule.clone();
                newFillerSchedule.realmSet$id(0);
                // id 0 marks the piece as a new record, and the message carries the filler mode
                // with userId -1 in the form {"value":<mode>,"userId":-1}.
                newFillerSchedule.realmSet$message("{\"value\":" + fillerModeId.getValue() + ",\"userId\":-1}");
                newFillerSchedule.realmSet$dow(getScheduleOccurenceForValidationFromIntToString(fillerInXor));
                dbList.get(1).add(newFillerSchedule);
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        }

        // With no shared days there is nothing to cut, so only the copy for the non-shared days,
        // if any, is added.
        if (fillerDow.isEmpty())
            return dbList;
        // The filler is passed as the first argument here, so the states describe the filler
        // relative to the contiguous schedule. Value 3 has no case, so a filler lying entirely
        // inside the contiguous schedule adds nothing for the shared days.
        switch (findOverLappedState(fillerSchedule, contigousSchedule).getValue()) {
            case 0:
                fillerSchedule.realmSet$id(0);
                fillerSchedule.realmSet$dow(fillerDow);
                fillerSchedule.realmSet$message("{\"value\":" + fillerModeId.getValue() + ",\"userId\":-1}");
                dbList.get(1).add(fillerSchedule);
                break;
            case 1: // Start Time exceeds
                // The overlap length is how far the filler's start must move. For example, filler
                // 660 to 780 against contiguous 600 to 720 gives 60, so setTime moves the filler
                // to 12:00 and cuts its duration to 60.
                long endTime = contigousSchedule.getEndTimeWithRollOver() - fillerSchedule.getStartTimeWithRollOver();
                fillerSchedule.realmSet$id(0);
                setTime(fillerSchedule, endTime);
                fillerSchedule.realmSet$dow(fillerDow);
                fillerSchedule.realmSet$message("{\"value\":" + fillerModeId.getValue() + ",\"userId\":-1}");
                dbList.get(1).add(fillerSchedule);
                break;
            case 2: // END_TIME_EXCEED
                // The overlap at the filler's tail is removed from its duration. The days are
                // recomputed as the same intersection that fillerDow already holds.
                long duration = fillerSchedule.getEndTimeWithRollOver() - contigousSchedule.getStartTimeWithRollOver();
                fillerSchedule.realmSet$id(0);
                fillerSchedule.realmSet$message("{\"value\":" + fillerModeId.getValue() + ",\"userId\":-1}");
                fillerSchedule.realmSet$duration(fillerSchedule.realmGet$duration() - (int) duration);
                fillerSchedule.realmSet$dow(getScheduleOccurenceForValidationFromIntToString(getScheduleOccurenceForValidation(fillerSchedule.realmGet$dow())
                        & getScheduleOccurenceForValidation(contigousSchedule.realmGet$dow())));
                dbList.get(1).add(fillerSchedule);
                break;
            case 4: // LIES_BETWEEN
                ScheduleInfo remaingSchedule = null;
                try {
                    // The clone is taken before the filler is shortened, so the second piece still
                    // sees the filler's original start and duration.
                    remaingSchedule = (ScheduleInfo) fillerSchedule.clone();
                    fillerSchedule.realmSet$dow(fillerDow);
                    fillerSchedule.realmSet$id(0);
                    fillerSchedule.realmSet$message("{\"value\":" + fillerModeId.getValue() + ",\"userId\":-1}");
                    // The first piece runs from the filler's start up to the contiguous schedule's
                    // start.
                    fillerSchedule.realmSet$duration((int) (contigousSchedule.getStartTimeWithRollOver() - fillerSchedule.getStartTimeWithRollOver()));
                    dbList.get(1).add(fillerSchedule);

                    remaingSchedule.realmSet$id(0);
                    remaingSchedule.realmSet$dow(fillerDow);
                    remaingSchedule.realmSet$message("{\"value\":" + fillerModeId.getValue() + ",\"userId\":-1}");
                    // The tail's duration is computed while the clone still holds the original
                    // start, and only then is its start moved to the contiguous schedule's end.
                    // For example, filler 480 to 720 around contiguous 540 to 600 gives a tail at
                    // 10:00 lasting 120.
                    remaingSchedule.realmSet$duration((int) (remaingSchedule.getEndTimeWithRollOver() - contigousSchedule.getEndTimeWithRollOver()));
                    remaingSchedule.realmSet$hour((int) contigousSchedule.getEndTimeWithRollOver() / 60);
                    remaingSchedule.realmSet$minute((int) contigousSchedule.getEndTimeWithRollOver() % 60);
                    dbList.get(1).add(remaingSchedule);
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                }

                break;
        }
        return dbList;
    }


    /**
     * Like editExistingSchedule, but for a brand-new schedule: contigousSchedule is added rather
     * than updated, no filler is placed, and fillerModeId is left unchanged.
     */
    public void createNewScheduleList(ScheduleInfo contigousSchedule, final IActionCallback iActionCallback) {
        CarerSchedule carerSchedule = new CarerSchedule();

        ArrayList<ScheduleInfo> scheduleList = (ArrayList<ScheduleInfo>) carerSchedule.GetHeatScheduleList(contigousSchedule.realmGet$installation_id());
        ArrayList<ScheduleInfo> overLappedList = getOverLappedList(scheduleList, contigousSchedule);

        HashMap<Integer, ArrayList<ScheduleInfo>> dbScheduleList = prepareScheduleList(overLappedList, contigousSchedule);

        ArrayList<ScheduleInfo> addSchedule = dbScheduleList.get(1);
        ArrayList<ScheduleInfo> updateSchedule = dbScheduleList.get(2);
        ArrayList<ScheduleInfo> deleteSchedule = dbScheduleList.get(3);

        addSchedule.add(contigousSchedule);

        updateSchedule(addSchedule, updateSchedule, deleteSchedule, iActionCallback);

    }


    /**
     * Collects schedules that share at least one day with contigousSchedule and whose times
     * overlap it, skipping the record with the same id. Each match is stored as a clone() tagged
     * with its overlap state, and prepareScheduleList later edits that clone.
     */
    public ArrayList<ScheduleInfo> getOverLappedList(ArrayList<ScheduleInfo> completeSchedule, ScheduleInfo contigousSchedule) {

        ArrayList<ScheduleInfo> overLappedList = new ArrayList<>();

        if (completeSchedule != null) {
            for (ScheduleInfo scheduleInfo : completeSchedule) {


                // skip the schedule itself and schedules whose occurrence does not match
                if (scheduleInfo.realmGet$id() == contigousSchedule.realmGet$id()
                        || (getScheduleOccurenceForValidation(scheduleInfo.realmGet$dow())
                        & getScheduleOccurenceForValidation(contigousSchedule.realmGet$dow())) == 0) {
                    continue;
                }

                // The existing schedule is the first argument, so each state describes the
                // existing record relative to the new one.
                OverLappedState state = findOverLappedState(scheduleInfo, contigousSchedule);
                if (state != OverLappedState.NO_OVERLAPPED) {
                    try {
                        ScheduleInfo duplicate = (ScheduleInfo) scheduleInfo.clone();
                        duplicate.setOverLappedState(state);
                        overLappedList.add(duplicate);
                    } catch (CloneNotSupportedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return overLappedList;
    }

    /**
     * Sorts each tagged overlap into the add list (new pieces with id 0), the update list (edited
     * existing records) or the delete list, and returns them under keys 1, 2 and 3. When the list
     * comes from getOverLappedList with the same contigousSchedule, every entry shares at least
     * one day with it.
     */
    public HashMap<Integer, ArrayList<ScheduleInfo>> prepareScheduleList(ArrayList<ScheduleInfo> overLappedList, ScheduleInfo contigousSchedule) {
        ArrayList<ScheduleInfo> addList = new ArrayList<>();
        ArrayList<ScheduleInfo> updateList = new ArrayList<>();
        // holds schedule ids to delete
        ArrayList deleteList = new ArrayList<>();


        for (ScheduleInfo scheduleInfo : overLappedList) {
            switch (scheduleInfo.getOverLappedState().getValue()) {
                // Here the existing record starts inside the new one and runs past its end.
                // endTime is the overlap, for example new 600 to 720 against existing 660 to 780
                // gives 60, and setTime then moves the existing start to 12:00 and cuts 60 from
                // its duration.
                case 1: // Start Time exceeds
                    long endTime = contigousSchedule.getEndTimeWithRollOver() - scheduleInfo.getStartTimeWithRollOver();
                    // If every day of the existing record is also a day of the new one, the record
                    // itself is trimmed. Otherwise it is split, so that the trimmed times apply
                    // only to the shared days.
                    if (isSameOccurrence(getScheduleOccurenceForValidation(scheduleInfo.realmGet$dow()),
                            getScheduleOccurenceForValidation(contigousSchedule.realmGet$dow()))) {
                        setTime(scheduleInfo, endTime);
                        updateList.add(scheduleInfo);
                    } else {
                        ScheduleInfo newSchedule = null;
                        try {
                            newSchedule = (ScheduleInfo) scheduleInfo.clone();
                        } catch (CloneNotSupportedException e) {
                            e.printStackTrace();
                        }
                        newSchedule.realmSet$id(0);
                        setTime(newSchedule, endTime);
                        // The clone keeps only the shared days, with its trimmed times, and goes
                        // in as a new record.
                        newSchedule.realmSet$dow(getScheduleOccurenceForValidationFromIntToString(getScheduleOccurenceForValidation(scheduleInfo.realmGet$dow())
                                & getScheduleOccurenceForValidation(contigousSchedule.realmGet$dow())));
                        if (getScheduleOccurenceForValidation(newSchedule.realmGet$dow()) != 0) {
                            addList.add(newSchedule);

                            // XOR with the clone's days removes the shared days from the original,
                            // which keeps its old times on the rest. For example, 21 ^ 4 = 17,
                            // which is "0,4".
                            scheduleInfo.realmSet$dow(getScheduleOccurenceForValidationFromIntToString(getScheduleOccurenceForValidation(scheduleInfo.realmGet$dow())
                                    ^ getScheduleOccurenceForValidation(newSchedule.realmGet$dow())));
                            updateList.add(scheduleInfo);
                        }
                    }
                    break;
                // Here the existing record starts before the new one and ends inside it. The
                // overlap comes off its duration: existing 600 to 720 against new 660 to 780 loses
                // 60, ending at 11:00.
                case 2: // END_TIME_EXCEED
                    long duration = scheduleInfo.getEndTimeWithRollOver() - contigousSchedule.getStartTimeWithRollOver();
                    if (isSameOccurrence(getScheduleOccurenceForValidation(scheduleInfo.realmGet$dow()),
                            getScheduleOccurenceForValidation(contigousSchedule.realmGet$dow()))) {
                        scheduleInfo.realmSet$duration(scheduleInfo.realmGet$duration() - (int) duration);
                        updateList.add(scheduleInfo);
                    } else {
                        ScheduleInfo newSchedule = null;
                        try {
                            newSchedule = (ScheduleInfo) scheduleInfo.clone();
                        } catch (CloneNotSupportedException e) {
                            e.printStackTrace();
                        }
                        newSchedule.realmSet$id(0);
                        newSchedule.realmSet$duration(newSchedule.realmGet$duration() - (int) duration);
                        newSchedule.realmSet$dow(getScheduleOccurenceForValidationFromIntToString(getScheduleOccurenceForValidation(scheduleInfo.realmGet$dow())
                                & getScheduleOccurenceForValidation(contigousSchedule.realmGet$dow())));
                        if (getScheduleOccurenceForValidation(newSchedule.realmGet$dow()) != 0) {
                            addList.add(newSchedule);

                            scheduleInfo.realmSet$dow(getScheduleOccurenceForValidationFromIntToString(getScheduleOccurenceForValidation(scheduleInfo.realmGet$dow())
                                    ^ getScheduleOccurenceForValidation(newSchedule.realmGet$dow())));
                            updateList.add(scheduleInfo);
                        }
                    }
                    break;
                case 3: // FULL_OVERLAPPED

                    // same occurrence then delete the schedule
                    if (isSameOccurrence(getScheduleOccurenceForValidation(scheduleInfo.realmGet$dow()),
                            getScheduleOccurenceForValidation(contigousSchedule.realmGet$dow()))) {
                        // The delete list holds record ids as Integer, not ScheduleInfo objects.
                        deleteList.add(scheduleInfo.realmGet$id());
                    } else {
                        // & binds tighter than ^, so this is (existing & new) ^ existing, that is,
                        // the existing days minus the shared ones. For example, existing "0,2,4"
                        // (21) with new "2" (4) gives 4 ^ 21 = 17, which is "0,4", and the times
                        // stay unchanged.
                        scheduleInfo.realmSet$dow(getScheduleOccurenceForValidationFromIntToString(getScheduleOccurenceForValidation(scheduleInfo.realmGet$dow())
                                & getScheduleOccurenceForValidation(contigousSchedule.realmGet$dow())
                                ^ getScheduleOccurenceForValidation(scheduleInfo.realmGet$dow())));
                        if (getScheduleOccurenceForValidation(scheduleInfo.realmGet$dow()) != 0) {
                            updateList.add(scheduleInfo);
                        }
                    }
                    break;
                // Here the existing record encloses the new one, so it is cut into a head before
                // the new start and a tail after the new end.
                case 4: // LIES_BETWEEN
                    if (isSameOccurrence(getScheduleOccurenceForValidation(scheduleInfo.realmGet$dow()),
                            getScheduleOccurenceForValidation(contigousSchedule.realmGet$dow()))) {
                        try {
                            // The tail is cloned before the head's duration is changed, so its
                            // duration is computed from the original start and duration. For
                            // example, existing 480 for 240 around new 540 to 600 gives a head
                            // lasting 60 and a tail at 10:00 lasting 120.
                            ScheduleInfo nextRemainingSchedule = (ScheduleInfo) scheduleInfo.clone();
                            scheduleInfo.realmSet$duration((int) (contigousSchedule.getStartTimeWithRollOver() - scheduleInfo.getStartTimeWithRollOver()));

                            // The duration is set before hour and minute are moved; reversing the
                            // order would measure from the new start.
                            nextRemainingSchedule.realmSet$duration((int) (nextRemainingSchedule.getEndTimeWithRollOver() - contigousSchedule.getEndTimeWithRollOver()));
                            nextRemainingSchedule.realmSet$id(0);
                            nextRemainingSchedule.realmSet$hour((int) contigousSchedule.getEndTimeWithRollOver() / 60);
                            nextRemainingSchedule.realmSet$minute((int) contigousSchedule.getEndTimeWithRollOver() % 60);
                            if (nextRemainingSchedule.realmGet$minute() == 60) {
                                nextRemainingSchedule.realmSet$hour(nextRemainingSchedule.realmGet$hour() + 1);
                                nextRemainingSchedule.realmSet$minute(0);
                            }

                            addList.add(nextRemainingSchedule);
                            updateList.add(scheduleInfo);
                        } catch (CloneNotSupportedException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // When the existing record has extra days, both cut pieces become new
                        // records on the shared days only, and the original keeps its full times
                        // on its remaining days.
                        try {
                            ScheduleInfo remainingSchedule = (ScheduleInfo) scheduleInfo.clone();
                            ScheduleInfo nextRemainingSchedule = (ScheduleInfo) scheduleInfo.clone();
                            remainingSchedule.realmSet$id(0);
                            remainingSchedule.realmSet$duration((int) (contigousSchedule.getStartTimeWithRollOver() - remainingSchedule.getStartTimeWithRollOver()));
                            remainingSchedule.realmSet$dow(getScheduleOccurenceForValidationFromIntToString(getScheduleOccurenceForValidation(scheduleInfo.realmGet$dow())
                                    & getScheduleOccurenceForValidation(contigousSchedule.realmGet$dow())));

                            nextRemainingSchedule.realmSet$id(0);
                            nextRemainingSchedule.realmSet$duration((int) (nextRemainingSchedule.getEndTimeWithRollOver() - contigousSchedule.getEndTimeWithRollOver()));
                            nextRemainingSchedule.realmSet$hour((int) contigousSchedule.getEndTimeWithRollOver() / 60);
                            nextRemainingSchedule.realmSet$minute((int) contigousSchedule.getEndTimeWithRollOver() % 60);
                            if (nextRemainingSchedule.realmGet$minute() == 60) {
                                nextRemainingSchedule.realmSet$hour(nextRemainingSchedule.realmGet$hour() + 1);
                                nextRemainingSchedule.realmSet$minute(0);
                            }

                            if (remainingSchedule.realmGet$dow() != null) {
                                nextRemainingSchedule.realmSet$dow(getScheduleOccurenceForValidationFromIntToString(getScheduleOccurenceForValidation(scheduleInfo.realmGet$dow())
                                        & getScheduleOccurenceForValidation(contigousSchedule.realmGet$dow())));
                                scheduleInfo.realmSet$dow(getScheduleOccurenceForValidationFromIntToString(getScheduleOccurenceForValidation(scheduleInfo.realmGet$dow())
                                        ^ getScheduleOccurenceForValidation(remainingSchedule.realmGet$dow())));
                                addList.add(remainingSchedule);
                                addList.add(nextRemainingSchedule);
                                updateList.add(scheduleInfo);
                            }
                        } catch (CloneNotSupportedException e) {
                            e.printStackTrace();
                        }
                    }

                    break;
            }
        }

        // Key 3 holds Integer ids even though the map's type names ScheduleInfo lists;
        // updateSchedule passes that list through as delete_schedule.
        HashMap<Integer, ArrayList<ScheduleInfo>> dbList = new HashMap<>();
        dbList.put(1, addList);
        dbList.put(2, updateList);
        dbList.put(3, deleteList);

        return dbList;
    }

    /**
     * Moves the start later by newEndTime minutes and shortens the duration by the same amount.
     * Example: 10:45 shifted by 30 gives minute 75, which carries to 11:15, and the duration drops
     * by 30.
     */
    private void setTime(ScheduleInfo scheduleInfo, long newEndTime) {
        scheduleInfo.realmSet$hour(scheduleInfo.realmGet$hour() + (int) (newEndTime / 60));
        scheduleInfo.realmSet$minute(scheduleInfo.realmGet$minute() + (int) (newEndTime % 60));
        if (scheduleInfo.realmGet$minute() >= 60) {
            scheduleInfo.realmSet$hour(scheduleInfo.realmGet$hour() + 1);
            scheduleInfo.realmSet$minute(scheduleInfo.realmGet$minute() % 60);
        }

        // A single ±24 correction keeps the hour in 0 to 23 for shifts smaller than a day.
        if (scheduleInfo.realmGet$hour() >= 24) {
            scheduleInfo.realmSet$hour(scheduleInfo.realmGet$hour() - 24);
        } else if (scheduleInfo.realmGet$hour() < 0) {
            scheduleInfo.realmSet$hour(scheduleInfo.realmGet$hour() + 24);
        }

        if (scheduleInfo.realmGet$minute() < 0) {
            scheduleInfo.realmSet$minute(scheduleInfo.realmGet$minute() + 60);
            scheduleInfo.realmSet$hour((scheduleInfo.realmGet$hour() + 23) % 24);
        }
        scheduleInfo.realmSet$duration(scheduleInfo.realmGet$duration() - (int) newEndTime);
    }

    /**
     * Wraps the three lists into a ScheduleBO for the resolved installation and sends it through
     * UpdateSchedule.
     */
    public void updateSchedule(final ArrayList<ScheduleInfo> addschedule, final ArrayList<ScheduleInfo> updateSchedule, final ArrayList deleteSchedule, final IActionCallback iActionCallback) {
        int installationId = 0;
        // The installation id comes from the application context when it is positive, and
        // otherwise from the first locally stored installation. With neither available it stays 0.
        if (ALApplicationContext.getInstance().getInstallationId() > 0) {
            installationId = ALApplicationContext.getInstance().getInstallationId();
        } else {
            InstallationManager installationManager = new InstallationManager();
            List<Installation> installationList = installationManager.GetInstallationList();
            if (installationList != null && !installationList.isEmpty()) {
                Installation installation = installationList.get(0);
                installationId = installation.realmGet$id();
            }
        }
        ScheduleBO scheduleBO = new ScheduleBO();
        InstallationManager installationManager = new InstallationManager();
        // client_id is filled only when the installation lookup finds a match, and its client id
        // string must parse as an int, or parseInt throws NumberFormatException.
        List<Installation> installationList = installationManager.GetInstallationList(new Integer[]{installationId});
        if (installationList != null && installationList.size() > 0)
            scheduleBO.client_id = Integer.parseInt(installationList.get(0).getClientId());
        scheduleBO.installation_id = installationId;
        scheduleBO.add_schedule = addschedule;
        scheduleBO.update_schedule = updateSchedule;
        scheduleBO.delete_schedule = deleteSchedule;

        UpdateSchedule(scheduleBO, iActionCallback);
    }


    /**
     * Does not delete anything. It sends a clone of the record as a single update whose message
     * carries the given modeId, with empty add and delete lists.
     */
    public void deleteBaselineEvent(ScheduleInfo dbSchedule, int modeId, IActionCallback iActionCallback) {
        try {
            ScheduleInfo newSchedule = (ScheduleInfo) dbSchedule.clone();
            newSchedule.realmSet$message("{\"value\":" + modeId + ",\"userId\":-1}");
            ArrayList<ScheduleInfo> updateSchedule = new ArrayList<>();
            updateSchedule.add(newSchedule);
            updateSchedule(new ArrayList<ScheduleInfo>(), updateSchedule, new ArrayList<Integer>(), iActionCallback);
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
    }

    public void setFillerModeId(ModeID fillerModeId) {
        this.fillerModeId = fillerModeId;
    }

    /**
     * Finds away and sleep records that share identical days and sit back to back, and plans
     * merges for them. The returned map uses the same keys: 1 for add (always empty here), 2 for
     * records to rewrite and 3 for ids to delete.
     */
    public HashMap<Integer, ArrayList> prepareContiguousSchedule(int currentInstallationId) {
        CarerSchedule carerSchedule = new CarerSchedule();
        // get heat list from db
        ArrayList<ScheduleInfo> scheduleList = (ArrayList<ScheduleInfo>) carerSchedule.GetHeatScheduleList(currentInstallationId);
        ArrayList<ScheduleInfo> awayList = new ArrayList<>();
        ArrayList<ScheduleInfo> sleepList = new ArrayList<>();

        if (scheduleList != null) {
            // classify into away and sleep list
            for (ScheduleInfo schedule : scheduleList) {
                // Message mode 2 goes to the away list and mode 3 to the sleep list; records with
                // any other mode are left out.
                if (schedule.getModeIdFromMessage(schedule.realmGet$message()) > 0) {
                    switch (schedule.getModeIdFromMessage(schedule.realmGet$message())) {
                        case 2:
                            awayList.add(schedule);
                            break;
                        case 3:
                            sleepList.add(schedule);
                            break;
                    }
                }
            }
        }

        // sorting based on weekly occurrence
        if (awayList.size() > 0) {
            // Sorting by day mask puts records with equal masks next to each other, which
            // getSameOccurrenceList depends on.
            sortBasedOnWeeklyOccurrence(awayList);
        }

        if (sleepList.size() > 0) {
            sortBasedOnWeeklyOccurrence(sleepList);
        }
        // group schedules with the same occurrence
        ArrayList<ArrayList<ScheduleInfo>> awayGroups = getSameOccurrenceList(awayList);
        ArrayList<ArrayList<ScheduleInfo>> sleepGroups = getSameOccurrenceList(sleepList);

        // Nothing on this path adds to addList, so key 1 stays empty.
        ArrayList<ScheduleInfo> rewriteScheduleList = new ArrayList<>();
        ArrayList<ScheduleInfo> addList = new ArrayList<>();
        ArrayList<Integer> deleteList = new ArrayList<>();

        HashMap<Integer, ArrayList> dbList = new HashMap<>();
        dbList.put(1, addList);
        dbList.put(2, rewriteScheduleList);
        dbList.put(3, deleteList);

        // The away groups and the sleep groups write into the same map, so its lists gather
        // results from both.
        dbList = findMergedSchedule(dbList, awayGroups);
        dbList = findMergedSchedule(dbList, sleepGroups);
        return dbList;
    }

    /**
     * Within each group of same-day records, sorted by start, it folds each record whose start
     * meets the current root's end into that root. The root's duration grows, and the folded
     * record's id goes to the delete list. Example, taking end as start plus duration: 08:00+60,
     * 09:00+60 and 11:00+30 merge the first two into 08:00+120, delete the second and rewrite the
     * first.
     */
    private HashMap<Integer, ArrayList> findMergedSchedule(HashMap<Integer, ArrayList> dbList, ArrayList<ArrayList<ScheduleInfo>> modeList) {

        for (ArrayList<ScheduleInfo> schedules : modeList) {
            Collections.sort(schedules, new Comparator<ScheduleInfo>() {

                @Override
                public int compare(ScheduleInfo schedule1, ScheduleInfo schedule2) {
                    // The long difference is narrowed to int, which holds for minute-of-day
                    // values.
                    return (int) (schedule1.getStartTimeWithRollOver()
                            - schedule2.getStartTimeWithRollOver());
                }

            });
            int mergeIndex = 0;
            boolean merged = false;

            for (int terminationIndex = 1; terminationIndex < schedules.size(); terminationIndex++) {
                // Contiguity is tested against the root, not the previous record, so the root's
                // grown duration lets a chain of adjacent records fold into it.
                if (isContiguous(mergeIndex, terminationIndex, schedules)) {
                    schedules.get(mergeIndex).realmSet$duration(schedules.get(mergeIndex).realmGet$duration() + schedules.get(terminationIndex).realmGet$duration());
                    dbList.get(3).add(schedules.get(terminationIndex).realmGet$id());
                    merged = true;
                } else {
                    // A gap after at least one merge closes the run, so the root is queued for
                    // rewrite, and the current record becomes the next root.
                    if ((terminationIndex - mergeIndex) > 1) {
                        dbList.get(2).add(schedules.get(mergeIndex));
                    }
                    mergeIndex = terminationIndex;
                    merged = false;
                }
                // A run that is still merging at the last record is closed here, because the loop
                // ends without reaching the gap branch.
                if (merged && terminationIndex == schedules.size() - 1) {
                    dbList.get(2).add(schedules.get(mergeIndex));
                }
            }
        }
        return dbList;
    }

    /**
     * Requires exact equality of end and start, so records separated by any gap, or overlapping,
     * are never merged.
     */
    private boolean isContiguous(int mergeIndex, int terminationIndex, ArrayList<ScheduleInfo> schedules) {
        return schedules.get(mergeIndex).getEndTimeWithRollOver() == schedules.get(terminationIndex).getStartTimeWithRollOver();
    }


    /**
     * Ascending by day mask; the order among records with equal masks is left as the list had it.
     */
    private void sortBasedOnWeeklyOccurrence(ArrayList<ScheduleInfo> modeList) {
        Collections.sort(modeList, new Comparator<ScheduleInfo>() {

            public int compare(ScheduleInfo lhs, ScheduleInfo rhs) {
                return getScheduleOccurenceForValidation(lhs.realmGet$dow()) - getScheduleOccurenceForValidation(rhs.realmGet$dow());
            }
        });
    }

    /**
     * Splits the mask-sorted list into runs of equal masks and keeps only runs of two or more,
     * since a lone record has nothing to merge with. Example: masks 5, 5, 12, 20, 20, 20 give
     * index runs 0 to 1 and 3 to 5, and the 12 is dropped.
     */
    private ArrayList<ArrayList<ScheduleInfo>> getSameOccurrenceList(ArrayList<ScheduleInfo> scheduleList) {

        ArrayList<ArrayList<ScheduleInfo>> resultSchedule = new ArrayList<>();

        int start = 0;
        int previousOccurrence = -1;
        for (int i = 0; i < scheduleList.size(); i++) {
            if (previousOccurrence != -1 && getScheduleOccurenceForValidation(scheduleList.get(i).realmGet$dow()) != previousOccurrence) {
                // start < i - 1 means the run just ended holds at least two records.
                if (start < i - 1) {
                    resultSchedule.add(getScheduleSubList(scheduleList, start, i - 1));
                }
                start = i;
            }
            previousOccurrence = getScheduleOccurenceForValidation(scheduleList.get(i).realmGet$dow());
        }

        // Emits the final run, which the loop never closes, under the same two-or-more rule; an
        // empty list yields no groups.
        if (scheduleList.size() != 0 && start < scheduleList.size() - 1) {
            resultSchedule.add(getScheduleSubList(scheduleList, start, scheduleList.size() - 1));
        }

        return resultSchedule;
    }

    /**
     * Both start and end are inclusive.
     */
    private ArrayList<ScheduleInfo> getScheduleSubList(ArrayList<ScheduleInfo> scheduleList, int start, int end) {
        ArrayList<ScheduleInfo> resultSchedule = new ArrayList<>();
        for (int i = start; i <= end; i++) {
            resultSchedule.add(scheduleList.get(i));
        }
        return resultSchedule;
    }


    /**
     * API call to get away scheduleInfo list
     *
     * @param installationId
     * @param iActionCallback
     */
    public void GetAwaySchedule(final int installationId, final IActionCallback iActionCallback) {
        // Uses the same authenticated GET as GetHeatSchedule with type=4; failures are logged as
        // "getHeatSchedule".
        String userName = new TokenHelper().retrieveLoginID();
        String password = new TokenHelper().retrieveSessionToken();
        HashMap<String, String> headers = new HashMap<>();
        String credential = userName + ":" + password;

        headers.put("Authorization", "Basic " + Base64.encodeToString(credential.getBytes(Charset.defaultCharset()), Base64.NO_WRAP));
        try {
            ALApplicationContext.dataProvider.sendHttpRequest(mContext.getString(R.string.baseurl_portal) + this.schedule + "/" + installationId + "?type=4",
                    null, ScheduleDTO.class, HttpRequestType.GET,
                    new IHttpCallback<ScheduleDTO>() {
                        @Override
                        public void onResponse(ScheduleDTO scheduleHttpResponse) {
                            iActionCallback.onSuccess(scheduleHttpResponse);

                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            iActionCallback.onFailure(getErrorMessage(error));
                        }
                    }, TAG, false, headers);
        } catch (Exception ex) {
            ALLogger.info(TAG, "getHeatSchedule: " + ex.toString());
        }
    }


    /**
     * API call to send absent remark
     *
     * @param installationId
     * @param scheduleId
     * @param date
     * @param remark
     * @param iActionCallback
     */
    public void sendAbsentRemark(int installationId, int scheduleId, String date, String remark, final IActionCallback iActionCallback) {
        // The carer id comes from the stored login user id. The fields are sent as request
        // parameters, and no Authorization header is passed.
        HashMap<String, String> params = new HashMap<>();
        params.put("carer_id", Integer.toString(new TokenHelper().retrieveLoginUserID()));
        params.put("installation_id", Integer.toString(installationId));
        params.put("schedule_id", Integer.toString(scheduleId));
        params.put("date", date);
        params.put("carer_comment", remark);

        // There is no try block here, unlike the other requests, so an exception from
        // sendHttpRequest propagates to the caller.
        ALApplicationContext.dataProvider.sendHttpRequest(mContext.getString(R.string.baseurl_portal) + this.absetRemark,
                params, ServiceResponse.class, HttpRequestType.POST,
                new IHttpCallback<ServiceResponse>() {
                    @Override
                    public void onResponse(ServiceResponse serviceResponse) {
                        iActionCallback.onSuccess(serviceResponse);
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        iActionCallback.onFailure(getErrorMessage(error));
                    }
                }, TAG, true, null);
    }

    /**
     * True when every day in the first mask is also in the second. For example, 5 with 7 gives 5 &
     * 7 = 5, which is true, while 7 with 5 gives 5, not 7, which is false.
     */
    private boolean isSameOccurrence(int previousEventOccurance, int currentEventOccurrence) {
        return previousEventOccurance == (previousEventOccurance & currentEventOccurrence);
    }

}
