// Stand-in for the Sinch SDK's calling client (the Sinch calling service is not served). It places
// calls for the signed-in user and keeps them by id. There is no calling network: a placed call
// rings (PROGRESSING) until it is hung up or the client is terminated.
package com.sinch.android.rtc;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import com.sinch.android.rtc.calling.Call;
import com.sinch.android.rtc.calling.CallState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class SinchClient {

    private final Context context;
    private final String localUserId;
    private final Map<String, Call> calls = new HashMap<>();
    private boolean started;

    public SinchClient(Context context, String localUserId) {
        this.context = context.getApplicationContext();
        this.localUserId = localUserId;
    }

    public void start() {
        started = true;
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * Places a call to remoteUserId. Calling needs the microphone, so without RECORD_AUDIO this
     * throws MissingPermissionException.
     */
    public Call callUser(String remoteUserId) {
        if (!started) {
            throw new IllegalStateException("SinchClient not started");
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            throw new MissingPermissionException(Manifest.permission.RECORD_AUDIO);
        }
        Call call = new Call(UUID.randomUUID().toString(), remoteUserId);
        calls.put(call.getCallId(), call);
        return call;
    }

    /**
     * The call with this id, or null when there is none or it has ended.
     */
    public Call getCall(String callId) {
        Call call = calls.get(callId);
        if (call != null && call.getState() == CallState.ENDED) {
            calls.remove(callId);
            return null;
        }
        return call;
    }

    /**
     * Stops the client; every call it still holds ends.
     */
    public void terminate() {
        started = false;
        for (Call call : new ArrayList<>(calls.values())) {
            call.hangup();
        }
        calls.clear();
    }
}
