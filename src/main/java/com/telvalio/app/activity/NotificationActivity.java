/*
 * Holds three notification settings shown as switches. On create, each switch is set from a stored
 * boolean. On every pause, the switch states are written back under the same three keys and sent
 * through PostNotificationSetting as 1/0 flags. Tapping the back row finishes the screen, which
 * triggers the pause and so the save.
 */
package com.telvalio.app.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Switch;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.telvalio.app.BaseFragmentActivity;
import com.telvalio.app.R;

public class NotificationActivity extends BaseFragmentActivity {
    private static final String TAG = "NotificationActivity";

    Switch switchNotification, switchContact, switchLocationCheck;

    Activity mActivity;
    Context mContext;
    boolean isGeneralNotify, isContactNotify, isLocationNotify;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_notification);
        // bind only wires the two click handlers through the generated binder. The switches are
        // not bound fields, so they are looked up with findViewById below, and they must be
        // assigned before updateUI reads them.
        ButterKnife.bind(this);

        mActivity = this;
        mContext = getBaseContext();

        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

        switchNotification = (Switch) findViewById(R.id.switchNotification);
        switchContact = (Switch) findViewById(R.id.switchContact);
        switchLocationCheck = (Switch) findViewById(R.id.switchLocationCheck);
        updateUI();


    }

    /**
     * The keys read here must match the ones postNotifi writes, or the switches would not reflect
     * the saved choice.
     */
    private void updateUI() {

        boolean generalNotify = isBoolean("isGeneralNotify");
        boolean contactNotify = isBoolean("isContactNotify");
        boolean locationNotify = isBoolean("isLocationNotify");

        switchNotification.setChecked(generalNotify);
        switchContact.setChecked(contactNotify);
        switchLocationCheck.setChecked(locationNotify);


    }

    /**
     * Clicks on switchNotification also arrive here but match no case. The switch toggles itself,
     * and its new state is picked up by postNotifi on the next pause.
     */
    @OnClick({R.id.lnrBack, R.id.switchNotification})
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.lnrBack:
                finish();
                break;

        }

    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saving on pause covers every way of leaving: the back row, the Back key, Home, or
        // another app coming to the front. It runs on each pause, so the settings are stored and
        // posted again even when nothing changed.
        postNotifi();

    }

    private void postNotifi() {
        isGeneralNotify = switchNotification.isChecked();
        isContactNotify = switchContact.isChecked();
        isLocationNotify = switchLocationCheck.isChecked();

        setBoolean(isGeneralNotify, "isGeneralNotify");
        setBoolean(isContactNotify, "isContactNotify");
        setBoolean(isLocationNotify, "isLocationNotify");

        // Each flag is sent as 1 for on and 0 for off. For example, general on, contacts off and
        // location on posts (1, 0, 1).
        PostNotificationSetting(isGeneralNotify ? 1 : 0,
                isContactNotify ? 1 : 0,
                isLocationNotify ? 1 : 0);
    }

}
