/*
 * Holds the fixed strings the chat code shares: database node names, message type values and other
 * keys.
 */
package com.telvalio.app.chat.util;

public class ConstantsChat {
    /**
     * Root node for messages; the adapter deletes a single message at
     * Messages/<MessageGroupID>/<MessageID>.
     */
    public static final String ARG_MESSAGES = "Messages";
    public static final String ARG_USERS = "Users";
    public static final String ARG_USER = "User";
    public static final String ARG_RECENTS = "Recents";
    public static final String ARG_RECENT = "Recent";
    public static final String ARG_UID = "uid";
    public static final String ARG_CHAT_ROOMS = "chat_rooms";
    public static final String ARG_Message = "Message";
    public static final String ARG_FRIENDS = "friends";
    public static final String ARG_SINCH_FRIENDS = "sinch_friends";
    public static final String PARCELABLE = "parcelable";
    /**
     * The adapter compares MessageType only with this value, so every other type is shown and
     * handled as an image row.
     */
    public static final String MESSAGE_TYPE_TEXT = "text";
    public static final String MESSAGE_TYPE_PHOTO = "photo";
    public static final String MESSAGE_TYPE_VIDEO = "video";
    public static final String ARG_FIREBASE_TOKEN = "firebaseToken";
    public static final String ARG_LATITUDE = "latitude";
    public static final String ARG_LONGITUDE = "longitude";
}
