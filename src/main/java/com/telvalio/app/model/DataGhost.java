/*
 * Holds the payload of a Gson-parsed response as three lists of GhostFriend, under the JSON keys
 * RealTime, OnlyCity and Hidden. Each list stays null when its key is absent, and each setter
 * stores the list it is given.
 */
package com.telvalio.app.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DataGhost {

    @SerializedName("RealTime")
    @Expose
    private List<GhostFriend> realTime = null;
    @SerializedName("OnlyCity")
    @Expose
    private List<GhostFriend> onlyCity = null;
    @SerializedName("Hidden")
    @Expose
    private List<GhostFriend> hidden = null;

    /**
     * Returns null, not an empty list, when the response had no RealTime key.
     */
    public List<GhostFriend> getRealTime() {
        return realTime;
    }

    public void setRealTime(List<GhostFriend> realTime) {
        this.realTime = realTime;
    }

    public List<GhostFriend> getOnlyCity() {
        return onlyCity;
    }

    public void setOnlyCity(List<GhostFriend> onlyCity) {
        this.onlyCity = onlyCity;
    }

    public List<GhostFriend> getHidden() {
        return hidden;
    }

    public void setHidden(List<GhostFriend> hidden) {
        this.hidden = hidden;
    }

}
