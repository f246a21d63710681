/*
 * Holds a contract number plus the cared-for person's name, email, mobile number and a
 * reset-password token, and lets the record move between Android components as a Parcelable.
 * writeToParcel and the private Parcel constructor handle the same five strings in the same order.
 * CREATOR is the hook Android uses to rebuild instances from a Parcel.
 */
package com.lorbevan.alcarerapp.app.User.ViewModel;

import android.os.Parcel;
import android.os.Parcelable;

public class ContractInfo implements Parcelable {

    /**
     * Parcelable requires a public static field named CREATOR; newArray only returns an array of
     * nulls of the requested size.
     */
    public static final Creator<ContractInfo> CREATOR = new Creator<ContractInfo>() {
        @Override
        public ContractInfo createFromParcel(Parcel source) {
            return new ContractInfo(source);
        }

        @Override
        public ContractInfo[] newArray(int size) {
            return new ContractInfo[size];
        }
    };
    public String getContractNo() {
        return contractNo;
    }

    public void setContractNo(String contractNo) {
        this.contractNo = contractNo;
    }

    public String getCaredForName() {
        return caredForName;
    }

    public void setCaredForName(String caredForName) {
        this.caredForName = caredForName;
    }

    private String caredForName;

    public String getCaredForEmailId() {
        return caredForEmailId;
    }

    public void setCaredForEmailId(String caredForEmailId) {
        this.caredForEmailId = caredForEmailId;
    }

    private String caredForEmailId;

    public String getMobileNo() {
        return mobileNo;
    }

    public void setMobileNo(String mobileNo) {
        this.mobileNo = mobileNo;
    }

    private String mobileNo;



    private String contractNo;

    @Override
    public int describeContents() {
        // Zero means the parcel holds no file descriptors, which fits because only strings are
        // written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // Parcel reads are positional: the constructor below must read contractNo, caredForName,
        // caredForEmailId, mobileNo, resetPasswordToken in exactly this order, so a new field must
        // be appended in both places.
        dest.writeString(contractNo);
        dest.writeString(caredForName);
        dest.writeString(caredForEmailId);
        dest.writeString(mobileNo);
        dest.writeString(resetPasswordToken);
    }

    public ContractInfo() {

    }

    /**
     * Private, so parcel-built instances only come through CREATOR.
     */
    private ContractInfo(Parcel in) {
         contractNo=in.readString();
        caredForName=in.readString();
        caredForEmailId=in.readString();
        mobileNo=in.readString();
        resetPasswordToken=in.readString();

    }

    private String resetPasswordToken;

    public String getResetPasswordToken() {
        return resetPasswordToken;
    }

    public void setResetPasswordToken(String resetPasswordToken) {
        this.resetPasswordToken = resetPasswordToken;
    }
}
