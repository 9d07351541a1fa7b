/*
 * Envelope for a request-list reply whose payload is MyRequestData. Unlike the other envelopes,
 * its code is a primitive int, so a missing code reads as 0. toString concatenates all three
 * fields for logging.
 */
package com.telvalio.app.rest.model;

import com.google.gson.annotations.SerializedName;

public class MyRequestResponse{

	@SerializedName("error_message")
	private Object errorMessage;

	@SerializedName("code")
	private int code;

	@SerializedName("data")
	private MyRequestData myRequestData;

	public Object getErrorMessage(){
		return errorMessage;
	}

	public int getCode(){
		return code;
	}

	public MyRequestData getMyRequestData(){
		return myRequestData;
	}

	@Override
 	public String toString(){
		return 
			"MyRequestResponse{" + 
			"error_message = '" + errorMessage + '\'' + 
			",code = '" + code + '\'' + 
			",myRequestData = '" + myRequestData + '\'' +
			"}";
		}
}
