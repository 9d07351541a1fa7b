/*
 * Shared chat settings kept in public static, non-final fields: the intent extra keys for a chat
 * friend and room, the UID string, and the offline and refresh intervals in milliseconds.
 */
package com.telvalio.app.chat.data;

public class StaticConfig {
    public static String UID = "";
    public static String INTENT_KEY_CHAT_FRIEND = "friendname";
    public static String INTENT_KEY_CHAT_ID = "friendid";
    public static String INTENT_KEY_CHAT_AVATA = "friendavata";
    public static String INTENT_KEY_CHAT_ROOM_ID = "roomid";
    public static long TIME_TO_OFFLINE = 2 * 60 * 1000; // 2 minutes
    public static long TIME_TO_REFRESH = 10 * 1000; //10 sec
}
