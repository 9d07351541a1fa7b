package com.telvalio.app.sinchcall;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;

import com.sinch.android.rtc.SinchClient;
import com.sinch.android.rtc.calling.Call;

/**
 * Bound service that holds the calling client. The client runs as the signed-in user, whose id is
 * the "userId" saved in the "Find me" preferences; it starts on the first use after sign-in.
 */
public class SinchService extends Service {

    private final SinchServiceInterface mBinder = new SinchServiceInterface();
    private SinchClient mSinchClient;

    @Override
    public IBinder onBind(Intent intent) {
        startClient();
        return mBinder;
    }

    @Override
    public void onDestroy() {
        if (mSinchClient != null) {
            mSinchClient.terminate();
            mSinchClient = null;
        }
        super.onDestroy();
    }

    /**
     * Starts the client unless it runs already. Without a signed-in user it stays stopped.
     */
    private boolean startClient() {
        if (mSinchClient != null && mSinchClient.isStarted()) return true;
        String userId = getSharedPreferences("Find me", MODE_PRIVATE).getString("userId", "");
        if (TextUtils.isEmpty(userId)) return false;
        mSinchClient = new SinchClient(this, userId);
        mSinchClient.start();
        return true;
    }

    public class SinchServiceInterface extends Binder {

        /**
         * Places a call to userId. Returns null when the client can't start (no signed-in user);
         * throws MissingPermissionException without the microphone permission.
         */
        public Call callUser(String userId) {
            if (!startClient()) return null;
            return mSinchClient.callUser(userId);
        }

        /**
         * The running call with this id, or null.
         */
        public Call getCall(String callId) {
            if (mSinchClient == null) return null;
            return mSinchClient.getCall(callId);
        }
    }
}
