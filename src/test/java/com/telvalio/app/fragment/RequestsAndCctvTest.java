/*
 * Drives MainActivity through Robolectric against the backend's REST API. Each test creates users
 * and friend requests with FindMeApiAdapter calls, opens a screen by clicking a bar button, taps
 * controls in list rows, then checks the server's state through the same API. Helpers open the
 * activity, wait for a list to reach a row count, lay the list out to find a row by its tvNameFull
 * text, and read friend ids or request lists. Each UI step waits for a visible change before the
 * next one, so a click does not land on a list that is still loading or still showing old rows.
 */
package com.telvalio.app.fragment;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.telvalio.app.JobTest;
import com.telvalio.app.R;
import com.telvalio.app.activity.MainActivity;
import com.telvalio.app.rest.FindMeApiAdapter;
import com.telvalio.app.rest.model.Friend;
import com.telvalio.app.rest.model.MyRequestData;
import com.telvalio.app.utils.UrlUtils;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The requests screen (MainActivity's bar) and Settings -> CCTV, against the backend stand-in.
 */
public class RequestsAndCctvTest extends JobTest {

    private MainActivity openMain() {
        // setup() takes the activity through create, start and resume, and settle() runs before
        // any caller touches the views.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return activity;
    }

    /**
     * Waits twice. First it waits for the view with listId to exist, because the requests screen
     * only appears after the click. Then it waits for the adapter to hold exactly rows entries,
     * which means the requests have loaded. With a wrong rows count the second wait keeps waiting
     * for a count that does not come.
     */
    private static ListView openRequests(MainActivity activity, int listId, int rows) {
        activity.findViewById(R.id.btnRequests).performClick();
        waitFor(() -> activity.findViewById(listId) != null);
        ListView list = activity.findViewById(listId);
        waitFor(() -> list.getAdapter().getCount() == rows);
        return list;
    }

    /** The row for this name, laid out as on screen. */
    private static View row(ListView list, String name) {
        // A ListView creates its child views only during layout, so the list is measured and laid
        // out at 1080 by 1920 before its children are read. Only rows that fit in that height
        // become children and can be found. If no visible row's tvNameFull equals name exactly,
        // this throws AssertionError and the test fails.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.tvNameFull)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no row for " + name);
    }

    /**
     * Collects the ids in the contact list's friends section. Calling it once for each user lets a
     * test check a friendship from both sides.
     */
    private static List<Integer> friends(int userId) throws Exception {
        List<Integer> ids = new ArrayList<>();
        for (Friend f : FindMeApiAdapter.getApiService().getContactList(userId).execute().body().getData().getFriends()) {
            ids.add(f.getId());
        }
        return ids;
    }

    /**
     * The sent and received request lists of userId, read from the server rather than from the
     * screen.
     */
    private static MyRequestData requests(int userId) throws Exception {
        return FindMeApiAdapter.getApiService().getMyRequests(userId).execute().body().getMyRequestData();
    }

    @Test
    public void confirmedRequestMakesFriendsAndDeletedOneDoesNot() throws Exception {
        int me = signIn("Me", newNumber());
        int ann = register("Ann", newNumber());
        int bob = register("Bob", newNumber());
        // The first argument sends the request to the second, so Ann and Bob each have a pending
        // request to me and the received list opens with two rows.
        FindMeApiAdapter.getApiService().postSendFriendRequest(ann, me).execute();
        FindMeApiAdapter.getApiService().postSendFriendRequest(bob, me).execute();

        ListView received = openRequests(openMain(), R.id.listReceived, 2);
        row(received, "Ann").findViewById(R.id.lnrConfirm).performClick();
        // Waits for the list to drop to one row before looking up Bob, so row() lays out the
        // refreshed list and not the old two rows.
        waitFor(() -> received.getAdapter().getCount() == 1);
        row(received, "Bob").findViewById(R.id.lnrDelete).performClick();
        waitFor(() -> received.getAdapter().getCount() == 0);

        // Confirming must create the friendship in both directions. Deleting must leave Bob with
        // no friends at all and leave me with no received request.
        assertTrue(friends(me).contains(ann));
        assertTrue(friends(ann).contains(me));
        assertFalse(friends(me).contains(bob));
        assertTrue(FindMeApiAdapter.getApiService().getAllFriend(bob).execute().body().getData().isEmpty());
        assertTrue(requests(me).getRecived().isEmpty());
    }

    @Test
    public void withdrawnRequestLeavesBothLists() throws Exception {
        int me = signIn("Me", newNumber());
        int cat = register("Cat", newNumber());
        FindMeApiAdapter.getApiService().postSendFriendRequest(me, cat).execute();

        ListView sent = openRequests(openMain(), R.id.listSent, 1);
        row(sent, "Cat").findViewById(R.id.lnrDelete).performClick();
        waitFor(() -> sent.getAdapter().getCount() == 0);

        // Withdrawing removes the request on both sides, from my sent list and from Cat's received
        // list, and creates no friendship.
        assertTrue(requests(me).getSended().isEmpty());
        assertTrue(requests(cat).getRecived().isEmpty());
        assertFalse(friends(cat).contains(me));
    }

    @Test
    public void cctvFromSettingsListsCamerasAndOpensTheLink() throws Exception {
        signIn("Me", newNumber());
        MainActivity activity = openMain();
        activity.findViewById(R.id.btnSettings).performClick();
        waitFor(() -> activity.findViewById(R.id.lnrCCTV) != null);
        activity.findViewById(R.id.lnrCCTV).performClick();
        // The CCTV screen replaces whatever is in the main fragment container, so the test waits
        // for a CCTVFragment there before reading its list.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.fragment) instanceof CCTVFragment);
        ListView list = activity.getSupportFragmentManager().findFragmentById(R.id.fragment).getView().findViewById(R.id.list);
        waitFor(() -> list.getAdapter().getCount() == 5);

        View bridge = row(list, "Harbour Bridge");
        // performItemClick runs the list's item click listener for the row's position. The app
        // must then start a VIEW intent on the camera's link, which the test reads back through
        // the activity's shadow.
        list.performItemClick(bridge, list.getPositionForView(bridge), 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse(UrlUtils.BASE_URL + "cctv/1"), intent.getData());
    }
}
