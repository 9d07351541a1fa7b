/*
 * Friend record that Gson can fill from JSON and that Android can pass between components as a
 * Parcelable. writeToParcel and the Parcel constructor must handle the same six values in the same
 * order. The static CREATOR rebuilds instances on the receiving side. The public no-arg
 * constructor lets Gson instantiate it.
 */
package com.telvalio.app.rest.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class Friend implements Parcelable {

    @SerializedName("contact_name")
    private String mContactName;
    /**
     * Primitive int, so a missing id reads as 0, not null.
     */
    @SerializedName("id")
    private int mId;
    @SerializedName("installed")
    private int mInstalled;
    @SerializedName("mobile_number")
    private String mMobileNumber;
    @SerializedName("profile_picture")
    private String mProfilePicture;

    private boolean isRequested;

    public void setRequested(boolean requested) {
        isRequested = requested;
    }

    public boolean isRequested()
    {
        return isRequested;
    }


    public String getContactName() {
        return mContactName;
    }

    public void setContactName(String contactName) {
        this.mContactName = contactName;
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        this.mId = id;
    }

    public int getInstalled() {
        return mInstalled;
    }

    public void setInstalled(int installed) {
        this.mInstalled = installed;
    }

    public String getMobileNumber() {
        return mMobileNumber;
    }

    public void setMobileNumber(String mobileNumber) {
        this.mMobileNumber = mobileNumber;
    }

    public String getProfilePicture() {
        return mProfilePicture;
    }

    public void setProfilePicture(String profilePicture) {
        this.mProfilePicture = profilePicture;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written into the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order is contact name, id, installed, mobile number, picture, flag; the Parcel
        // constructor reads in this exact order, and reordering either side shifts every later
        // value.
        dest.writeString(this.mContactName);
        dest.writeInt(this.mId);
        dest.writeInt(this.mInstalled);
        dest.writeString(this.mMobileNumber);
        dest.writeString(this.mProfilePicture);
        // Parcel has no boolean writer here, so the flag becomes a byte: true is written as 1 and
        // false as 0.
        dest.writeByte(this.isRequested ? (byte) 1 : (byte) 0);
    }

    public Friend() {
    }

    protected Friend(Parcel in) {
        this.mContactName = in.readString();
        this.mId = in.readInt();
        this.mInstalled = in.readInt();
        this.mMobileNumber = in.readString();
        this.mProfilePicture = in.readString();
        // Any nonzero byte reads back as true, so the 1 written for true round-trips to true.
        this.isRequested = in.readByte() != 0;
    }

    /**
     * Android looks up this static field by the name CREATOR to rebuild a Friend from a parcel;
     * newArray supplies typed arrays for parcelled lists.
     */
    public static final Parcelable.Creator<Friend> CREATOR = new Parcelable.Creator<Friend>() {
        @Override
        public Friend createFromParcel(Parcel source) {
            return new Friend(source);
        }

        @Override
        public Friend[] newArray(int size) {
            return new Friend[size];
        }
    };
}
