/*
 * Holds a long id and a text string, set only through the constructor, which Gson writes under the
 * user_id and contacts keys.
 */
package com.telvalio.app.rest.model;

import com.google.gson.annotations.SerializedName;

public class Task {

    public Task(long id, String text) {
        this.id = id;
        this.text = text;
    }

    @SerializedName("user_id")
    private long id;
    @SerializedName("contacts")
    private String text;
}
