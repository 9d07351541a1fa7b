package com.telvalio.app.rest;

/**
 * Upload progress. SettingsFragment implements the callbacks; nothing in the app creates a
 * progress body, so only the callbacks are here.
 */
public class ProgressRequestBody {

    public interface UploadCallbacks {
        void onProgressUpdate(int percentage);

        void onError();

        void onFinish();
    }
}
