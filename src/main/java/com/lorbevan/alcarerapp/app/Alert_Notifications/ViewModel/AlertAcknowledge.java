/*
 * Gson data classes for acknowledging an alarm: the outer object carries the alarm's identifiers
 * and status, and the nested AlarmResponseDetail carries one response with remarks, codes and the
 * responding user. Each field is bound to a short JSON key by @SerializedName and also marked
 * @Expose, so every field is read and written whether or not Gson is set to require @Expose.
 */
package com.lorbevan.alcarerapp.app.Alert_Notifications.ViewModel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AlertAcknowledge {
    @SerializedName("I")
    @Expose
    public int AlarmId;
    @SerializedName("NI")
    @Expose
    public String NodeId;
    @SerializedName("II")
    @Expose
    public int InstallationId;
    @SerializedName("PI")
    @Expose
    public int ParameterId;
    @SerializedName("PN")
    @Expose
    public String ParameterName;
    @SerializedName("AS")
    @Expose
    public int AlarmStatus;
    @SerializedName("UI")
    @Expose
    public int AlarmUserId;
    @SerializedName("DUI")
    @Expose
    public int AlarmDetailUserId;
    @SerializedName("PT")
    @Expose
    public int ParameterType;
    @SerializedName("D")
    @Expose
    public AlarmResponseDetail AlarmDetail;
    /**
     * Static nested class, so Gson can create it without an enclosing AlertAcknowledge instance.
     */
    public static class AlarmResponseDetail {
        @SerializedName("AS")
        @Expose
        public int AlarmDetailStatus;

        @SerializedName("R")
        @Expose
        public String Remarks;

        @SerializedName("AT")
        @Expose
        public int AcknowledgeType;

        @SerializedName("DUI")
        @Expose
        public int AlarmDetailUserId;

        @SerializedName("UN")
        @Expose
        public String AlarmDetailUserName;

        @SerializedName("C")
        @Expose
        public int RejectionCode;

        @SerializedName("RC")
        @Expose
        public int ReturnCode;
    }
}
