/*
 * Base activity that binds SinchService for its whole life, keeps the service's binder interface
 * for subclasses, and passes connect and disconnect events to two overridable hooks. It also
 * handles Back against its fragment back stack, fetches the contact list again with limited
 * retries, sends settings, and reads and writes the same private "Find me" preferences file that
 * the fragment helpers use. saveLoadedData here uses commit and blocks until stored, while the
 * boolean and int setters use apply. A subclass must call setActionBar for onBackPressed to
 * consult the fragment stack.
 */
package com.telvalio.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.telvalio.app.rest.FindMeApiAdapter;
import com.telvalio.app.rest.model.ContactResponse;
import com.telvalio.app.rest.model.Data;
import com.telvalio.app.rest.model.MainResponse;
import com.telvalio.app.sinchcall.SinchService;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements ServiceConnection itself, so the activity is both the caller of bindService and the
 * connection later given to unbindService.
 */
public class BaseFragmentActivity extends FragmentActivity implements ServiceConnection {

    private String TAG = "BaseFragmentActivity";
    private ImageView imgCostalMenu;
    private SharedPreferences mPrefs;
    /**
     * This activity's own manager. It is null until setActionBar runs, and until then
     * onBackPressed skips its stack check.
     */
    private FragmentManager fragmentManager;
    /**
     * Binder cast in onServiceConnected; it is null before the connection arrives and after a
     * disconnect, so callers of getSinchServiceInterface must check for null.
     */
    private SinchService.SinchServiceInterface mSinchServiceInterface;
    /**
     * Failed contact list requests in a row; an answer with data resets it.
     */
    private int mContactRetries = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Binding through the application context ties the connection to the app rather than this
        // activity, so onDestroy unbinds it. BIND_AUTO_CREATE starts the service if it is not
        // running.
        getApplicationContext().bindService(new Intent(this, SinchService.class), this,
                Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // Unbinds through the same application context and the same connection object used in
        // onCreate.
        getApplicationContext().unbindService(this);
        super.onDestroy();
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        // Compares class names so only SinchService's binder is cast; the field is set before the
        // hook, so an override of onServiceConnected() can already read it.
        if (SinchService.class.getName().equals(componentName.getClassName())) {
            mSinchServiceInterface = (SinchService.SinchServiceInterface) iBinder;
            onServiceConnected();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        // The framework calls this when the service's process is lost, not on unbindService; the
        // field is cleared before the hook, so overrides see null.
        if (SinchService.class.getName().equals(componentName.getClassName())) {
            mSinchServiceInterface = null;
            onServiceDisconnected();
        }
    }

    /**
     * Empty by default; this no-argument form is separate from the ServiceConnection method of the
     * same name.
     */
    protected void onServiceConnected() {
        // for subclasses
    }

    protected void onServiceDisconnected() {
        // for subclasses
    }

    public SinchService.SinchServiceInterface getSinchServiceInterface() {
        return mSinchServiceInterface;
    }

    /**
     * Replaces the interface from outside; a later connect or disconnect callback overwrites
     * whatever was set.
     */
    public void setmSinchServiceInterface(SinchService.SinchServiceInterface mSinchServiceInterface) {
        this.mSinchServiceInterface = mSinchServiceInterface;
    }

    protected void setActionBar() {
        // Only stores the support manager; without this call onBackPressed neither finishes on an
        // empty stack nor hides the keyboard itself.
        fragmentManager = getSupportFragmentManager();
    }

    private OnClickListener defaultBackClick = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // The keyboard is hidden first, then the same path as the Back key runs.
            hideKeyBoard();
            onBackPressed();
        }
    };

    private OnClickListener defaultDoneClick = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Closes the activity outright, without walking the back stack.
            hideKeyBoard();
            finish();
        }
    };

    @Override
    public void onBackPressed() {
        try {
            // super pops first. A stack that was empty before the pop finishes the activity, and
            // any exception also finishes it.
            int entries = fragmentManager == null ? 0 : fragmentManager.getBackStackEntryCount();
            super.onBackPressed();
            if (fragmentManager != null) {
                // With one entry before, super pops it, entries is 1 and only the keyboard is
                // hidden; with zero entries finish runs.
                if (entries < 1) {
                    finish();
                } else {
                    hideKeyBoard();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            finish();
        }
    }

    //Update settings
    protected void PostNotificationSetting(int isLocation, int isBattery, int isGps) {
        // The stored "userId" must parse as an int; a missing key throws NumberFormatException
        // before any request is made.
        int tempUserId  = Integer.parseInt(getLoadedData("userId"));

        // Location, battery and GPS flags go as three ints with the user id; the reply changes
        // nothing and a failure is only logged.
        Call<MainResponse> call = FindMeApiAdapter.getApiService(). postupdateSettings(tempUserId, isLocation, isBattery, isGps);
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

    //Get Contact List
    protected void getAllContactDetail(int mUserId) {

        // Retries 5 s later, at most 3 times in a row, the same as the fragment version, until a
        // body with data arrives.
        final Call<ContactResponse> call = FindMeApiAdapter.getApiService(). getContactList(mUserId);
        call.enqueue(new Callback<ContactResponse>() {
            @Override
            public void onResponse(Call<ContactResponse> call, Response<ContactResponse> response) {
                final int statusCode = response.code();
                if(response.body() != null && response.body().getData() != null) {
                    // A good answer resets this activity's own counter, which is separate from any
                    // fragment's counter.
                    mContactRetries = 0;
                    Data mainObj =  response.body().getData();
                    Gson gson = new GsonBuilder().create();
                    JsonObject myCustomObject = gson.toJsonTree(mainObj).getAsJsonObject();
                    saveLoadedData("getContactList",myCustomObject.toString());
                }else if (mContactRetries++ < 3)
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            getAllContactDetail(mUserId);
                        }
                    }, 5000);
            }
            @Override
            public void onFailure(Call<ContactResponse> call, Throwable t) {
                final String err =t.toString();
                Log.e(TAG,err);
                // The old value is tested before the increment, so counts 0, 1 and 2 retry; after
                // that no call retries until an answer with data resets the counter.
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

    protected void saveLoadedData(String key, String value) {
        mPrefs = getSharedPreferences("Find me", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = mPrefs.edit();
        edit.putString(key, value);
        // commit blocks until the file is written, so a value saved here is on disk when the
        // method returns.
        edit.commit();
    }

    protected String getLoadedData(String key) {
        mPrefs = getSharedPreferences("Find me", Context.MODE_PRIVATE);
        // A missing key gives "", which callers such as PostNotificationSetting cannot parse as a
        // number.
        return mPrefs.getString(key, "");
    }

    protected boolean isLoggedIn() {
        mPrefs = getSharedPreferences("Find me", Context.MODE_PRIVATE);
        return mPrefs.getBoolean("isLoggedIn", false);
    }

    protected void setLoggedIn(boolean bool) {
        mPrefs = getSharedPreferences("Find me", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = mPrefs.edit();
        edit.putBoolean("isLoggedIn", bool);
        edit.apply();
    }

    /**
     * Unlike the fragment version it uses this activity as the Context, so it needs no setup call.
     */
    protected boolean isBoolean(String key) {
        mPrefs = getSharedPreferences("Find me", Context.MODE_PRIVATE);
        return mPrefs.getBoolean(key, false);
    }

    protected void setBoolean(boolean value, String key) {
        mPrefs = getSharedPreferences("Find me", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = mPrefs.edit();
        edit.putBoolean(key, value);
        edit.apply();
    }

    protected int getPrefInt(String key) {
        mPrefs = getSharedPreferences("Find me", Context.MODE_PRIVATE);
        // A missing key gives 0; a key stored as another type makes getInt throw
        // ClassCastException.
        return mPrefs.getInt(key, 0);
    }

    protected void setPrefInt(String key, int value) {
        mPrefs = getSharedPreferences("Find me", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = mPrefs.edit();
        edit.putInt(key, value);
        edit.apply();
    }

    protected boolean isEmptyString(String edtext) {
        // null, "" and whitespace-only text give true.
        return edtext == null || edtext.trim().length() == 0;
    }

    protected void showKeyBoard(Dialog dialog) {
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    protected void hideKeyBoard() {

        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            // getCurrentFocus is null when no view has focus; the NullPointerException is
            // swallowed and the keyboard is left as it is.
            imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(),0);
        } catch (Exception ex) {
        }
    }

    protected void hideKeyBoard(View v) {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        } catch (Exception ex) {
        }
    }

    protected void hideKeyBoard(EditText edtWrite) {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            // Unlike the fragment version, the field keeps its focus; any exception is swallowed.
            imm.hideSoftInputFromWindow(edtWrite.getWindowToken(), 0);
        } catch (Exception ex) {
        }
    }

}
