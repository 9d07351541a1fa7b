/*
 * Holds two private string ids with no constructor arguments or accessors, so only reflection can
 * set or read them.
 */
package com.telvalio.app.rest.model;

public class User {

    private String user_id;

    private String friend_id;

}
