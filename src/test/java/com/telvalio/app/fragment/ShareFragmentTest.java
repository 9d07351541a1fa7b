package com.telvalio.app.fragment;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.telvalio.app.JobTest;
import com.telvalio.app.R;
import com.telvalio.app.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ShareFragmentTest extends JobTest {

    /**
     * A share button sends a short link to the chosen app and shows the timer; extend adds 15
     * minutes; stop ends the share on the server.
     */
    @Test
    public void sharesExtendsAndStops() throws Exception {
        signIn("Sam", newNumber());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.btnSettings).performClick();
        settle();
        activity.findViewById(R.id.lnrShare).performClick();
        settle();
        View share = activity.getSupportFragmentManager().findFragmentById(R.id.fragment).getView();

        share.findViewById(R.id.imgWhatsapp).performClick();
        Intent[] sent = new Intent[1];
        waitFor(() -> (sent[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals("com.whatsapp", sent[0].getPackage());
        String link = ((TextView) share.findViewById(R.id.tvLink)).getText().toString();
        assertTrue(link, link.startsWith(backendUrl() + "s/"));
        assertEquals("Follow my places on Find me here: " + link, sent[0].getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(200, status(link));

        assertEquals(View.VISIBLE, share.findViewById(R.id.lndShareing).getVisibility());
        TextView timer = share.findViewById(R.id.tvTimer);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(timer.getText().toString(), timer.getText().toString().startsWith("0:44:"));
        share.findViewById(R.id.lnrExtend).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(timer.getText().toString(), timer.getText().toString().startsWith("0:59:"));

        share.findViewById(R.id.lnrStop).performClick();
        assertEquals(View.VISIBLE, share.findViewById(R.id.lndMain).getVisibility());
        waitFor(() -> status(link) == 404);

        // Email with no Gmail starts one activity; at expiry the share ends as Stop ends it.
        share.findViewById(R.id.imgEmail).performClick();
        waitFor(() -> shadowOf(activity).getNextStartedActivity() != null);
        assertNull(shadowOf(activity).getNextStartedActivity());
        String link2 = ((TextView) share.findViewById(R.id.tvLink)).getText().toString();
        ((ShareFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment)).mExpirationTime = 0;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, share.findViewById(R.id.lndMain).getVisibility());
        waitFor(() -> status(link2) == 404);
    }

    private static String backendUrl() {
        return "http://localhost:" + backend.getPort() + "/";
    }

    /** The status of the page that the short link leads to. */
    private static int status(String link) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(link).openConnection();
            try {
                return connection.getResponseCode();
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
