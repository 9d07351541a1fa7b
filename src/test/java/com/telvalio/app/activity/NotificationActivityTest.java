/*
 * Checks that NotificationActivity shows its three notification switches from the shared
 * preferences and, on leaving, stores the changed values there and sends them to the server. The
 * server's view is read back over plain HTTP from its profile endpoint.
 */
package com.telvalio.app.activity;

import android.content.Context;
import android.widget.Switch;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telvalio.app.JobTest;
import com.telvalio.app.R;
import com.telvalio.app.utils.UrlUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStreamReader;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class NotificationActivityTest extends JobTest {

    /** The switches show the saved values; leaving by the back row saves them and posts them. */
    @Test
    public void showsSavedSwitchesAndPostsThemOnLeaving() throws Exception {
        int id = signIn("Nora", newNumber());
        // isContactNotify is left unset, so its switch shows the false default; the contact switch
        // is the one changed below.
        app.getSharedPreferences("Find me", Context.MODE_PRIVATE).edit()
                .putBoolean("isGeneralNotify", true).putBoolean("isLocationNotify", false).commit();
        ActivityController<NotificationActivity> controller =
                Robolectric.buildActivity(NotificationActivity.class).setup();
        NotificationActivity activity = controller.get();
        Switch general = activity.findViewById(R.id.switchNotification);
        Switch contact = activity.findViewById(R.id.switchContact);
        Switch location = activity.findViewById(R.id.switchLocationCheck);
        assertTrue(general.isChecked());
        assertFalse(contact.isChecked());
        assertFalse(location.isChecked());

        contact.performClick();
        activity.findViewById(R.id.lnrBack).performClick();
        assertTrue(activity.isFinishing());
        // Runs the rest of the lifecycle after the back row finishes the activity, so any saving
        // done while stopping or destroying has happened before the checks.
        controller.pause().stop().destroy();

        assertTrue(app.getSharedPreferences("Find me", Context.MODE_PRIVATE).getBoolean("isContactNotify", false));
        // Sent in the order general, contact, location as is_location, is_battery, is_gps.
        waitFor(() -> profile(id).has("is_battery"));
        JsonObject profile = profile(id);
        assertEquals(1, profile.get("is_location").getAsInt());
        assertEquals(1, profile.get("is_battery").getAsInt());
        assertEquals(0, profile.get("is_gps").getAsInt());
    }

    /**
     * Fetches profile?user_id= from the backend, parses the body and returns its data object; any
     * network or parse failure fails the test as an AssertionError.
     */
    private static JsonObject profile(int id) {
        try (InputStreamReader in = new InputStreamReader(
                new URL(UrlUtils.BASE_URL + "profile?user_id=" + id).openStream(), "UTF-8")) {
            return new JsonParser().parse(in).getAsJsonObject().getAsJsonObject("data");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
