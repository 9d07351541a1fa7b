/*
 * Mutable Gson model for one contact record. Each private field is filled from the JSON key named
 * in its @SerializedName, and each field has a plain getter and setter, so the parser or calling
 * code can build the object.
 */
package com.telvalio.app.rest.model;

import com.google.gson.annotations.SerializedName;

public class Contact {

    @SerializedName("contact_name")
    private String mContactName;
    /**
     * This is a boxed Long, so an absent id stays null rather than 0, and unboxing it without a
     * check throws NullPointerException.
     */
    @SerializedName("id")
    private Long mId;
    /**
     * Held as a String here, while Friend reads the same installed key as an int.
     */
    @SerializedName("installed")
    private String mInstalled;
    @SerializedName("mobile_number")
    private String mMobileNumber;
    @SerializedName("profile_picture")
    private String mProfilePicture;


    public String getContactName() {
        return mContactName;
    }

    public void setContactName(String contactName) {
        this.mContactName = contactName;
    }

    public Long getId() {
        return mId;
    }

    public void setId(Long id) {
        this.mId = id;
    }

    public String getInstalled() {
        return mInstalled;
    }

    public void setInstalled(String installed) {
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

}
