/*
 * User profile record whose public field names are the stored keys. It is read through the empty
 * constructor and written through the full one, and it carries a latitude and longitude pair.
 */
package com.telvalio.app.model;

public class Users {

    public String DeviceType;
    public String FirstName;
    public String ImageUrl;
    public String LastName;
    public long LastSeen;
    public String OneSingleID;
    public String SQLUserID;
    public String SinchID;
    public boolean isOnline;
    /**
     * Primitive fields default to 0, 0.0 or false when the record lacks them.
     */
    public double  latitude;
    public double  longitude;

    public Users() {
    }

    public Users(String DeviceType, String FirstName, String ImageUrl, String LastName, long LastSeen,
                 String OneSingleID, String SQLUserID, String SinchID, boolean isOnline,
                 double latitude,double longitude) {
        this.DeviceType   = DeviceType;
        this.FirstName    = FirstName;
        this.ImageUrl     = ImageUrl;
        this.LastName     = LastName;
        this.LastSeen     = LastSeen;
        this.OneSingleID  = OneSingleID;
        this.SQLUserID    = SQLUserID;
        this.SinchID      = SinchID;
        this.isOnline     = isOnline;
        this.latitude     = latitude;
        this.longitude     = longitude;
    }

}
