/*
 * Entry for a recent conversation, holding the latest message's fields plus an unread count and an
 * embedded Users profile. Firebase fills it through the no-argument constructor and the public
 * fields. The other two constructors build an entry to write, and toMap gives the keys that are
 * written.
 */
package com.telvalio.app.model;

import com.google.firebase.database.Exclude;

import java.util.HashMap;
import java.util.Map;

public class Recents {

    public String Content;
    public Object DateUpdated;
    public String FileExtension;
    public String MessageGroupID;
    public String MessageType;
    public String ReceiverID;
    public String SenderID;
    public long UnreadBadgeCount;

    public boolean isRead;
    public Users users;

    /**
     * Only this constructor creates a Users object; the other two leave users null until it is
     * assigned.
     */
    public Recents() {
        users = new Users();
    }

    /**
     * UnreadBadgeCount stays 0 here; use the next constructor to set it.
     */
    public Recents(String Content, Object DateUpdated, String FileExtension, String MessageGroupID, String MessageType, String ReceiverID, String SenderID, boolean isRead) {
        this.Content = Content;
        this.DateUpdated = DateUpdated;
        this.FileExtension = FileExtension;
        this.MessageGroupID = MessageGroupID;
        this.MessageType = MessageType;
        this.ReceiverID = ReceiverID;
        this.SenderID = SenderID;
        this.isRead = isRead;
    }

    public Recents(String Content, Object DateUpdated, String FileExtension, String MessageGroupID, String MessageType, String ReceiverID, String SenderID, long UnreadBadgeCount, boolean isRead) {
        this.Content = Content;
        this.DateUpdated = DateUpdated;
        this.FileExtension = FileExtension;
        this.MessageGroupID = MessageGroupID;
        this.MessageType = MessageType;
        this.ReceiverID = ReceiverID;
        this.SenderID = SenderID;
        this.UnreadBadgeCount = UnreadBadgeCount;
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
