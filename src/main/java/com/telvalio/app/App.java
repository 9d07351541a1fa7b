package com.telvalio.app;

import android.app.Application;

/**
 * The application, kept so that helpers called without a Context can reach it.
 */
public class App extends Application {

    private static App sInstance;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
    }

    public static App getInstance() {
        return sInstance;
    }
}
