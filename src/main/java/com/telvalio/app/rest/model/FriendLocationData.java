/*
 * Location snapshot for one user, filled by Gson from JSON and passed between Android components
 * as a Parcelable. Gson sets fields from their @SerializedName keys through the public no-arg
 * constructor, so the field initializers apply first. writeToParcel and the Parcel constructor
 * move all fifteen fields in one fixed order that differs from the declaration order. Any field
 * added to the class must be added to both methods at the same position, or every value read after
 * it shifts.
 */
package com.telvalio.app.rest.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class FriendLocationData implements Parcelable {

    @SerializedName("address")
    private String mAddress;
    /**
     * The JSON key is spelled batery_percentage, so this annotation must keep that exact spelling
     * to match the reply.
     */
    @SerializedName("batery_percentage")
    private String mBateryPercentage;
    @SerializedName("charging_status")
    private String mChargingStatus;
    /**
     * Latitude and longitude are primitive doubles, so a missing key reads as 0.0, which is a real
     * point on the map rather than a sign that the value is absent.
     */
    @SerializedName("latitude")
    private double mLatitude;
    @SerializedName("longitude")
    private double mLongitude;
    @SerializedName("profile_picture")
    private String mProfilePicture;
    /**
     * The JSON id is read into a String field that is exposed through getUserId.
     */
    @SerializedName("id")
    private String mUserId;
    @SerializedName("user_name")
    private String mUserName;
    /**
     * The empty-string default survives only when the key is absent from the JSON, because the
     * no-arg constructor runs before Gson sets fields; an explicit JSON null still replaces it
     * with null.
     */
    @SerializedName("mobile")
    private String mMobile = "";
    @SerializedName("last_seen")
    private String mLastSeen;
    @SerializedName("updated_at")
    private String mUpdatedAt;
    @SerializedName("city")
    private String mCity;

    /**
     * The setting, my_setting and my_hidden_time keys use the same empty-string default, and only
     * getters are provided for them.
     */
    @SerializedName("setting")
    private String mSetting = "";

    public String getmMySetting() {
        return mMySetting;
    }

    @SerializedName("my_setting")
    private String mMySetting = "";

    public String getmMyHiddenTime() {
        return mMyHiddenTime;
    }

    @SerializedName("my_hidden_time")
    private String mMyHiddenTime = "";

    public String getmCity() {
        return mCity;
    }

    public String getmSetting() {
        return mSetting;
    }

    public String getmLastSeen() {
        return this.mLastSeen;
    }

    public String getmUpdatedAt() {
        return this.mUpdatedAt;
    }

    public String getAddress() {
        return mAddress;
    }

    public void setAddress(String address) {
        this.mAddress = address;
    }

    public String getBateryPercentage() {
        return mBateryPercentage;
    }

    public void setBateryPercentage(String bateryPercentage) {
        this.mBateryPercentage = bateryPercentage;
    }

    public String getChargingStatus() {
        return mChargingStatus;
    }

    public void setChargingStatus(String chargingStatus) {
        this.mChargingStatus = chargingStatus;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public void setLatitude(double latitude) {
        this.mLatitude = latitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public void setLongitude(double longitude) {
        this.mLongitude = longitude;
    }

    public String getProfilePicture() {
        return mProfilePicture;
    }

    public void setProfilePicture(String profilePicture) {
        this.mProfilePicture = profilePicture;
    }

    public String getUserId() {
        return mUserId;
    }

    public void setUserId(String userId) {
        this.mUserId = userId;
    }

    public String getUserName() {
        return mUserName;
    }

    public void setUserName(String userName) {
        this.mUserName = userName;
    }

    public String getMobile() {
        return mMobile;
    }

    public void setMobile(String mMobile) {
        this.mMobile = mMobile;
    }

    /**
     * Gson and the parcel-free code path use this constructor, so the defaults above apply to
     * every instance built this way.
     */
    public FriendLocationData() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // There are fifteen values in total, and mobile is written last even though it is declared
        // earlier; the constructor below mirrors this order one-for-one.
        dest.writeString(this.mAddress);
        dest.writeString(this.mBateryPercentage);
        dest.writeString(this.mChargingStatus);
        // Coordinates travel as doubles through writeDouble and readDouble, so no string parsing
        // happens across the parcel.
        dest.writeDouble(this.mLatitude);
        dest.writeDouble(this.mLongitude);
        dest.writeString(this.mProfilePicture);
        dest.writeString(this.mUserId);
        dest.writeString(this.mUserName);
        dest.writeString(this.mLastSeen);
        dest.writeString(this.mUpdatedAt);
        dest.writeString(this.mCity);
        dest.writeString(this.mSetting);
        dest.writeString(this.mMySetting);
        dest.writeString(this.mMyHiddenTime);
        dest.writeString(this.mMobile);
    }

    /**
     * This reads the values back in the same order they were written; a null string written by
     * writeString comes back as null, so the empty-string defaults are not restored here.
     */
    protected FriendLocationData(Parcel in) {
        this.mAddress = in.readString();
        this.mBateryPercentage = in.readString();
        this.mChargingStatus = in.readString();
        this.mLatitude = in.readDouble();
        this.mLongitude = in.readDouble();
        this.mProfilePicture = in.readString();
        this.mUserId = in.readString();
        this.mUserName = in.readString();
        this.mLastSeen = in.readString();
        this.mUpdatedAt = in.readString();
        this.mCity = in.readString();
        this.mSetting = in.readString();
        this.mMySetting = in.readString();
        this.mMyHiddenTime = in.readString();
        this.mMobile = in.readString();
    }

    /**
     * Android finds this static field by the name CREATOR when it unparcels the object; newArray
     * supports typed arrays of it.
     */
    public static final Parcelable.Creator<FriendLocationData> CREATOR = new Parcelable.Creator<FriendLocationData>() {
        @Override
        public FriendLocationData createFromParcel(Parcel source) {
            return new FriendLocationData(source);
        }

        @Override
        public FriendLocationData[] newArray(int size) {
            return new FriendLocationData[size];
        }
    };
}
