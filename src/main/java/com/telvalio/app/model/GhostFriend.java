/*
 * Gson model of one friend entry, read from the keys id, contact_name, profile_picture,
 * hidden_time and setting. hidden_time is kept as the raw string and read back as a number.
 */
package com.telvalio.app.model;

import com.google.gson.annotations.SerializedName;

public class GhostFriend {

    @SerializedName("id")
    private int mId;
    @SerializedName("contact_name")
    private String mContactName;
    @SerializedName("profile_picture")
    private String mProfilePicture;
    @SerializedName("hidden_time")
    public String expirationTime ;
    @SerializedName("setting")
    private String mSetting;

    public String getmSetting() {
        return mSetting;
    }


    /**
     * Gives 0 when hidden_time is null, empty or not a whole number, so "123" yields 123 but
     * "12.5" or "abc" yields 0.
     */
    public long getexpirationTime() {
        long val = 0;
        if( expirationTime != null && !expirationTime.equals("")) {
            try{
                val = Long.parseLong(expirationTime);
            }catch (NumberFormatException e){
                return val;
            }
        }

        return val;
    }
    public void setexpirationTime(long expirationTime) {
        this.expirationTime = String.valueOf(expirationTime);
    }
    public String getmContactName() {
        return mContactName;
    }

    public int getmId() {
        return mId;
    }

    public String getmProfilePicture() {
        return mProfilePicture;
    }

}
