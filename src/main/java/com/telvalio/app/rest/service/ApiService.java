/*
 * Declares the backend's calls for Retrofit, which builds the implementation (FindMeApiAdapter
 * creates it from the shared client). Each method returns a Call that the caller runs with execute
 * or enqueue. Form-encoded POSTs send their arguments as the form fields named in @Field, and GETs
 * put the user id in the query string. The two @Body methods and the multipart upload take
 * RequestBody objects the caller builds. Most calls name the signed-in user by an int user_id,
 * while registration identifies the user by a long phone number.
 */
package com.telvalio.app.rest.service;

import com.telvalio.app.model.ResponseGhost;
import com.telvalio.app.model.getLocation;
import com.telvalio.app.rest.model.ContactResponse;
import com.telvalio.app.rest.model.Data;
import com.telvalio.app.rest.model.FriendLocation;
import com.telvalio.app.rest.model.MainResponse;
import com.telvalio.app.rest.model.MyRequestResponse;
import com.telvalio.app.rest.model.ResponseCCTV;
import com.telvalio.app.rest.model.ResponseRegister;

import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

/**
 * The app's own backend. Paths are relative to UrlUtils.BASE_URL.
 */
public interface ApiService {

    // Registration: the number is the country code followed by the number, digits only.
    @FormUrlEncoded
    @POST("register")
    Call<ResponseRegister> postRegister(@Field("mobile_number") long mobileNumber,
                                        @Field("user_name") String userName,
                                        @Field("latitude") double latitude,
                                        @Field("longitude") double longitude,
                                        @Field("address") String address,
                                        @Field("batery_percentage") int bateryPercentage,
                                        @Field("charging_status") int chargingStatus,
                                        @Field("device_type") String deviceType,
                                        @Field("device_token") String deviceToken);

    // HTTP 200 for the right OTP, 400 otherwise.
    @FormUrlEncoded
    @POST("verify")
    Call<MainResponse> postVerify(@Field("user_id") int userId, @Field("otp") int otp);

    // contacts, friends and requestedByMe.
    @GET("contacts")
    Call<ContactResponse> getContactList(@Query("user_id") int userId);

    // JSON body {user_id, contacts: [{name, number}]}.
    @POST("contacts")
    Call<Data> postContactData(@Body RequestBody body);

    /**
     * The number goes as a String, unlike postRegister's long, so the caller's formatting reaches
     * the server as it is.
     */
    @FormUrlEncoded
    @POST("invite")
    Call<MainResponse> SendInvititation(@Field("user_id") int userId, @Field("mobile_number") String mobileNumber);

    /**
     * friend_id is the other user's int id, as in the approve, withdraw, location and remove calls
     * below.
     */
    @FormUrlEncoded
    @POST("requests/send")
    Call<MainResponse> postSendFriendRequest(@Field("user_id") int userId, @Field("friend_id") int friendId);

    // status 1 approves the friend's request, 0 refuses it.
    @FormUrlEncoded
    @POST("requests/approve")
    Call<MainResponse> postapproveRequest(@Field("user_id") int userId, @Field("friend_id") int friendId,
                                          @Field("status") int status);

    // Takes back a request the user sent.
    @FormUrlEncoded
    @POST("requests/withdraw")
    Call<MainResponse> postWithdrawRequest(@Field("user_id") int userId, @Field("friend_id") int friendId);

    // Sent and received requests.
    @GET("requests")
    Call<MyRequestResponse> getMyRequests(@Query("user_id") int userId);

    /**
     * Answers with the getLocation model, with the user id in the query string.
     */
    @GET("friends")
    Call<getLocation> getAllFriend(@Query("user_id") int userId);

    /**
     * Asks for one friend's location, with both ids sent as form fields.
     */
    @FormUrlEncoded
    @POST("friends/location")
    Call<FriendLocation> postfriendLocation(@Field("user_id") int userId, @Field("friend_id") int friendId);

    /**
     * Takes the same two ids as postSendFriendRequest.
     */
    @FormUrlEncoded
    @POST("friends/remove")
    Call<MainResponse> postRemoveFriend(@Field("user_id") int userId, @Field("friend_id") int friendId);

    /**
     * Sends the same location and battery fields as postRegister, keyed by user_id instead of a
     * phone number.
     */
    @FormUrlEncoded
    @POST("location")
    Call<MainResponse> postUpdateLocation(@Field("user_id") int userId,
                                          @Field("latitude") double latitude,
                                          @Field("longitude") double longitude,
                                          @Field("address") String address,
                                          @Field("batery_percentage") int bateryPercentage,
                                          @Field("charging_status") int chargingStatus);

    // JSON body {user_id, settings: [{friend_id, setting, hidden_time}]}.
    @POST("settings/friends")
    Call<MainResponse> postUpdateUserSettings(@Body RequestBody body);

    /**
     * A GET on the same path that postUpdateUserSettings posts to.
     */
    @GET("settings/friends")
    Call<ResponseGhost> getSettingsList(@Query("user_id") int userId);

    /**
     * Like postshare, the choice travels as a single int status field.
     */
    @FormUrlEncoded
    @POST("settings/notification")
    Call<MainResponse> postNotification(@Field("user_id") int userId, @Field("status") int status);

    /**
     * Each of the three switches is sent as its own int field.
     */
    @FormUrlEncoded
    @POST("settings/update")
    Call<MainResponse> postupdateSettings(@Field("user_id") int userId, @Field("is_location") int isLocation,
                                          @Field("is_battery") int isBattery, @Field("is_gps") int isGps);

    /**
     * Answers with ContactResponse, the same type as getContactList.
     */
    @GET("profile")
    Call<ContactResponse> getProfile(@Query("user_id") int userId);

    // The image part is a data URI ("data:image/png;base64,..."); empty keeps the picture.
    @Multipart
    @POST("profile")
    Call<MainResponse> uploadImage(@Part("user_id") RequestBody userId, @Part("name") RequestBody name,
                                   @Part("image") RequestBody image);

    // status 0 starts sharing (answers the link), 1 stops it.
    @FormUrlEncoded
    @POST("share")
    Call<MainResponse> postshare(@Field("user_id") int userId, @Field("status") int status);

    /**
     * The only call with no parameters at all.
     */
    @GET("cctv")
    Call<ResponseCCTV> getCCTVList();
}
