/*
 * Tests the find-new-friend screen opened from the map, and holds helpers that
 * AllContactsFragmentTest reuses. Each test uploads a contact list for the signed-in user with
 * upload, builds the main activity and waits until the cached contact list holds a given name. It
 * then opens the screen and advances the looper past the delayed cache read. Rows are bound fresh
 * through invite and shortName instead of being taken from the ListView's children. Phonebook
 * serves a one-contact address book through a content provider for the refresh path, and
 * countRequestsOffline points the REST client at a closed port to count retries.
 */
package com.telvalio.app.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.telvalio.app.JobTest;
import com.telvalio.app.R;
import com.telvalio.app.activity.MainActivity;
import com.telvalio.app.rest.FindMeApiAdapter;
import com.telvalio.app.rest.RestClient;
import com.telvalio.app.rest.model.Friend;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;

import okhttp3.Dispatcher;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class FindNewFriendFragmentTest extends JobTest {

    /** The phone's address book: one contact with one number. */
    public static class Phonebook extends ContentProvider {
        /**
         * These fields are static, so a test sets them before registering the provider; they are
         * shared across tests and both classes, so each refresh test sets both first.
         */
        static String name, number;
        static Cursor contacts; // the last contacts cursor handed out

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The contacts query returns one contact with id "7" and a phone flag; the cursor is
            // kept so a test can check that it was closed.
            if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
                MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.Contacts._ID,
                        ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER});
                c.addRow(new Object[]{"7", name, "1"});
                return contacts = c;
            }
            // Any other query is treated as a phone lookup keyed by the first selection argument;
            // only id "7" gets the number, and any other id gets an empty cursor.
            MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.DATA1});
            if ("7".equals(args[0])) {
                c.addRow(new Object[]{number});
            }
            return c;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void findsRequestsInvitesAndRefreshes() throws Exception {
        int me = signIn("Me", newNumber());
        String bobNumber = newNumber();
        int bob = register("Bob Friend", bobNumber);
        // Bob has the app; Alice has a local number and Zed a number with a country prefix, which
        // cover the two invite paths.
        upload(me, "Bob Friend", bobNumber, "Alice Local", "5551234567", "Zed Abroad", "+441234567890");
        // SEND_SMS is granted up front, so inviting Zed goes straight to the composer.
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        MainActivity activity = mapOnceCached("Zed Abroad");

        activity.findViewById(R.id.imgAddFriend).performClick();
        settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the screen reads the cache after 500 ms
        ListView list = list(activity);
        // Headers and rows: Already on App, Bob; Invite to App, Alice, Bob, Zed.
        assertEquals(6, list.getAdapter().getCount());
        assertEquals("Already on App", list.getAdapter().getItem(0));
        assertEquals("Invite to App", list.getAdapter().getItem(2));

        // Bob has the app: his button sends a friend request and the list reloads with him requested.
        invite(list(activity), 1).performClick();
        waitFor(() -> invite(list(activity), 1).getVisibility() == View.INVISIBLE);
        assertEquals(1, FindMeApiAdapter.getApiService().getMyRequests(bob).execute().body()
                .getMyRequestData().getRecived().size());

        // A local number is invited by the server alone; one abroad opens the SMS composer.
        invite(list(activity), 3).performClick();
        // Alice's invite shows the success toast and starts no activity.
        waitFor(() -> "invite friend successfully".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Zed's invite starts an ACTION_SENDTO intent addressed to his number.
        invite(list(activity), 5).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:+441234567890", sms.getDataString());

        // Search narrows the invite list.
        ((EditText) activity.findViewById(R.id.edtSearch)).setText("zed");
        // With "zed", the list has four entries, and Zed's contact is at position 3.
        assertEquals(4, list(activity).getAdapter().getCount());
        assertEquals("Zed Abroad", ((Friend) list(activity).getAdapter().getItem(3)).getContactName());
        ((EditText) activity.findViewById(R.id.edtSearch)).setText("");
        assertEquals(6, list(activity).getAdapter().getCount());

        // Refresh uploads the phone's contacts.
        Phonebook.name = "Carl New";
        Phonebook.number = "+90 555 000 1111";
        Robolectric.setupContentProvider(Phonebook.class, ContactsContract.AUTHORITY);
        activity.findViewById(R.id.imgRefresh).performClick();
        waitFor(() -> prefs().getString("getContactList", "").contains("Carl New"));
        List<Friend> contacts = FindMeApiAdapter.getApiService().getContactList(me).execute().body()
                .getData().getContacts();
        // The refresh replaces the uploaded contacts, so only Carl remains on the server.
        assertEquals(1, contacts.size());
        // The server copy has the spaces removed: "+90 555 000 1111" becomes "+905550001111".
        assertEquals("+905550001111", contacts.get(0).getMobileNumber());
        // The refresh icon's animation is cleared once the upload is done.
        assertNull(activity.findViewById(R.id.imgRefresh).getAnimation());
        waitFor(() -> list(activity).getAdapter().getCount() == 2); // Invite to App: Carl
    }

    /** Without SEND_SMS, inviting a number abroad asks for it first; the grant opens the composer. */
    @Test
    public void invitingAbroadAsksForSmsPermissionFirst() throws Exception {
        int me = signIn("Me", newNumber());
        upload(me, "Zed Abroad", "+441234567890");
        // SEND_SMS is denied, so the invite has to ask for it.
        shadowOf(app).denyPermissions(Manifest.permission.SEND_SMS);
        MainActivity activity = mapOnceCached("Zed Abroad");
        activity.findViewById(R.id.imgAddFriend).performClick();
        settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        invite(list(activity), 1).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent ask = shadowOf(activity).getNextStartedActivity();
        // Robolectric records the permission request as a started activity, with the requested
        // names in this extra.
        String[] names = ask.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        assertEquals(Manifest.permission.SEND_SMS, names[0]);
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        // Delivers a grant as the result of that request, using the extras the platform uses for
        // permission results.
        shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{PackageManager.PERMISSION_GRANTED}));
        settle();
        assertEquals("smsto:+441234567890", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    /** Names blank or led by a space are listed with initials; a search typed early applies. */
    @Test
    public void listsBlankAndSpacedNamesAndAnEarlySearch() throws Exception {
        int me = signIn("Me", newNumber());
        String bobNumber = newNumber(), annNumber = newNumber();
        register("Bob Friend", bobNumber);
        register("Ann Lee", annNumber);
        // The contacts are named "", " Ann Lee" and "   "; Bob's and Ann's numbers are registered,
        // and the third number is not.
        upload(me, "", bobNumber, " Ann Lee", annNumber, "   ", "5551112222");
        MainActivity activity = mapOnceCached(" Ann Lee");
        activity.findViewById(R.id.imgAddFriend).performClick();
        settle();
        ((EditText) activity.findViewById(R.id.edtSearch)).setText("ann"); // before the list is built
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Already on App: "", " Ann Lee"; Invite to App: " Ann Lee".
        assertEquals(5, list(activity).getAdapter().getCount());
        // The leading space is skipped when making initials: " Ann Lee" gives "AL".
        assertEquals("AL", shortName(list(activity), 2));
        assertEquals("AL", shortName(list(activity), 4));
        ((EditText) activity.findViewById(R.id.edtSearch)).setText("");
        // Invite to App: "", "   ", " Ann Lee".
        assertEquals(7, list(activity).getAdapter().getCount());
        // A blank or space-only name gives empty initials.
        assertEquals("", shortName(list(activity), 1));
        assertEquals("", shortName(list(activity), 5));
    }

    /** An invite answered with an error status (an account the server no longer knows) stays open. */
    @Test
    public void aFailedInviteLeavesTheContactToInvite() throws Exception {
        int me = signIn("Me", newNumber());
        upload(me, "Dan Local", "5557654321");
        MainActivity activity = mapOnceCached("Dan Local");
        // The userId is swapped after the cache is built, so the invite names an unknown account.
        prefs().edit().putString("userId", "999999").commit();
        activity.findViewById(R.id.imgAddFriend).performClick();
        settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        invite(list(activity), 1).performClick();
        finishCalls();
        // The row is bound again from the adapter; its button must still show.
        assertEquals(View.VISIBLE, invite(list(activity), 1).getVisibility());
    }

    /** Offline, the contact list that a sent request reloads is asked for three times more, 5 s apart. */
    @Test
    public void offlineTheContactListIsAskedForThreeTimesMore() throws Exception {
        int me = signIn("Me", newNumber());
        String bobNumber = newNumber();
        register("Bob Friend", bobNumber);
        upload(me, "Bob Friend", bobNumber);
        MainActivity activity = mapOnceCached("Bob Friend");
        activity.findViewById(R.id.imgAddFriend).performClick();
        settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Row 1 is Bob under Already on App; the click sends a request, whose reloads are then
        // counted offline.
        invite(list(activity), 1).performClick();
        countRequestsOffline("FindNewFriendFragment");
    }

    /**
     * Goes offline once the calls on the way are answered (their callbacks not yet run), then
     * counts the failed requests that the screen logs under tag: the first and three retries.
     */
    static void countRequestsOffline(String tag) throws Exception {
        // Waiting until OkHttp has no running call keeps an online answer from arriving after the
        // switch and adding to the count.
        Dispatcher calls = ((OkHttpClient) RestClient.getClient().callFactory()).dispatcher();
        while (calls.runningCallsCount() > 0) {
            Thread.sleep(20);
        }
        // The static retrofit field of RestClient is read through reflection, and its value is
        // kept so it can be restored.
        Field retrofit = RestClient.class.getDeclaredField("retrofit");
        retrofit.setAccessible(true);
        Object online = retrofit.get(null);
        // Port 0 lets the system pick a free port; the socket closes when the try block ends, so
        // the new base URL points at a port nothing listens on and every call fails to connect.
        try (ServerSocket closed = new ServerSocket(0)) {
            retrofit.set(null, new Retrofit.Builder().baseUrl("http://localhost:" + closed.getLocalPort() + "/")
                    .addConverterFactory(GsonConverterFactory.create()).build());
        }
        try {
            // For n from 1 to 4, waits for n logged failures, then advances the looper 5 s so the
            // next delayed retry can run; after the fourth, it only advances time.
            for (int n = 1; n <= 4; n++) {
                int k = n;
                waitFor(() -> ShadowLog.getLogsForTag(tag).size() >= k);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            }
            settle();
            // Exactly four logs are expected: the first request and three retries, with no fifth
            // after the last 5 s step and settle.
            assertEquals(4, ShadowLog.getLogsForTag(tag).size());
        } finally {
            // Restores the online client even when an assertion fails, so later tests still reach
            // the server.
            retrofit.set(null, online);
        }
    }

    private static String shortName(ListView list, int position) {
        // Asks the adapter for a new row with no view to reuse, so the text matches the adapter's
        // current data at that position.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.tvShortName)).getText().toString();
    }

    private static ListView list(MainActivity activity) {
        return (ListView) activity.findViewById(R.id.list);
    }

    /** The invite/send button of a row, bound by the screen's own adapters. */
    static View invite(ListView list, int position) {
        // Binds the row afresh on each call, so callers fetch the button again after the list
        // changes.
        return list.getAdapter().getView(position, null, list).findViewById(R.id.lnrInvite);
    }

    /** Opens the map, as the launcher leads there, once the contact list cached holds this name. */
    private MainActivity mapOnceCached(String name) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits until the cache holds the name, so the screen opened next has that contact to
        // read.
        waitFor(() -> prefs().getString("getContactList", "").contains(name));
        return activity;
    }

    private android.content.SharedPreferences prefs() {
        return app.getSharedPreferences("Find me", Context.MODE_PRIVATE);
    }

    static void upload(int userId, String... namesAndNumbers) throws Exception {
        JSONArray contacts = new JSONArray();
        // Takes name and number pairs, so the argument count must be even; upload(5, "A", "1",
        // "B", "2") posts the contacts A with 1 and B with 2 for user 5, and execute completes the
        // call before the test goes on.
        for (int i = 0; i < namesAndNumbers.length; i += 2) {
            contacts.put(new JSONObject().put("name", namesAndNumbers[i]).put("number", namesAndNumbers[i + 1]));
        }
        String body = new JSONObject().put("user_id", userId).put("contacts", contacts).toString();
        FindMeApiAdapter.getApiService().postContactData(
                RequestBody.create(MediaType.parse("application/json"), body)).execute();
    }
}
