/*
 * Envelope for a camera reply whose data key is a JSON array that Gson turns into a list of
 * CCTVData. The list stays null if the key is absent, and error_message keeps whatever JSON type
 * arrives. The getters and setters return and store the same list reference, so changes through
 * one are seen by all holders.
 */
package com.telvalio.app.rest.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Response model for CCTV cameras.
 */
public class ResponseCCTV {

    @SerializedName("code")
    private Long mCode;
    @SerializedName("data")
    private List<CCTVData> mData;
    @SerializedName("error_message")
    private Object mErrorMessage;

    public Long getCode() {
        return mCode;
    }

    public void setCode(Long mCode) {
        this.mCode = mCode;
    }

    public List<CCTVData> getData() {
        return mData;
    }

    public void setData(List<CCTVData> mData) {
        this.mData = mData;
    }

    public Object getErrorMessage() {
        return mErrorMessage;
    }

    public void setErrorMessage(Object mErrorMessage) {
        this.mErrorMessage = mErrorMessage;
    }
}
