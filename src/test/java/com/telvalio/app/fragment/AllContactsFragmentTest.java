/*
 * Tests the contacts screen of the main activity. Data is prepared through the API service, with
 * users, a friendship, a sent request and an uploaded contact list, and through a Firebase Users
 * record. The activity is then built, and each test waits until the cached contact list in the
 * "Find me" preferences holds an expected name before opening the tab. The tests check the friend
 * strip, the sectioned list, refresh, and how tapping a friend moves the map camera. A failed
 * invite and the offline retry count reuse helpers from FindNewFriendFragmentTest.
 */
package com.telvalio.app.fragment;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.firebase.database.FirebaseDatabase;
import com.telvalio.app.JobTest;
import com.telvalio.app.R;
import com.telvalio.app.activity.MainActivity;
import com.telvalio.app.rest.service.ApiService;
import com.telvalio.app.rest.FindMeApiAdapter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AllContactsFragmentTest extends JobTest {

    @Test
    public void showsFriendsAndContactsAndFollowsATappedFriend() throws Exception {
        ApiService api = FindMeApiAdapter.getApiService();
        int me = signIn("Me", newNumber());
        String bobNumber = newNumber(), carolNumber = newNumber();
        int bob = register("Bob Pal", bobNumber), carol = register("Carol Sent", carolNumber);
        // Bob becomes a friend, while Carol only gets a request from me; the strip marks her with
        // imgSent.
        befriend(me, bob);
        api.postSendFriendRequest(me, carol).execute();
        JSONArray contacts = new JSONArray()
                .put(new JSONObject().put("name", "Bob Pal").put("number", bobNumber))
                .put(new JSONObject().put("name", "Carol Sent").put("number", carolNumber))
                .put(new JSONObject().put("name", "Dan Invite").put("number", "5557654321"));
        // Uploads three contacts; Dan is not registered here, so he appears only under Invite to
        // App.
        api.postContactData(RequestBody.create(MediaType.parse("application/json"),
                new JSONObject().put("user_id", me).put("contacts", contacts).toString())).execute();
        // Bob's phone keeps his record and position in Firebase.
        Map<String, Object> record = new HashMap<>();
        // These latitude and longitude values, 12.5 and 77.25, are what the map camera is checked
        // against later.
        record.put("SQLUserID", String.valueOf(bob));
        record.put("latitude", 12.5);
        record.put("longitude", 77.25);
        FirebaseDatabase.getInstance().getReference().child("Users/" + bob).updateChildren(record);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Building the activity loads the contact list into the cache, and the tab is opened only
        // once the cache holds Dan.
        waitFor(() -> app.getSharedPreferences("Find me", Context.MODE_PRIVATE)
                .getString("getContactList", "").contains("Dan Invite"));
        activity.findViewById(R.id.btnContacts).performClick();
        settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the cache is read after 500 ms

        // The strip: friend Bob, then Carol marked as requested.
        RecyclerView strip = (RecyclerView) activity.findViewById(R.id.gridView);
        // RecyclerView adds its child views only during layout, so the strip is measured and laid
        // out at 1000 by 200 before getChildAt is used.
        strip.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        strip.layout(0, 0, 1000, 200);
        assertEquals(2, strip.getAdapter().getItemCount());
        assertEquals(View.GONE, strip.getChildAt(0).findViewById(R.id.imgSent).getVisibility());
        assertEquals(View.VISIBLE, strip.getChildAt(1).findViewById(R.id.imgSent).getVisibility());
        // Already on App: Bob, Carol; Invite to App: Bob, Carol, Dan.
        ListView list = (ListView) activity.findViewById(R.id.list);
        assertEquals(7, list.getAdapter().getCount());
        assertEquals("Already on App", list.getAdapter().getItem(0));
        assertEquals("Invite to App", list.getAdapter().getItem(3));
        ((EditText) activity.findViewById(R.id.edtSearch)).setText("zzq");
        ((EditText) activity.findViewById(R.id.edtSearch)).setText("");
        // Typing a search that matches nothing and then clearing it must restore all seven
        // entries.
        assertEquals(7, list.getAdapter().getCount());
        // Refresh uploads the phone book and shows it: Invite to App, Eve.
        FindNewFriendFragmentTest.Phonebook.name = "Eve New";
        FindNewFriendFragmentTest.Phonebook.number = "5550001111";
        Robolectric.setupContentProvider(FindNewFriendFragmentTest.Phonebook.class, ContactsContract.AUTHORITY);
        activity.findViewById(R.id.imgRefresh).performClick();
        // After the refresh, the list holds just the header and Eve, and the contacts cursor the
        // provider handed out has been closed.
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertTrue(FindNewFriendFragmentTest.Phonebook.contacts.isClosed());

        // Tapping Bob returns to the map, which follows him.
        View bobView = strip.getChildAt(0);
        // Taps the centre of Bob's cell with touch events rather than performClick.
        tap(strip, bobView.getLeft() + bobView.getWidth() / 2f, bobView.getTop() + bobView.getHeight() / 2f);
        settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The map is obtained through getMapAsync and polled until its camera target reaches Bob's
        // latitude; the longitude is then compared exactly.
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) activity.findViewById(R.id.mapView)).getMapAsync(m -> map[0] = m);
        waitFor(() -> map[0] != null && map[0].getCameraPosition().target != null
                && map[0].getCameraPosition().target.latitude == 12.5);
        assertEquals(77.25, map[0].getCameraPosition().target.longitude, 0);
        // The pager is visible again, and the contacts screen has left no back-stack entry.
        assertEquals(View.VISIBLE, ((ViewPager) activity.findViewById(R.id.pager)).getVisibility());
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    /** An invite answered with an error status (an account the server no longer knows) stays open. */
    @Test
    public void aFailedInviteLeavesTheContactToInvite() throws Exception {
        int me = signIn("Me", newNumber());
        // Both contacts are unregistered, so the Invite to App section holds Dan, then Eve.
        FindNewFriendFragmentTest.upload(me, "Dan Invite", "5557654321", "Eve Other", "5557654322");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> prefs().getString("getContactList", "").contains("Eve Other"));
        // The stored user id is replaced after the cache is filled, so the invite is sent for an
        // account the server does not know.
        prefs().edit().putString("userId", "999999").commit();
        activity.findViewById(R.id.btnContacts).performClick();
        settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ListView list = (ListView) activity.findViewById(R.id.list); // Invite to App: Dan, Eve
        // Position 1 is Dan, the first row under the header.
        FindNewFriendFragmentTest.invite(list, 1).performClick();
        finishCalls();
        // The button is built again from the adapter, and it must still be visible.
        assertEquals(View.VISIBLE, FindNewFriendFragmentTest.invite(list, 1).getVisibility());
    }

    /** Offline, the lists that a sent request reloads are asked for three times more, 5 s apart. */
    @Test
    public void offlineTheListsAreAskedForThreeTimesMore() throws Exception {
        int me = signIn("Me", newNumber());
        String bobNumber = newNumber();
        register("Bob Pal", bobNumber);
        FindNewFriendFragmentTest.upload(me, "Bob Pal", bobNumber);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> prefs().getString("getContactList", "").contains("Bob Pal"));
        activity.findViewById(R.id.btnContacts).performClick();
        settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Row 1 is Bob, a registered contact, so the click sends a request; the helper then counts
        // the reloads logged under this fragment's tag.
        FindNewFriendFragmentTest.invite((ListView) activity.findViewById(R.id.list), 1).performClick();
        FindNewFriendFragmentTest.countRequestsOffline("AllContactsFragment");
    }

    private android.content.SharedPreferences prefs() {
        return app.getSharedPreferences("Find me", Context.MODE_PRIVATE);
    }

    private static void tap(View view, float x, float y) {
        // A down and an up at the same point, 50 ms apart with a shared down time, reach the view
        // as a tap through its touch handling.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}
