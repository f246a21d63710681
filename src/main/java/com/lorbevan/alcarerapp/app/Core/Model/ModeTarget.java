/*
 * Realm-stored, Gson-serializable target of a mode: which service, handler, setting and baseboard
 * device it addresses, plus a free-form parameters string. Mode holds these in its targets list.
 * The JSON maps only the four ids, while the mode id, gateway id and parameters must be filled in
 * locally.
 */
package com.lorbevan.alcarerapp.app.Core.Model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmList;
import io.realm.RealmObject;

import java.io.Serializable;

public class ModeTarget extends RealmObject implements Serializable {
    public static final String COL_SERVICE_ID = "ServiceId";
    public static final String COL_HANDLER_ID = "HandlerId";
    public static final String COL_SETTING_ID = "SettingId";
    public static final String COL_MODE_ID = "ModeId";
    public static final String COL_PARAMETERS = "Parameters";
    public static final String COL_BB_DEVICE_ID = "BBDeviceId";
    public static final String COL_Gateway_ID="gatewayId";

    public static final String TABLE_NAME = "ModeTarget";

    /**
     * modeId and gatewayId carry no Gson annotations, so parsing a target entry leaves them at 0.
     */
    public int modeId;

   public int gatewayId;
    @SerializedName("HI")
    @Expose
    public int handlerId; //specific device you want to select

    /**
     * Key "S" here means the setting id, whereas in Mode the same key "S" fills modeStatus.
     */
    @Expose
    @SerializedName("S")

    public int settingId; //identity for particular setting i.e.,Temperature,Brightness etc.

    @Expose
    @SerializedName("OI")
    public int bbDeviceId;//baseboard identifier

    @Expose
    @SerializedName("SI")
    public int serviceId;//identiifer for particular service lighting,cooling,heating etc.

    public String parameters; //list of parameters of object i.e.,Temperature,RGB Value etc.

    public static RealmList<ModeTarget> getTarget(int serviceId, int handlerId, int settingId) {


        return null;
    }

    public static boolean isHotWaterAllocatedInModes() {

        return false;
    }

    public static RealmList<ModeTarget> getTarget(int modeId) {


        return null;
    }

    public void saveToDB() {

    }
}
