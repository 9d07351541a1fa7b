/*
 * Read-only Gson model for one received request, mapping the user_id, user_name, profile_picture
 * and message keys to private strings. toString prints each of them for logging.
 */
package com.telvalio.app.rest.model;

import com.google.gson.annotations.SerializedName;

public class RecivedItem{

	/**
	 * The user id is read as a String here, while Friend and Data read ids as numbers.
	 */
	@SerializedName("user_id")
	private String userId;

	@SerializedName("user_name")
	private String userName;

	@SerializedName("profile_picture")
	private String profilePicture;

	@SerializedName("message")
	private String message;

	public String getUserId(){
		return userId;
	}

	public String getUserName(){
		return userName;
	}

	public String getProfilePicture(){
		return profilePicture;
	}

	public String getMessage(){
		return message;
	}

	@Override
 	public String toString(){
		return 
			"RecivedItem{" + 
			"user_id = '" + userId + '\'' + 
			",user_name = '" + userName + '\'' + 
			",profile_picture = '" + profilePicture + '\'' + 
			",message = '" + message + '\'' + 
			"}";
		}
}
