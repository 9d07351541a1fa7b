/*
 * Envelope that Gson fills for a registration reply, with a Long code, a Data payload and an
 * error_message typed Object. Because the code is boxed, it is null when the reply omits it, and
 * unboxing it unchecked throws.
 */
package com.telvalio.app.rest.model;

import com.google.gson.annotations.SerializedName;

public class ResponseRegister {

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
