/*
 * Supplies shared helpers for the app's fragments: Retrofit calls through FindMeApiAdapter for the
 * contact list, settings, notifications and location updates, plus fragment swaps, keyboard
 * control, an info dialog and map marker bitmaps. Every preference helper reads or writes the one
 * private file "Find me", so a value saved here under "userId", "userName" or "getContactList" is
 * what the other helpers read back. Many helpers go through mActivity, which only setActionBar
 * assigns, so a subclass must call setActionBar before using them; isBoolean and setBoolean take
 * their own Context instead. Results arrive through enqueue callbacks, and only the contact list
 * answer writes preferences.
 */
package com.telvalio.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvalio.app.rest.FindMeApiAdapter;
import com.telvalio.app.rest.model.ContactResponse;
import com.telvalio.app.rest.model.Data;
import com.telvalio.app.rest.model.FriendLocationData;
import com.telvalio.app.rest.model.MainResponse;
import com.telvalio.app.utils.Utils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Extends the support-library Fragment, so getFragmentManager and getChildFragmentManager here
 * return support managers, the same kind that mActivity.getSupportFragmentManager gives.
 */
public class BaseFragment extends Fragment {
    private static final String TAG = "Base Acivity";
    /**
     * Host activity given to setActionBar; it is null until that call, so helpers that read it
     * before then throw NullPointerException unless they catch it.
     */
    protected FragmentActivity mActivity;
    /**
     * Fetched again from "Find me" on every preference call, so it carries no value from one call
     * to the next.
     */
    private SharedPreferences mPrefs;
    /**
     * Only PostArrayDetail assigns it, from the stored "userId"; getAllContactDetail's parameter
     * of the same name hides this field inside that method.
     */
    int mUserId = 0;
    /**
     * user_name, address, batery_percentage and charging_status hold whatever the last
     * sendToServer call computed; the values written here only apply before the first call.
     */
    String user_name = "";
    String address = "";
    int batery_percentage = 10;
    int charging_status = 1;
    /**
     * Failed contact list requests in a row; an answer with data resets it.
     */
    int mContactRetries = 0;

    /**
     * Only stores the activity and touches no action bar; call it before any helper that uses
     * mActivity.
     */
    protected void setActionBar(FragmentActivity activity) {
        this.mActivity = activity;
    }

