/*
 * Gson envelope for a response, with a numeric code, a DataGhost under data and an error_message
 * of any JSON shape. @Expose only matters if the Gson in use excludes unannotated fields.
 */
package com.telvalio.app.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ResponseGhost {

    @SerializedName("code")
    @Expose
    private int code;
    @SerializedName("data")
    @Expose
    private DataGhost data;
    /**
     * Typing this as Object lets a string, a number, an object or null all parse here.
     */
    @SerializedName("error_message")
    @Expose
    private Object errorMessage;

    public void setErrorMessage(Object errorMessage) {
        this.errorMessage = errorMessage;
    }

    public Object getErrorMessage() {
        return errorMessage;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public void setData(DataGhost data) {
        this.data = data;
    }

    public DataGhost getData() {
        return data;
    }

}
