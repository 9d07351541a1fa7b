/*
 * Chat message record whose public fields are named as the database keys. It has a no-argument
 * constructor for reading and a full constructor for building a message to write.
 */
package com.telvalio.app.model;

import com.google.firebase.database.Exclude;

import java.util.HashMap;
import java.util.Map;

public class Messages {
	public String Content;
	public Object DateCreated;
	public Object DateUpdated;
	public String FileExtension;
	public String MessageGroupID;
	public String MessageID;
	public String MessageType;
	public String ReceiverID;
	public String SenderID;
	public boolean isRead;

	/**
	 * Firebase needs this empty constructor to create instances when reading.
	 */
	public Messages() {
	}

	public Messages(String Content, Object DateCreated, Object DateUpdated, String FileExtension, String MessageGroupID, String MessageID, String MessageType, String ReceiverID, String SenderID, boolean isRead) {
		this.Content = Content;
		this.DateCreated = DateCreated;
		this.DateUpdated = DateUpdated;
		this.FileExtension = FileExtension;
		this.MessageGroupID = MessageGroupID;
		this.MessageID = MessageID;
		this.MessageType = MessageType;
		this.ReceiverID = ReceiverID;
		this.SenderID = SenderID;
		this.isRead = isRead;
	}

	@Exclude
	public Map<String, Object> toMap() {
		HashMap<String, Object> result = new HashMap<>();
		result.put("Content", Content);
		result.put("DateUpdated", DateUpdated);
		result.put("FileExtension", FileExtension);
		result.put("MessageGroupID", MessageGroupID);
		result.put("MessageType", MessageType);
		result.put("ReceiverID", ReceiverID);
		result.put("SenderID", SenderID);
		result.put("isRead", isRead);
		return result;
	}

}
