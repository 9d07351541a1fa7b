/*
 * Payload of a request-list reply holding two lists, sended of SendedItem and recived of
 * RecivedItem. toString joins both lists through their own toString and prints null for an absent
 * list.
 */
package com.telvalio.app.rest.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MyRequestData {

	@SerializedName("sended")
	private List<SendedItem> sended;

	@SerializedName("recived")
	private List<RecivedItem> recived;

	public List<SendedItem> getSended(){
		return sended;
	}

	public List<RecivedItem> getRecived(){
		return recived;
	}

	@Override
 	public String toString(){
		return 
			"MyRequestData{" + 
			"sended = '" + sended + '\'' + 
			",recived = '" + recived + '\'' + 
			"}";
		}
}
