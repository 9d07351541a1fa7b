/*
 * Robolectric tests of the ghost screen, which is opened from MainActivity through Settings. Each
 * test signs in a user, registers friends and posts visibility settings through the API. It then
 * opens the screen and compares the three grids (Precise, City, Hidden) as ordered lists of
 * contact names. The first test also moves friends between grids, picks an hours option and closes
 * the screen. It then waits for the count of "Timer-" threads to fall back and polls the server
 * until the saved lists come back.
 */
package com.telvalio.app.fragment;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.GridView;

import com.telvalio.app.JobTest;
import com.telvalio.app.R;
import com.telvalio.app.activity.MainActivity;
import com.telvalio.app.model.DataGhost;
import com.telvalio.app.model.GhostFriend;
import com.telvalio.app.rest.FindMeApiAdapter;
import com.telvalio.app.rest.service.ApiService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class GhostFragmentTest extends JobTest {

    /**
     * The grids show the saved settings; friends move between Precise and City, go Hidden for the
     * chosen hours, and leaving the screen saves it all on the server and ends the Hidden list's
     * timers.
     */
    @Test
    public void movesFriendsAndSavesOnLeaving() throws Exception {
        // Baseline count of "Timer-" threads taken before the screen exists, so that the wait
        // after closing can tell the Hidden list's timers have gone.
        long timers = timers();
        ApiService api = FindMeApiAdapter.getApiService();
        int me = signIn("Gina", newNumber());
        int bob = befriend(api, me, "Bob"), cleo = befriend(api, me, "Cleo");
        int dan = befriend(api, me, "Dan"), eve = befriend(api, me, "Eve");
        // Bob is set to OnlyCity and Dan to Hidden for 120 minutes. Cleo and Eve get no entry, and
        // the asserts below expect them in Precise.
        String json = "{\"user_id\":" + me + ",\"settings\":[{\"friend_id\":" + bob + ",\"setting\":\"OnlyCity\"},"
                + "{\"friend_id\":" + dan + ",\"setting\":\"Hidden\",\"hidden_time\":120}]}";
        api.postUpdateUserSettings(RequestBody.create(MediaType.parse("application/json"), json)).execute();

        Fragment ghost = openGhost();
        GridView precise = ghost.getView().findViewById(R.id.gridview_yes);
        GridView city = ghost.getView().findViewById(R.id.gridview);
        GridView hidden = ghost.getView().findViewById(R.id.gridviewCaantSee);
        // The grids only get an adapter once the screen's load has finished, so asserting before
        // this would read a null adapter.
        waitFor(() -> precise.getAdapter() != null);
        // The cached lists are loaded again half a second after the screen opens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // Lists are compared with equals, so grid order matters as well as membership.
        assertEquals(Arrays.asList("Cleo", "Eve"), names(precise));
        assertEquals(Arrays.asList("Bob"), names(city));
        assertEquals(Arrays.asList("Dan"), names(hidden));

        // With no friend selected, tapping a target only shows this toast and leaves the grids as
        // they are.
        ghost.getView().findViewById(R.id.lnrCity).performClick();
        assertEquals("please select a friend", ShadowToast.getTextOfLatestToast());

        // Bob (City, item 0) is moved to Precise and is appended after Cleo and Eve. Then Cleo
        // (Precise, item 0) is moved to City, which leaves Precise as Eve, Bob and City as Cleo.
        city.performItemClick(null, 0, 0);
        ghost.getView().findViewById(R.id.lnrPrecise).performClick();
        precise.performItemClick(null, 0, 0);
        ghost.getView().findViewById(R.id.lnrCity).performClick();
        assertEquals(Arrays.asList("Eve", "Bob"), names(precise));
        assertEquals(Arrays.asList("Cleo"), names(city));

        // Eve is now item 0 in Precise. Tapping the Hidden target opens the hours dialog, and item
        // 1 is its 8-hour choice. Eve is appended after Dan in Hidden.
        precise.performItemClick(null, 0, 0);
        ghost.getView().findViewById(R.id.lnrCantSee).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(1); // 8 hours
        assertEquals(Arrays.asList("Dan", "Eve"), names(hidden));
        // Bob is now the only Precise item. Moving him to City leaves City as Cleo, Bob.
        precise.performItemClick(null, 0, 0);
        ghost.getView().findViewById(R.id.lnrCity).performClick(); // Precise is left empty

        ghost.getView().findViewById(R.id.imgClose).performClick();
        settle();
        // Closing must stop the Hidden list's timers, so this waits until the "Timer-" thread
        // count is no higher than the baseline.
        waitFor(() -> timers() <= timers);
        // Polls until the server's city list reads exactly Bob, Cleo. The server's order here
        // differs from the on-screen Cleo, Bob.
        DataGhost saved = waitForSettings(api, me, "Bob", "Cleo");
        assertEquals(0, saved.getRealTime().size());
        assertEquals(Arrays.asList("Dan", "Eve"), names(saved.getHidden()));
        // Eve was hidden with the 8-hour choice, so the server stores 8 × 60 = 480 minutes.
        assertEquals(480, saved.getHidden().get(1).getexpirationTime());
        // Opened again with no friend Precise, it keeps each setting.
        GridView again = openGhost().getView().findViewById(R.id.gridview_yes);
        waitFor(() -> again.getAdapter() != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(0, again.getAdapter().getCount());
    }

    /** A Hidden friend with no minutes left goes back to Precise when the screen opens. */
    @Test
    public void hiddenFriendWithNoTimeLeftIsPreciseAgain() throws Exception {
        ApiService api = FindMeApiAdapter.getApiService();
        int me = signIn("Gina", newNumber());
        int bob = befriend(api, me, "Bob");
        befriend(api, me, "Cleo");
        // hidden_time is an empty string, so Bob is Hidden with no minutes left.
        String json = "{\"user_id\":" + me + ",\"settings\":[{\"friend_id\":" + bob + ",\"setting\":\"Hidden\",\"hidden_time\":\"\"}]}";
        api.postUpdateUserSettings(RequestBody.create(MediaType.parse("application/json"), json)).execute();

        Fragment ghost = openGhost();
        GridView precise = ghost.getView().findViewById(R.id.gridview_yes);
        GridView hidden = ghost.getView().findViewById(R.id.gridviewCaantSee);
        waitFor(() -> precise.getAdapter() != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // Bob is expected back in Precise, after Cleo, and the Hidden grid is empty.
        assertEquals(Arrays.asList("Cleo", "Bob"), names(precise));
        assertEquals(0, hidden.getAdapter().getCount());
    }

    /** Settings, then the ghost screen, from the bar. */
    private static Fragment openGhost() {
        // setup() takes the activity through create, start and resume so the bar's buttons can be
        // clicked.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.btnSettings).performClick();
        settle();
        activity.findViewById(R.id.lnrGhost).performClick();
        settle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    private static int befriend(ApiService api, int me, String name) throws Exception {
        int id = register(name, newNumber());
        befriend(me, id);
        return id;
    }

    /** The server's lists, once the city list holds the given names. */
    private static DataGhost waitForSettings(ApiService api, int me, String... cityNames) {
        // A one-element array lets the lambda store the latest response so it can be returned
        // after the wait.
        DataGhost[] data = new DataGhost[1];
        waitFor(() -> {
            try {
                // The list is fetched again on each poll. A checked exception cannot leave the
                // lambda, so a failed call is rethrown as AssertionError, which fails the test.
                data[0] = api.getSettingsList(me).execute().body().getData();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return names(data[0].getOnlyCity()).equals(Arrays.asList(cityNames));
        });
        return data[0];
    }

    /** The timer threads running. */
    private static long timers() {
        // Counts live threads whose name starts with "Timer-", the default name a java.util.Timer
        // gives its thread.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }

    private static List<String> names(GridView grid) {
        List<GhostFriend> friends = new ArrayList<>();
        // Items are read through the adapter in position order and cast to GhostFriend, so any
        // other item type would throw.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            friends.add((GhostFriend) grid.getAdapter().getItem(i));
        }
        return names(friends);
    }

    private static List<String> names(List<GhostFriend> friends) {
        List<String> names = new ArrayList<>();
        for (GhostFriend friend : friends) {
            names.add(friend.getmContactName());
        }
        return names;
    }
}
