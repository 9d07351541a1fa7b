/*
 * Sets up an outgoing-call screen in two phases. onCreate reads the call id and friend id from the
 * intent, shows the id, and starts an asynchronous name lookup in Firebase. onServiceConnected
 * later fetches the Call and registers this activity as its listener. From then on the
 * CallListener callbacks drive the state label, and both the hang-up button and onCallEnded finish
 * the activity.
 */
package com.telvalio.app.sinchcall;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.telvalio.app.BaseFragmentActivity;
import com.telvalio.app.R;
import com.telvalio.app.model.Users;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.sinch.android.rtc.calling.Call;
import com.sinch.android.rtc.calling.CallListener;
import com.sinch.android.rtc.calling.CallState;

/**
 * Screen of an outgoing call. It takes the call "CALL_ID" from SinchService once bound, shows the
 * friend "userId" and the call's state, and closes when the call ends on either side.
 */
public class CallScreenActivity extends BaseFragmentActivity implements CallListener {

    private String mCallId;
    /**
     * Stays null until onServiceConnected finds the call; endCall checks it because the button can
     * be pressed before that.
     */
    private Call mCall;
    private TextView mCallerName;
    private TextView mCallState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_screen);
        mCallerName = (TextView) findViewById(R.id.remoteUser);
        mCallState = (TextView) findViewById(R.id.callState);
        mCallId = getIntent().getStringExtra("CALL_ID");
        String friendId = getIntent().getStringExtra("userId");
        // The raw id is shown first so the label is not empty while the name loads.
        mCallerName.setText(friendId);
        showFriendName(friendId);

        findViewById(R.id.hangupButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                endCall();
            }
        });
    }

    @Override
    protected void onServiceConnected() {
        mCall = getSinchServiceInterface().getCall(mCallId);
        if (mCall == null) {
            // The call is gone already
            finish();
            return;
        }
        // Registering here is what lets onCallEnded close the screen when the other side hangs up.
        mCall.addCallListener(this);
        showState(mCall.getState());
    }

    private void endCall() {
        if (mCall != null) {
            mCall.hangup();
        }
        finish();
    }

    /** Replaces the id shown with the friend's name from Users/<friendId>, when there is one. */
    private void showFriendName(String friendId) {
        if (TextUtils.isEmpty(friendId)) return;
        FirebaseDatabase.getInstance().getReference().child("Users/" + friendId)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // getValue is null when there is no Users/<friendId> node, so the id stays
                        // shown.
                        if (dataSnapshot.getValue() == null) return;
                        Users users = dataSnapshot.getValue(Users.class);
                        if (users != null && !TextUtils.isEmpty(users.FirstName)) {
                            // The null check on LastName keeps string concatenation from showing
                            // the word null after the first name.
                            mCallerName.setText(users.LastName == null ? users.FirstName
                                    : users.FirstName + " " + users.LastName);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                });
    }

    /**
     * Any state not listed here falls through to "Calling".
     */
    private void showState(CallState state) {
        if (state == CallState.PROGRESSING) {
            mCallState.setText("Ringing");
        } else if (state == CallState.ESTABLISHED) {
            mCallState.setText("Connected");
        } else if (state == CallState.ENDED) {
            mCallState.setText("Ended");
        } else {
            mCallState.setText("Calling");
        }
    }

    @Override
    public void onCallProgressing(Call call) {
        showState(call.getState());
    }

    @Override
    public void onCallEstablished(Call call) {
        showState(call.getState());
    }

    @Override
    public void onCallEnded(Call call) {
        showState(call.getState());
        finish();
    }
}
