/*
 * Envelope that Gson fills for a contact reply, with a Long code, a Data payload and an
 * error_message. The error_message is typed Object, so Gson stores whatever JSON arrives: a
 * string, a number, a map, a list or null.
 */
package com.telvalio.app.rest.model;

import com.google.gson.annotations.SerializedName;

public class ContactResponse {

    @SerializedName("code")
    private Long mCode;
    @SerializedName("data")
    private Data mData;
    @SerializedName("error_message")
    private Object mErrorMessage;

    public Long getCode() {
        return mCode;
    }

    public void setCode(Long code) {
        this.mCode = code;
    }

    public Data getData() {
        return mData;
    }

    public void setData(Data data) {
        this.mData = data;
    }

    public Object getErrorMessage() {
        return mErrorMessage;
    }

    public void setErrorMessage(Object errorMessage) {
        this.mErrorMessage = errorMessage;
    }

}
