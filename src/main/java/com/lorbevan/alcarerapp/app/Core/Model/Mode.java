/*
 * Realm-stored, Gson-serializable mode: an id, label, status, type, description, active duration,
 * colour, last-update time, deleted flag and owning gateway. It also holds a list of ModeTarget
 * entries. Short JSON keys feed the fields, while the COL_ constants hold separate column-style
 * names that match neither the keys nor the field names. The constructor guarantees a non-null
 * target list before any JSON or caller fills it.
 */
package com.lorbevan.alcarerapp.app.Core.Model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmList;
import io.realm.RealmObject;

import java.io.Serializable;

public class Mode extends RealmObject implements Serializable {
    public static final String COL_MODE_ID = "ModeId";
    public static final String COL_LABEL = "Name";
    public static final String COL_DESC = "Description";
    public static final String COL_DURATION = "Duration";
    public static final String COL_MODE_STATUS = "ModeState";
    public static final String COL_MODE_TYPE = "ModeType";
    public static final String COL_MODE_COLOR = "Color";
    public static final String COL_Gateway_ID="gatewayId";

    private static final String COL_UPDATED_ON = "LastUpdateTimeStamp";


    public static final String TABLE_NAME = "mode";

    /**
     * The JSON key "ID" feeds the deleted flag, not the identifier, which arrives as "MI".
     */
    @Expose
    @SerializedName("ID")
    public boolean isDeleted;//tells whether mode is deleted or not

    @Expose
    @SerializedName("MI")
    public int modeId;//mode identifier

    @Expose
    @SerializedName("L")
    public String modeLabel;//mode label

    @Expose
    @SerializedName("S")
    public int modeStatus;//mode status

    @Expose
    @SerializedName("MT")
    public int modeType;//type of mode

    @Expose
    @SerializedName("D")
    public String desc;//mode description

    @Expose
    @SerializedName("AD")
    public int duration;//active duration for mode

    /**
     * Read from key "LUT" as a long. Its column-style name COL_UPDATED_ON is private, unlike the
     * other column names.
     */
    @Expose
    @SerializedName("LUT")
    public long lastUpdateTime;

    /**
     * Each element is a ModeTarget parsed from the "T" array.
     */
    @SerializedName("T")
    @Expose
    public RealmList<ModeTarget> targets;//multiple target defined in this variable should apply at same time

    @Expose
    @SerializedName("MC")
    public String modeColor;

    public int gatewayId;

    /**
     * Starting with an empty RealmList means code can add targets to a newly built Mode without a
     * null check. Gson uses this no-arg constructor, and a "T" key then replaces the list.
     */
    public Mode() {
        this.targets = new RealmList();
    }

    /**
     * Returns the field directly, without going through any other accessor.
     */
    public String realmGet$modeLabel() {
        return modeLabel;
    }


    public static RealmList<Mode> getAllModes() {
        return null;
    }

    public static RealmList<Mode> getModeByName(String modeName) {
        return null;
    }


    public void saveToDB() {


    }


    public static void deleteAllModes() {

    }

    public static void deleteAllModesByGatewayId(int gatewayId) {

    }

    public static void deleteAllModesByGatewayId() {

    }

    public static void deleteMode(int modeid) {

    }


    public static Mode getMode(int modeid) {
        return null;
    }

    public static RealmList<Mode> getBaselineModeList() {
        return null;
    }

    public static RealmList<Mode> getNonBaselineModeList() {
        return null;
    }

    public static Mode getHolidayMode() {
        return null;
    }


}
