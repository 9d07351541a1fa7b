/*
 * Shared payload that Gson fills for the ContactResponse, MainResponse and ResponseRegister
 * envelopes. One class carries the keys of all those replies, such as mobile number, user id,
 * share link and several friend lists. Any key that a given reply leaves out keeps its Java
 * default: null for objects and lists, false for the boolean.
 */
package com.telvalio.app.rest.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Data {

    /**
     * The JSON key "mobile" lands here, separate from the mobile_number key below; the two fields
     * are filled independently.
     */
    @SerializedName("mobile")
    private String mobileReg;

    /**
     * A primitive boolean, so an omitted key reads as false, and callers cannot tell a missing key
     * from an explicit false.
     */
    @SerializedName("isInternational")
    private boolean isInternational;

    public boolean isInternational() {
        return isInternational;
    }

    @SerializedName("message")
    private String mMessage;

    public String getMessage() {
        return mMessage;
    }

    public void setMessage(String message) {
        this.mMessage = message;
    }

    /**
     * Like friends and requestedByMe, this list is null, not empty, when its key is absent, so
     * check it before iterating.
     */
    @SerializedName("contacts")
    private java.util.List<Friend> mContacts;

    /**
     * A boxed Long, so an absent user_id stays null, and unboxing it without a check throws.
     */
    @SerializedName("user_id")
    private Long mUserId;

    public Long getUserId() {
        return mUserId;
    }

    public String getMobileReg() {
        return mobileReg;
    }


    public void setUserId(Long userId) {
        this.mUserId = userId;
    }

    @SerializedName("mobile_number")
    private String mobile_number;

    @SerializedName("user_name")
    private String name;

    @SerializedName("profile_picture")
    private String image;

    public String getMobile_number() {
        return mobile_number;
    }

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }

    @SerializedName("link")
    private String shareLink;

    public String getShareLink() {
        return shareLink;
    }

    public List<Friend> getContacts() {
        return mContacts;
    }

    public void setContacts(List<Friend> contacts) {
        this.mContacts = contacts;
    }

    /*
    * Friends data
    * */
    @SerializedName("friends")
    private java.util.List<Friend> mFriends;

    public List<Friend> getFriends() {
        return mFriends;
    }

    public void setFriends(List<Friend> mFriends) {
        this.mFriends = mFriends;
    }
    /*
   *RequestedByMe data
   * */
    @SerializedName("requestedByMe")
    private java.util.List<Friend> mRequestedByMe;

    public List<Friend> getRequestedByMe() {
        return mRequestedByMe;
    }

    public void setRequestedByMe(List<Friend> mRequestedByMe) {
        this.mRequestedByMe = mRequestedByMe;
    }

}
