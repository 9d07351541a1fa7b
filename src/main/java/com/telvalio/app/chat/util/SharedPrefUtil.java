/*
 * Reads and writes string, int and boolean values in one private SharedPreferences file, named by
 * APP_PREFS, through the Context it was built with. Each method fetches that file from the Context
 * again before using it, so calls need no setup beyond the constructor and can come in any order.
 */
package com.telvalio.app.chat.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefUtil {
    /**
     * Every method uses this file name, so changing it would leave previously saved values unread.
     */
    private static final String APP_PREFS = "Find me";
    private SharedPreferences mSharedPreferences;
    private SharedPreferences.Editor mEditor;
    private Context mContext;

    public SharedPrefUtil(Context context){
        mContext = context;
    }

    /**
     * commit writes to disk synchronously on the calling thread before returning; its success flag
     * is dropped because the method returns void.
     */
    public void saveString( String key, String value){
        mSharedPreferences = mContext.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
        mEditor = mSharedPreferences.edit();
        mEditor.putString(key, value);
        mEditor.commit();
    }
    public void saveInt( String key, int value){
        mSharedPreferences = mContext.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
        mEditor = mSharedPreferences.edit();
        mEditor.putInt(key, value);
        mEditor.commit();
    }
    public void saveBoolean( String key, boolean value){
        mSharedPreferences = mContext.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
        mEditor = mSharedPreferences.edit();
        mEditor.putBoolean(key, value);
        mEditor.commit();
    }

    public String getString(String key){
        mSharedPreferences = mContext.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
        // A missing key gives null here; the other getters without a default give 0 for ints and
        // false for booleans.
        return mSharedPreferences.getString(key,null);
    }

    public String getString(String key, String defValue){
        mSharedPreferences = mContext.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
        return mSharedPreferences.getString(key, defValue);
    }
    public int getInt(String key){
        mSharedPreferences = mContext.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
        return mSharedPreferences.getInt(key, 0);
    }

    public int getInt(String key, int defValue){
        mSharedPreferences = mContext.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
        return mSharedPreferences.getInt(key, defValue);
    }

    public boolean getBoolean(String key){
        mSharedPreferences = mContext.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
        return mSharedPreferences.getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean defValue){
        mSharedPreferences = mContext.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
        return mSharedPreferences.getBoolean(key, defValue);
    }

    /**
     * Removes every key in the file. Unlike the save methods it uses apply, which updates memory
     * at once and writes to disk in the background.
     */
    public void clear(){
        mSharedPreferences = mContext.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
        mSharedPreferences.edit().clear().apply();
    }
}
