/*
 * Holds one camera entry that Gson fills from JSON. Each snake_case key is mapped to a private
 * field through @SerializedName. There are getters but no setters, so the values come only from
 * parsing.
 */
package com.telvalio.app.rest.model;

import com.google.gson.annotations.SerializedName;

/**
 * Model class for CCTV cameras data.
 */
public class CCTVData {

    @SerializedName("link")
    private String mLink;
    @SerializedName("location_name")
    private String mLocationName;
    @SerializedName("profile_picture")
    private String mProfilePicture;
    /**
     * Latitude and longitude are kept as strings, so callers must parse them before any numeric
     * use.
     */
    @SerializedName("latitude")
    private String mLatitude;
    @SerializedName("longitude")
    private String mLongitude;

    public String getLatitude() {
        return mLatitude;
    }

    public String getLink() {
        return mLink;
    }

    public String getLocationName() {
        return mLocationName;
    }

    public String getLongitude() {
        return mLongitude;
    }

    public String getProfilePicture() {
        return mProfilePicture;
    }

}
