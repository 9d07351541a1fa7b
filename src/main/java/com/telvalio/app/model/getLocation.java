/*
 * Gson envelope for a location response, holding a code, a list of FriendLocationData under data,
 * and an error_message of any JSON shape.
 */
package com.telvalio.app.model;

import com.telvalio.app.rest.model.FriendLocationData;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class getLocation {

    @SerializedName("code")
    private int mCode;
    /**
     * data is a JSON array here, so ItemTypeAdapterFactory, which unwraps only a data object,
     * would leave this response whole.
     */
    @SerializedName("data")
    private List<FriendLocationData> mData;
    @SerializedName("error_message")
    private Object mErrorMessage;

    public int getCode() {
        return mCode;
    }

    public void setCode(int code) {
        mCode = code;
    }

    public List<FriendLocationData> getData() {
        return mData;
    }

    public void setData(List<FriendLocationData> data) {
        mData = data;
    }

    public Object getErrorMessage() {
        return mErrorMessage;
    }

    public void setErrorMessage(Object errorMessage) {
        mErrorMessage = errorMessage;
    }

}
