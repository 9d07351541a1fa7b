// Stand-in for the Sinch SDK's Call (the Sinch calling SDK is not served). A call starts in
// INITIATING, rings (PROGRESSING) once the main thread runs, and ends on hangup(). With no remote
// party it is never answered. Listeners are told of each change on the main thread.
package com.sinch.android.rtc.calling;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Call {

    private final String callId;
    private final String remoteUserId;
    private final List<CallListener> listeners = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private CallState state = CallState.INITIATING;

    public Call(String callId, String remoteUserId) {
        this.callId = callId;
        this.remoteUserId = remoteUserId;
        ring();
    }

    public String getCallId() {
        return callId;
    }

    public String getRemoteUserId() {
        return remoteUserId;
    }

    public CallState getState() {
        return state;
    }

    public void addCallListener(CallListener listener) {
        listeners.add(listener);
    }

    private void ring() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (state != CallState.INITIATING) return;
                state = CallState.PROGRESSING;
                for (CallListener l : new ArrayList<>(listeners)) l.onCallProgressing(Call.this);
            }
        });
    }

    public void hangup() {
        if (state == CallState.ENDED) return;
        state = CallState.ENDED;
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (CallListener l : new ArrayList<>(listeners)) l.onCallEnded(Call.this);
            }
        });
    }
}
