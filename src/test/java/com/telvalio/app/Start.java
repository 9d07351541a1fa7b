/*
 * Boots the app inside Robolectric against a local backend server and walks the chain of screens
 * that starts from the launcher intent, up to five of them. Each screen is built through its full
 * lifecycle, given about three seconds of main-looper work, and then asked which activity it
 * started next. The last screen built is drawn into a bitmap and written to target/start.png, with
 * native graphics mode giving real pixels.
 */
package com.telvalio.app;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import backend.BackendServer;

import com.telvalio.app.utils.UrlUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README), not a test: launches the manifest's LAUNCHER activity the way
 * Android does, inside Robolectric, with the backend stand-in running on this machine, follows
 * the screens it starts, and saves a PNG of the screen that shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        BackendServer backend = BackendServer.start(0);
        // The app's base and shortener URLs are built from the port the server reports, so the
        // app's API calls reach this process.
        UrlUtils.BASE_URL = "http://localhost:" + backend.getPort() + "/";
        UrlUtils.SHORTENER_URL = UrlUtils.BASE_URL + "shortener";
        Application app = RuntimeEnvironment.getApplication();
        JobTest.bindSinchService(app);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("Launcher: " + launch.getComponent().getClassName());
        Activity shown = null;
        Intent next = launch;
        // Stops at the first screen that starts nothing, or after five screens so an endless chain
        // still stops.
        for (int screens = 0; next != null && screens < 5; screens++) {
            Class<? extends Activity> cls;
            try {
                cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            } catch (ClassNotFoundException e) {
                System.out.println("Not built yet: " + next.getComponent().getClassName());
                break;
            }
            shown = Robolectric.buildActivity(cls, next).setup().get();
            // Thirty rounds of a 100 ms sleep plus a looper idle, about three seconds in all, let
            // background answers arrive and their callbacks run.
            for (int i = 0; i < 30; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            next = shadowOf(app).getNextStartedActivity();
        }
        if (shown == null) {
            // Nothing is drawn when not even the launcher class could be loaded.
            return;
        }
        View root = shown.getWindow().getDecorView();
        // createBitmap refuses a zero width or height, so a view that was never laid out still
        // gets a 1 by 1 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + shown.getClass().getName() + ", saved to " + png);
    }
}
