/*
 * Checks starting a call from a friend's page on the map screen. A friend is set up through the
 * API and can be given a Users record in Firebase, then the call button on the current pager page
 * is tapped. With that record, the app asks for the microphone and, once permission is granted,
 * starts CallScreenActivity with the friend's id; that screen shows Ringing and ends the call on
 * hang-up. Without the record, a toast reports that the user is not found. openAnnsPage sets the
 * main field, and tapCall and the assertions use it.
 */
package com.telvalio.app.sinchcall;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;
import com.telvalio.app.JobTest;
import com.telvalio.app.R;
import com.telvalio.app.activity.MainActivity;
import com.telvalio.app.view.HorizontalListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CallTest extends JobTest {

    MainActivity main;

    /** Signs in, befriends Ann through the API, opens the map and taps Ann in the strip. */
    private String openAnnsPage(boolean annHasRecord) throws Exception {
        // Ann's Users record holds only FirstName, which the call screen later shows as the remote
        // user. The id is returned as a String because the started intent carries userId as a
        // String extra.
        int me = signIn("Me", newNumber()), ann = register("Ann", newNumber());
        befriend(me, ann);
        if (annHasRecord) {
            FirebaseDatabase.getInstance().getReference().child("Users/" + ann)
                    .updateChildren(Collections.<String, Object>singletonMap("FirstName", "Ann"));
        }
        main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        HorizontalListView strip = (HorizontalListView) main.findViewById(R.id.listview);
        // Ann is the only friend, so the strip is ready once it has one child. The two-second idle
        // moves the main looper clock forward so the work posted by the tap can finish.
        waitFor(() -> strip.getChildCount() == 1);
        strip.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return String.valueOf(ann);
    }

    private void tapCall() {
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        // The call button is looked up inside the pager's current page, since each friend's page
        // has its own imgCallButton.
        pager.getChildAt(pager.getCurrentItem()).findViewById(R.id.imgCallButton).performClick();
        settle();
    }

    @Test
    public void callAsksForTheMicrophoneThenRingsAndHangsUp() throws Exception {
        String ann = openAnnsPage(true);
        // With the permission denied, the tap must request RECORD_AUDIO instead of calling. Any
        // activity started so far is cleared, so the later wait sees only the call screen.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        tapCall();
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, asked.requestedPermissions[0]);
        shadowOf(main).clearNextStartedActivities();

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Robolectric records permission requests but does not answer them. The test therefore
        // grants the permission and calls the callback itself with the recorded request code.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // peekNextStartedActivity leaves the intent queued, so getNextStartedActivity can take it
        // next.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(ann, started.getStringExtra("userId"));
        // The call screen is built from that intent. Its state text must reach Ringing, and it
        // must show the name stored in Firebase.
        CallScreenActivity screen = Robolectric.buildActivity(CallScreenActivity.class, started).setup().get();
        TextView state = (TextView) screen.findViewById(R.id.callState);
        waitFor(() -> "Ringing".equals(state.getText().toString()));
        assertEquals("Ann", ((TextView) screen.findViewById(R.id.remoteUser)).getText().toString());

        screen.findViewById(R.id.hangupButton).performClick();
        // Hanging up must finish the screen and leave no call under the CALL_ID extra.
        assertTrue(screen.isFinishing());
        assertNull(screen.getSinchServiceInterface().getCall(started.getStringExtra("CALL_ID")));
    }

    @Test
    public void friendWithoutUsersRecordIsNotFound() throws Exception {
        openAnnsPage(false);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        tapCall();
        // Without the Users record the app must report the user missing and start no call screen.
        waitFor(() -> "User not found".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
