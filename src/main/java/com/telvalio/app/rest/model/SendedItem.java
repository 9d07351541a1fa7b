package com.telvalio.app.rest.model;

import com.google.gson.annotations.SerializedName;

/**
 * A friend request the user sent. Read-only Gson model, like RecivedItem.
 */
public class SendedItem{

	@SerializedName("user_id")
	private String userId;

	@SerializedName("user_name")
	private String userName;

	@SerializedName("profile_picture")
	private String profilePicture;

	public String getUserId(){
		return userId;
	}

	public String getUserName(){
		return userName;
	}

	public String getProfilePicture(){
		return profilePicture;
	}
}