    //Get Contact List
    protected void getAllContactDetail(int mUserId) {

        // A failed call or a null body or data re-issues the same request 5 s later, at most 3
        // times in a row.
        final Call<ContactResponse> call = FindMeApiAdapter.getApiService(). getContactList(mUserId);
        call.enqueue(new Callback<ContactResponse>() {
            @Override
            public void onResponse(Call<ContactResponse> call, Response<ContactResponse> response) {
                final int statusCode = response.code();
                // Both the body and its data must be non-null; an HTTP error status gives Retrofit
                // a null body, so it counts as a failed try and takes the retry path.
                if(response.body() != null && response.body().getData() != null) {
                    mContactRetries = 0;
                    // The Data object is turned back into a JSON tree with a default Gson and
                    // stored as one string under "getContactList", replacing the earlier list in
                    // full; readers must parse that string again.
                    Data mainObj =  response.body().getData();
                    Gson gson = new GsonBuilder().create();
                    JsonObject myCustomObject = gson.toJsonTree(mainObj).getAsJsonObject();
                    saveLoadedData("getContactList",myCustomObject.toString());
                }else if (mContactRetries++ < 3)
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The retry uses the captured parameter, not the field, so it asks
                            // again for the same user id.
                            getAllContactDetail(mUserId);
                        }
                    }, 5000);
            }
            @Override
            public void onFailure(Call<ContactResponse> call, Throwable t) {
                final String err =t.toString();
                Log.e(TAG,err);
                // Worked count: the test reads the old value and then adds one, so counts 0, 1 and
                // 2 schedule a retry and 3 stops, giving at most four requests. The counter then
                // stays above 3 until an answer with data sets it to 0, so later calls that fail
                // also get no retry.
                if (mContactRetries++ < 3)
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            getAllContactDetail(mUserId);
                        }
                    }, 5000);
            }
        });
    }

    //Setting Update
    protected void PostArrayDetail(JSONArray data) {
        // The stored "userId" must be a decimal integer string; otherwise, including when the key
        // is missing, parseInt throws NumberFormatException before any request is built.
        mUserId  = Integer.parseInt(getLoadedData("userId"));
        JSONObject jsonObject = new JSONObject();
        try {
            // For user id 7 the body is an object with user_id 7 and the passed array under
            // settings, unchanged. If a put failed, the partly filled object would still be sent.
            jsonObject.put("user_id",mUserId);
            jsonObject.put("settings",data);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // String.valueOf calls JSONObject.toString, giving compact JSON text; the media type makes
        // it go out as a raw UTF-8 JSON request body.
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),String.valueOf(jsonObject));
        Call<MainResponse> call = FindMeApiAdapter.getApiService(). postUpdateUserSettings(body);
        // Nothing in the app changes on the answer; a transport failure is only logged under TAG.
        call.enqueue(new Callback<MainResponse>() {
            @Override
            public void onResponse(Call<MainResponse> call, Response<MainResponse> response) {
                final int statusCode = response.code();
            }

            @Override
            public void onFailure(Call<MainResponse> call, Throwable t) {
                final String err =t.toString();
                Log.e(TAG,err);
            }
        });
    }

    //Notification setting
    protected void PostNotificationSetting(int status) {
        // Reads the id fresh from preferences instead of the mUserId field, so it does not depend
        // on PostArrayDetail having run; the same parseInt rule applies.
        int tempUserId  = Integer.parseInt(getLoadedData("userId"));

        // User id and status go as two separate arguments; how they are encoded is set by the API
        // interface.
        Call<MainResponse> call = FindMeApiAdapter.getApiService(). postNotification(tempUserId, status);
        call.enqueue(new Callback<MainResponse>() {
            @Override
            public void onResponse(Call<MainResponse> call, Response<MainResponse> response) {
                final int statusCode = response.code();
            }

            @Override
            public void onFailure(Call<MainResponse> call, Throwable t) {
                final String err =t.toString();
                Log.e(TAG,err);
            }
        });
    }

    /**
     * Doubles are appended with Java's default formatting, so start 12.5, 77.25 and end 13.0, 80.0
     * give the query saddr=12.5,77.25&daddr=13.0,80.0.
     */
    protected void showDirections(Context context, double start_latitude, double start_longitude, double destination_latitude, double destination_longitude) {
        Intent direct = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?saddr=" + start_latitude + "," + start_longitude + "&daddr=" + destination_latitude + "," + destination_longitude));
        // setClassName makes the intent explicit for Google Maps' MapsActivity, so no chooser
        // appears and the Maps app must be installed for startActivity to succeed.
        direct.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
        context.startActivity(direct);
    }

    /**
     * Callers pass ready-made text such as "12.5,77.25"; Uri.parse keeps it as given, so a value
     * holding '&' would start a new query parameter.
     */
    protected void showDirections(Context context, String mylocation, String location) {
        Intent direct = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?saddr=" + mylocation + "&daddr=" + location));
        direct.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
        context.startActivity(direct);
    }

    public void popFragmentAll() {
        // A null name with POP_BACK_STACK_INCLUSIVE pops every entry of this fragment's child
        // manager; the pop is queued and runs asynchronously, not before this method returns.
        getChildFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    protected String getUserEmailID() {
        // A missing key gives "".
        return mActivity.getSharedPreferences("Find me", Context.MODE_PRIVATE).getString("EmailID", "");
    }

    protected String getLoginUserID() {
        return mActivity.getSharedPreferences("Find me", Context.MODE_PRIVATE).getString("LoginUserID", "");
    }

    protected String getUserPhone() {
        return mActivity.getSharedPreferences("Find me", Context.MODE_PRIVATE).getString("Phone", "");
    }

    /**
     * Stays false until setLoggedIn(true) has stored the flag.
     */
    protected boolean isLoggedIn() {
        return mActivity.getSharedPreferences("Find me", Context.MODE_PRIVATE).getBoolean("isLoggedIn", false);
    }

    protected void setLoggedIn(boolean bool) {
        mPrefs = mActivity.getSharedPreferences("Find me", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mPrefs.edit();
        // apply updates the in-memory map at once and writes the file later, so a following
        // isLoggedIn already sees the new value.
        editor.putBoolean("isLoggedIn", bool);
        editor.apply();
    }

    protected void showKeyBoard(Dialog dialog) {
        // Only sets the window's soft-input state, so the keyboard shows when the dialog window
        // takes focus.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    protected void hideKeyBoard(View v) {
        try {
            // Any exception, including a NullPointerException while mActivity is still null, is
            // swallowed, so the call then does nothing.
            InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        } catch (Exception ex) {
        }
    }

    protected void hideKeyBoard(EditText edtWrite) {

        try {
            // Focus is dropped from the field before hiding, so it no longer stands as the active
            // input.
            edtWrite.clearFocus();
            InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(edtWrite.getWindowToken(), 0);
        } catch (Exception ex) {
        }
    }

    protected void setFragment(Fragment fragment, String tag) {
        if (fragment == null) {
            return;
        }
        // Uses the manager this fragment is attached to and adds no back-stack entry, so Back
        // cannot return to the replaced fragment; unlike changeFragment, an IllegalStateException
        // from commit reaches the caller.
        getFragmentManager().beginTransaction().replace(R.id.fragment, fragment).commit();
    }

    protected void changeFragment(Fragment fragment, String tag) {
        if (fragment == null) {
            return;
        }
        try {
            FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // Animations must be set before replace to apply to it; trans_left_in plays on the
            // entering fragment and trans_left_out on the leaving one.
            transaction.setCustomAnimations(R.anim.trans_left_in, R.anim.trans_left_out);
            // The entry lets back() or the Back key restore the replaced fragment, and the tag
            // names it for popBackStack by name.
            transaction.addToBackStack(tag);
            // commit after the activity has saved its state throws IllegalStateException; the
            // catch drops the switch silently.
            transaction.replace(R.id.fragment, fragment).commit();
        } catch (IllegalStateException e) {
        }
    }

    protected void changeFragment(Fragment fragment, Bundle bundle, String tag) {
        if (fragment == null) {
            return;
        }
        // Arguments go on before the transaction; this overload sets no animation and lets an
        // IllegalStateException from commit reach the caller.
        fragment.setArguments(bundle);
        FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.addToBackStack(tag);
        transaction.replace(R.id.fragment, fragment).commit();
    }

    public void popBack() {
        // Clears the activity's stack, the one changeFragment fills, undoing every stacked replace
        // and leaving the fragment that was shown before the first changeFragment.
        mActivity.getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    private OnClickListener defaultBackClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            back();
        }
    };

    public void back() {
        // getFragmentManager is null while this fragment is detached, and then nothing happens;
        // the test uses this fragment's manager but the pop acts on the activity's.
        if (getFragmentManager() != null) {
            // An empty stack leaves nothing to return to, so the activity closes; otherwise one
            // entry is popped, for example two stacked fragments become one.
            if (mActivity.getSupportFragmentManager().getBackStackEntryCount() == 0) {
                mActivity.finish();
            } else {
                mActivity.getSupportFragmentManager().popBackStack();
            }
        }
    }

    protected void dialog_info(Context context, String title, String msg) {
        // Not cancelable, so neither Back nor a touch outside closes it; only the OK button's
        // listener dismisses it.
        final Dialog dialog = new Dialog(context, R.style.DialogSlideAnim);
        // requestWindowFeature must come before setContentView; the framework rejects it once
        // content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_msg_info);
        dialog.setCancelable(false);
        OnClickListener okClick = new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        };
        ((TextView) dialog.findViewById(R.id.title)).setText(title);
        ((TextView) dialog.findViewById(R.id.message)).setText(msg);
        dialog.findViewById(R.id.okBtn).setOnClickListener(okClick);
        dialog.show();
    }

    protected void sendToServer(Location location, int userId) {
        JSONObject jsonParam_one;
        // The address comes from the coordinates passed as strings and is kept in the address
        // field as well as sent.
        address = Utils.GetAddress(mActivity, String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()));

        // charging_status becomes 1 when Utils.isConnected(mActivity) returns true and 0
        // otherwise.
        if (Utils.isConnected(mActivity)) {
            charging_status = 1;
        } else {
            charging_status = 0;
        }
        batery_percentage = Utils.getBatteryPercentage(mActivity);
        // Falls back to "" when "userName" was never stored.
        user_name = getLoadedData("userName");
        jsonParam_one = new JSONObject();
        try {
            jsonParam_one.put("user_id",userId);
            jsonParam_one.put("latitude",location.getLatitude());
            jsonParam_one.put("longitude",location.getLongitude());
            jsonParam_one.put("address",address);
            jsonParam_one.put("profile_picture","demo.png");
            jsonParam_one.put("name",user_name);
            jsonParam_one.put("batery_percentage",batery_percentage);
            jsonParam_one.put("charging_status",charging_status);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Sends the user id, both coordinates, address, battery percentage and charging flag as
        // separate arguments; the reply changes nothing and a failure is logged.
        Call<MainResponse> call = FindMeApiAdapter.getApiService().postUpdateLocation(userId, location.getLatitude(), location.getLongitude(), address, batery_percentage, charging_status);
        call.enqueue(new Callback<MainResponse>() {
            @Override
            public void onResponse(Call<MainResponse> call, Response<MainResponse> response) {
                final int statusCode = response.code();
            }

            @Override
            public void onFailure(Call<MainResponse> call, Throwable t) {
                final String err = t.toString();
                Log.e(TAG, err);
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Gives 0 when the fragment is detached; otherwise the theme's actionBarSize in pixels.
     */
    protected int getActionBarSize() {
        Activity activity = getActivity();
        if (activity == null) {
            return 0;
        }
        TypedValue tv = new TypedValue();
        int[] abSzAttr = new int[] { R.attr.actionBarSize };
        TypedArray a = activity.obtainStyledAttributes(tv.data, abSzAttr);
        // -1 is returned when the lookup yields no dimension.
        int size = a.getDimensionPixelSize(0, -1);
        // The value is read before recycle, which returns the TypedArray to the pool; it must not
        // be touched after this line.
        a.recycle();
        return size;
    }

    protected int getScreenHeight() {
        Activity activity = getActivity();
        if (activity == null) {
            return 0;
        }
        // Height of the content view in pixels, which stays 0 until the first layout pass has run.
        return activity.findViewById(android.R.id.content).getHeight();
    }

    protected void saveLoadedData(String key, String value) {
        mPrefs = mActivity.getSharedPreferences("Find me", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = mPrefs.edit();
        edit.putString(key, value);
        // apply writes asynchronously, unlike setProfileImageUpdate, which uses commit.
        edit.apply();
    }

    protected String getLoadedData(String key) {
        mPrefs = mActivity.getSharedPreferences("Find me", Context.MODE_PRIVATE);
        // A missing key gives "".
        return mPrefs.getString(key, "");
    }

    protected boolean isBoolean(Context context, String key) {
        // Takes its own Context, so it works before setActionBar; it still replaces mPrefs.
        mPrefs = context.getSharedPreferences("Find me", Context.MODE_PRIVATE);
        return mPrefs.getBoolean(key, false);
    }

    protected void setBoolean(Context context, boolean value, String key) {
        mPrefs = context.getSharedPreferences("Find me", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = mPrefs.edit();
        edit.putBoolean(key, value);
        edit.apply();
    }

    protected boolean isProfileImageUpdate() {
        mPrefs = mActivity.getSharedPreferences("Find me", Context.MODE_PRIVATE);
        return mPrefs.getBoolean("isProfileImageUpdate", false);
    }

    protected void setProfileImageUpdate(boolean bool) {
        mPrefs = mActivity.getSharedPreferences("Find me", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = mPrefs.edit();
        edit.putBoolean("isProfileImageUpdate", bool);
        // commit writes synchronously on the calling thread and returns whether it succeeded; that
        // result is not read here.
        edit.commit();
    }

    protected boolean isEmptyString(String edtext) {
        // null, "" and "   " give true; " a " gives false because trim leaves one character.
        return edtext == null || edtext.trim().length() == 0;
    }

    /**
     * Draws the multi_profile layout off screen into a new bitmap. With no picture the user name
     * shows as 12sp text and the image is hidden; with a picture the image shows and the text is
     * hidden. Each call inflates a fresh view.
     */
    protected Bitmap getMarkerBitmapFromView(Context context, Bitmap income_bitmap, FriendLocationData multiLocationMe) {

        if(income_bitmap == null){
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with no parent, so the root's layout_ attributes are dropped and it sizes
            // to its content.
            View customMarkerView = inflater.inflate(R.layout.multi_profile, null);

            ImageView markerImageView =   (ImageView) customMarkerView.findViewById(R.id.image);
            TextView markerTxt =   (TextView) customMarkerView.findViewById(R.id.amu_text);

            markerTxt.setVisibility(View.VISIBLE);
            markerImageView.setVisibility(View.GONE);
            markerTxt.setText(multiLocationMe.getUserName());
            markerTxt.setTextSize(12);
            // UNSPECIFIED used as a whole spec means size 0 with no limit, so each side takes the
            // view's wanted size; layout then places it at that size from 0,0 so draw has bounds.
            customMarkerView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            customMarkerView.layout(0,0, customMarkerView.getMeasuredWidth(), customMarkerView.getMeasuredHeight());
            customMarkerView.buildDrawingCache();
            // createBitmap needs a width and height above 0, so a layout that measures empty
            // throws IllegalArgumentException; ARGB_8888 keeps transparency around the marker.
            Bitmap returnedBitmap = Bitmap.createBitmap(customMarkerView.getMeasuredWidth(), customMarkerView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(returnedBitmap);
            canvas.drawColor(Color.WHITE, PorterDuff.Mode.SRC_IN);
            Drawable drawable = customMarkerView.getBackground();
            if (drawable != null)
                drawable.draw(canvas);
            // view.draw paints the whole inflated tree, text or image, onto the bitmap's canvas.
            customMarkerView.draw(canvas);
            return returnedBitmap;

        }else {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View customMarkerView = inflater.inflate(R.layout.multi_profile, null);

            ImageView markerImageView =   (ImageView) customMarkerView.findViewById(R.id.image);
            // The passed bitmap is shown as is and is neither copied nor recycled here; the caller
            // keeps it.
            markerImageView.setImageBitmap(income_bitmap);

            TextView markerTxt =   (TextView) customMarkerView.findViewById(R.id.amu_text);
            markerTxt.setVisibility(View.GONE);

            customMarkerView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            customMarkerView.layout(0,0, customMarkerView.getMeasuredWidth(), customMarkerView.getMeasuredHeight());
            customMarkerView.buildDrawingCache();
            Bitmap returnedBitmap = Bitmap.createBitmap(customMarkerView.getMeasuredWidth(), customMarkerView.getMeasuredHeight(),Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(returnedBitmap);
            Paint myPaint = new Paint();
            myPaint.setTextSize(0);
            myPaint.setColor(Color.BLACK);
            canvas.drawColor(Color.WHITE, PorterDuff.Mode.SRC_IN);
            Drawable drawable = customMarkerView.getBackground();
            if (drawable != null)
                drawable.draw(canvas);
            customMarkerView.draw(canvas);
            return returnedBitmap;
        }
    }

    /**
     * Renders the same way as the FriendLocationData overload, but the label text is name itself;
     * a null name leaves the TextView showing empty text.
     */
    protected Bitmap getMarkerBitmapFromView(Context context, Bitmap income_bitmap, String name) {

        if(income_bitmap == null){

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View customMarkerView = inflater.inflate(R.layout.multi_profile, null);

            ImageView markerImageView =   (ImageView) customMarkerView.findViewById(R.id.image);
            TextView markerTxt =   (TextView) customMarkerView.findViewById(R.id.amu_text);

            markerTxt.setVisibility(View.VISIBLE);
            markerImageView.setVisibility(View.GONE);
            markerTxt.setText(name);
            markerTxt.setTextSize(12);
            customMarkerView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            customMarkerView.layout(0,0, customMarkerView.getMeasuredWidth(), customMarkerView.getMeasuredHeight());
            customMarkerView.buildDrawingCache();
            Bitmap returnedBitmap = Bitmap.createBitmap(customMarkerView.getMeasuredWidth(), customMarkerView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(returnedBitmap);
            canvas.drawColor(Color.WHITE, PorterDuff.Mode.SRC_IN);
            Drawable drawable = customMarkerView.getBackground();
            if (drawable != null)
                drawable.draw(canvas);
            customMarkerView.draw(canvas);
            return returnedBitmap;

        }else {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View customMarkerView = inflater.inflate(R.layout.multi_profile, null);

            ImageView markerImageView =   (ImageView) customMarkerView.findViewById(R.id.image);
            markerImageView.setImageBitmap(income_bitmap);

            TextView markerTxt =   (TextView) customMarkerView.findViewById(R.id.amu_text);
            markerTxt.setVisibility(View.GONE);
            customMarkerView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            customMarkerView.layout(0,0, customMarkerView.getMeasuredWidth(), customMarkerView.getMeasuredHeight());
            customMarkerView.buildDrawingCache();
            Bitmap returnedBitmap = Bitmap.createBitmap(customMarkerView.getMeasuredWidth(), customMarkerView.getMeasuredHeight(),Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(returnedBitmap);
            Paint myPaint = new Paint();
            myPaint.setTextSize(0);
            myPaint.setColor(Color.BLACK);
            canvas.drawColor(Color.WHITE, PorterDuff.Mode.SRC_IN);
            Drawable drawable = customMarkerView.getBackground();
            if (drawable != null)
                drawable.draw(canvas);
            customMarkerView.draw(canvas);
            return returnedBitmap;
        }
    }


}
