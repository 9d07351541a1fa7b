/*
 * Shows a splash screen, waits on a background thread, then routes the user from the main thread.
 * The worker sleeps about 5 ms per step until a counter reaches 100, then posts nextAction to a
 * Handler created on the main thread. nextAction sends users who are not logged in, or who lack
 * fine-location or contacts permission, to LoginActivity. Everyone else goes to MainActivity, and
 * the splash finishes in every case.
 */
package com.telvalio.app.activity;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvalio.app.BaseFragmentActivity;
import com.telvalio.app.Permission.GetPermission;
import com.telvalio.app.R;

public class SpleshScreen extends BaseFragmentActivity {

    private static final String TAG = "SpleshScreen";
    private int progressStatus = 0;
    /**
     * A Handler built with no arguments attaches to the looper of the thread that constructs it.
     * Field initialisers run on the main thread, so runnables posted to it run on the UI thread.
     */
    private Handler handler = new Handler();
    /**
     * progress is static, so it keeps its value across splash instances in the same process.
     * progressStatus is per instance and starts at 0. On a second launch the loop runs once,
     * returns 101, and nextAction follows after a single 5 ms sleep.
     */
    private static int progress = 0;

    ViewGroup transitionsContainer;
    ImageView imageView;
    TextView text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splesh_screen);

        transitionsContainer = (ViewGroup) findViewById(R.id.transitions_container);
        imageView = (ImageView) findViewById(R.id.splash_imageview);
        text = (TextView) transitionsContainer.findViewById(R.id.text);

        new Thread(new Runnable() {
            public void run() {
                // Worked example on a fresh process: progress goes from 1 to 100, which takes 100
                // iterations of about 5 ms each, so roughly half a second plus scheduling delay.
                while (progressStatus < 100) {
                    progressStatus = doSomeWork();
                }

                // Continue on the main thread once the delay has elapsed
                handler.post(new Runnable() {
                    public void run() {

                        nextAction();

                    }
                });
            }

            private int doSomeWork() {
                try {
                    // ---simulate doing some work---
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return ++progress;
            }
        }).start();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    private void nextAction() {
        // These permission checks match the ones in LoginActivity. A logged-in user missing either
        // permission is sent there, and LoginActivity then shows the matching permission fragment.
        if (isLoggedIn()) {
            if (!GetPermission.isPermissionAllowed(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                startActivity(new Intent(this, LoginActivity.class));
                finish();
            } else if (!GetPermission.isPermissionAllowed(this, Manifest.permission.READ_CONTACTS)) {
                startActivity(new Intent(this, LoginActivity.class));
                finish();
            } else if (getLoadedData("isContactUploaded").equals("true")) {
                Intent intent = new Intent(this, MainActivity.class);
                // setFlags replaces all existing flags, so NO_ANIMATION is set first and NEW_TASK
                // is added to it rather than overwritten.
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);

                // Passing 0, 0 right after startActivity also suppresses this activity's exit
                // transition, so the switch to the main screen happens without animation.
                overridePendingTransition(0, 0);
                finish();
            } else {
                Intent intent = new Intent(this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }
        } else {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        }
    }


}
