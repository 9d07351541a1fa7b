/*
 * Drives MainActivity inside Robolectric with a signed-in user on the local backend: the bar's
 * buttons, and a friend request arriving as push extras. Fragment checks read whatever sits in
 * R.id.fragment. Server-side outcomes are read back through the same REST service the app uses, so
 * each test sees the data left by the app's own calls.
 */
package com.telvalio.app.activity;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.telvalio.app.JobTest;
import com.telvalio.app.R;
import com.telvalio.app.chat.UserListFrag;
import com.telvalio.app.fragment.AllContactsFragment;
import com.telvalio.app.fragment.RequestDialogFragment;
import com.telvalio.app.fragment.RequestListFragment;
import com.telvalio.app.fragment.SettingsFragment;
import com.telvalio.app.rest.FindMeApiAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** MainActivity: the bar and a friend request from a push notification. */
public class MainActivityTest extends JobTest {

    /**
     * Clicks a bar button, advances the main looper by one second of simulated time so the
     * fragment transaction and posted work run, and returns the fragment now in the container.
     */
    private static Fragment open(MainActivity activity, int button) {
        activity.findViewById(button).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    @Test
    public void eachBarEntryOpensItsScreen() throws Exception {
        signIn("Me", newNumber());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        assertTrue(open(activity, R.id.btnContacts) instanceof AllContactsFragment);
        // Back from the contacts screen must leave the activity open, so the remaining bar checks
        // still run on the same activity.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertTrue(open(activity, R.id.btnChat) instanceof UserListFrag);
        assertTrue(open(activity, R.id.btnRequests) instanceof RequestListFragment);
        assertTrue(open(activity, R.id.btnSettings) instanceof SettingsFragment);
        // Notifications opens a separate activity rather than a fragment, so it is checked through
        // the started-activity queue.
        activity.findViewById(R.id.btnNotifications).performClick();
        assertEquals(NotificationActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** Bob asks; MainActivity opens with the push extras of his request. */
    private static FragmentManager openRequestFrom(int bob, int me) throws Exception {
        // The request is stored before the activity starts, so Accept or Not now later acts on a
        // real pending request.
        FindMeApiAdapter.getApiService().postSendFriendRequest(bob, me).execute();
        Intent push = new Intent().putExtra("request_id", String.valueOf(bob)).putExtra("request_name", "Bob");
        return Robolectric.buildActivity(MainActivity.class, push).setup().get().getSupportFragmentManager();
    }

    @Test
    public void friendRequestExtraShowsTheDialogAndAcceptApproves() throws Exception {
        int me = signIn("Me", newNumber());
        int bob = register("Bob", newNumber());
        FragmentManager fm = openRequestFrom(bob, me);
        RequestDialogFragment dialog = (RequestDialogFragment) fm.findFragmentByTag("RequestDialogFragment");
        assertEquals("Bob", ((android.widget.TextView) dialog.getView().findViewById(R.id.text)).getText().toString());
        dialog.getView().findViewById(R.id.lnrAccept).performClick();
        // The dialog goes away asynchronously, so the test waits for its tag to disappear before
        // reading the friend list.
        waitFor(() -> fm.findFragmentByTag("RequestDialogFragment") == null);
        // getUserId gives a string, hence String.valueOf(bob); the first friend must be Bob.
        assertEquals(String.valueOf(bob),
                FindMeApiAdapter.getApiService().getAllFriend(me).execute().body().getData().get(0).getUserId());
    }

    /** The screen turns after Accept, before the answer: the old screen lets go of the calling service. */
    @Test
    public void turningTheScreenAfterAccept() throws Exception {
        int me = signIn("Me", newNumber());
        int bob = register("Bob", newNumber());
        FindMeApiAdapter.getApiService().postSendFriendRequest(bob, me).execute();
        Intent push = new Intent().putExtra("request_id", String.valueOf(bob)).putExtra("request_name", "Bob");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, push).setup();
        MainActivity first = controller.get();
        first.getSupportFragmentManager().findFragmentByTag("RequestDialogFragment").getView().findViewById(R.id.lnrAccept).performClick();
        // Recreating right after the click lets the accept call finish after the first instance is
        // gone; finishCalls then drains that call and runs its callbacks.
        controller.recreate();
        finishCalls();
        assertEquals(String.valueOf(bob),
                FindMeApiAdapter.getApiService().getAllFriend(me).execute().body().getData().get(0).getUserId());
        // The activities themselves serve as the service connections: the destroyed one must be
        // unbound and the new one bound.
        assertFalse(shadowOf(app).getBoundServiceConnections().contains(first));
        assertTrue(shadowOf(app).getBoundServiceConnections().contains(controller.get()));
    }

    @Test
    public void notNowDismissesTheRequestWithoutMakingFriends() throws Exception {
        int me = signIn("Me", newNumber());
        int bob = register("Bob", newNumber());
        FragmentManager fm = openRequestFrom(bob, me);
        fm.findFragmentByTag("RequestDialogFragment").getView().findViewById(R.id.lnrNotNow).performClick();
        waitFor(() -> fm.findFragmentByTag("RequestDialogFragment") == null);
        // settle keeps the looper running a while longer, so a late call from Not now would still
        // show up in the checks below.
        settle();
        assertTrue(FindMeApiAdapter.getApiService().getAllFriend(me).execute().body().getData().isEmpty());
        // The request stays in my received list, exactly once: Not now neither approves it nor
        // removes it.
        assertEquals(1, FindMeApiAdapter.getApiService().getMyRequests(me).execute().body()
                .getMyRequestData().getRecived().size());
    }
}
