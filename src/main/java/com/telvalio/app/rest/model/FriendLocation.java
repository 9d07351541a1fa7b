/*
 * Wrapper that Gson fills from a location reply, holding a FriendLocationData under data and an
 * error flag. The flag is a boxed Boolean, so it stays null, not false, when the key is absent.
 */
package com.telvalio.app.rest.model;

import com.google.gson.annotations.SerializedName;

public class FriendLocation {

    @SerializedName("data")
    private FriendLocationData mFriendLocationData;

    public FriendLocationData getData() {
        return mFriendLocationData;
    }

    public void setData(FriendLocationData data) {
        this.mFriendLocationData = data;
    }

    @SerializedName("error")
    private Boolean mError;

    public Boolean getError() {
        return mError;
    }

    public void setError(Boolean error) {
        this.mError = error;
    }
}
