/*
 * Robolectric tests of the map screen inside MainActivity. Before each test, location permissions
 * are granted, GPS gets a last fix at 48.85, 2.35, "Me" signs in, and friend Ann is registered
 * with a London location posted. Tests drive the friend strip, the sliding pager, the map markers
 * and the per-friend settings screen. They check results against the API, Firebase, the "Find me"
 * shared preferences and started intents. A shadow Geocoder answers forward lookups from a table,
 * and clock helpers advance the main looper for steps that run after a delay.
 */
package com.telvalio.app.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.Gson;
import com.telvalio.app.JobTest;
import com.telvalio.app.R;
import com.telvalio.app.activity.MainActivity;
import com.telvalio.app.adapter.ViewPagerAdapter;
import com.telvalio.app.location.BackgroundLocationService;
import com.telvalio.app.model.DataGhost;
import com.telvalio.app.rest.FindMeApiAdapter;
import com.telvalio.app.rest.RestClient;
import com.telvalio.app.rest.model.FriendLocationData;
import com.telvalio.app.view.HorizontalListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The map screen, opened through MainActivity as a signed-in user with one friend. */
@Config(shadows = MainFragmentTest.TableGeocoder.class)
public class MainFragmentTest extends JobTest {

    /** The device's geocoder: answers place names from a table that the test fills. */
    @Implements(Geocoder.class)
    public static class TableGeocoder {
        /**
         * Keyed by exact place name. A name with no entry yields an empty list, and tests fill it
         * before opening the screen.
         */
        static final Map<String, LatLng> places = new HashMap<>();

        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            List<Address> found = new ArrayList<>();
            if (places.containsKey(name)) {
                // Only latitude and longitude are set on the Address, and max is ignored, so a
                // lookup returns at most one result.
                Address a = new Address(Locale.UK);
                a.setLatitude(places.get(name).latitude);
                a.setLongitude(places.get(name).longitude);
                found.add(a);
            }
            return found;
        }

        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            // Reverse lookups always return an empty list, so code resolving coordinates to an
            // address finds nothing.
            return new ArrayList<>();
        }
    }

    int me, friend;
    ActivityController<MainActivity> controller;
    MainActivity activity;
    LocationManager locationManager;

    @Before
    public void makeFriends() throws Exception {
        // Permissions and an enabled GPS provider are set before any activity is built, so the
        // screen's location code starts with a fix ready.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // This fix at 48.85, 2.35 is where the own marker is expected, and the start address in
        // the directions intent.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(48.85, 2.35, 1000));
        me = signIn("Me", newNumber());
        friend = register("Ann", newNumber());
        befriend(me, friend);
        // Ann's position 51.5, -0.12 and address are what her marker and pager page show. Her page
        // shows the 75 as "75%".
        FindMeApiAdapter.getApiService().postUpdateLocation(friend, 51.5, -0.12, "1 Strand, London, WC2N 5, UK", 75, 0).execute();
    }

    private static Location fix(double lat, double lng, long time) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setTime(time);
        // Elapsed-realtime nanos are derived from the same millisecond time: for example, 100000
        // ms gives 100000 × 1000000 = 1e11 ns, so both clocks agree.
        l.setElapsedRealtimeNanos(time * 1000000);
        return l;
    }

    private void open() {
        controller = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        activity = controller.get();
        // The screen counts as ready once the strip holds the single friend and both the friend's
        // and the user's markers are on the map.
        waitFor(() -> strip().getChildCount() == 1 && friendMarker() != null && ownMarker() != null);
    }

    private static void advance(long ms) {
        // Moves the main looper's clock forward by ms and runs every task due by then.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /** As waitFor, with the clock running, for screens that close after a delay. */
    private static void waitRunning(BooleanSupplier condition) {
        waitFor(() -> {
            // Advances 100 ms on each poll, so that screens closed by delayed tasks can finish
            // while waiting.
            advance(100);
            return condition.getAsBoolean();
        });
    }

    private HorizontalListView strip() {
        return (HorizontalListView) activity.findViewById(R.id.listview);
    }

    private GoogleMap map() {
        // The callback stores the map in the array and idling the looper runs it, so this returns
        // null if getMapAsync never called back.
        final GoogleMap[] map = new GoogleMap[1];
        ((MapView) activity.findViewById(R.id.mapView)).getMapAsync(m -> map[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    /** The friend's marker carries the friend's name; the user's own has no title. */
    private Marker friendMarker() {
        // The first marker titled "Ann" is the friend's marker; null means none is on the map yet.
        for (Marker m : map().getMarkers()) if ("Ann".equals(m.getTitle())) return m;
        return null;
    }

    private Marker ownMarker() {
        for (Marker m : map().getMarkers()) if (m.getTitle() == null) return m;
        return null;
    }

    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    /** Taps the friend in the strip; the pager slides in with the friend's page. */
    private View follow() {
        // Child 0 is Ann, the only friend. 2000 ms gives the pager time to slide in before its
        // visibility is asserted.
        strip().getChildAt(0).performClick();
        advance(2000);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        assertEquals(View.VISIBLE, pager.getVisibility());
        return pager.getChildAt(0);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** What the owner lets the friend see, set through the API. */
    private static void settings(int owner, int friendId, String setting, String minutes) throws Exception {
        // hidden_time is always sent as a quoted string, even when empty, as the OnlyCity calls do
        // with "".
        String json = "{\"user_id\":" + owner + ",\"settings\":[{\"friend_id\":" + friendId + ",\"setting\":\""
                + setting + "\",\"hidden_time\":\"" + minutes + "\"}]}";
        FindMeApiAdapter.getApiService().postUpdateUserSettings(RequestBody.create(MediaType.parse("application/json"), json)).execute();
    }

    /** The viewer's only friend as the server shows them, or null. */
    private static FriendLocationData meSeenBy(int viewer) {
        try {
            List<FriendLocationData> list = FindMeApiAdapter.getApiService().getAllFriend(viewer).execute().body().getData();
            // Takes the first entry, so callers rely on the viewer having one friend. Null then
            // means the friendship is gone.
            return list.isEmpty() ? null : list.get(0);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void mapHomeShowsFriendsOwnMarkerAndShareToggle() {
        open();
        assertEquals("Ann", text(strip().getChildAt(0), R.id.tvName));
        assertEquals(51.5, friendMarker().getPosition().latitude, 0.001);
        assertEquals(48.85, ownMarker().getPosition().latitude, 1e-9);

        ImageView share = (ImageView) activity.findViewById(R.id.imgShareLocation);
        // Sharing starts on the precise icon. One tap switches to the none icon and stores false.
        assertEquals(R.mipmap.precise, shadowOf(share.getDrawable()).getCreatedFromResId());
        share.performClick();
        assertEquals(R.mipmap.none, shadowOf(share.getDrawable()).getCreatedFromResId());
        // getBoolean defaults to true here, so this passes only if the tap actually wrote false
        // under "isMyLocationEnable".
        assertFalse(app.getSharedPreferences("Find me", Context.MODE_PRIVATE).getBoolean("isMyLocationEnable", true));
    }

    @Test
    public void followingAFriendShowsThePageAndFollowsFirebase() {
        Map<String, Object> user = new HashMap<>();
        user.put("SQLUserID", String.valueOf(friend));
        user.put("latitude", 51.5);
        user.put("longitude", -0.12);
        // Ann's Firebase record under Users/<id> is written before the screen opens, with her SQL
        // id and a position.
        FirebaseDatabase.getInstance().getReference().child("Users/" + friend).updateChildren(user);
        open();

        View page = follow();
        assertEquals("Ann", text(page, R.id.tvName));
        assertEquals("75%", text(page, R.id.tvPercent));
        assertEquals("1 Strand, London, WC2N 5, UK", text(page, R.id.tvAddress));
        // Only the prefix is checked, since the rest of the text depends on the clock.
        assertTrue(text(page, R.id.tvLastSeen).startsWith("Last seen 20"));
        // A friend parsed from JSON with only id, name and picture still yields a pager card with
        // a visible name. The other adapter arguments are null.
        FriendLocationData bare = new Gson().fromJson("{\"id\":\"1\",\"user_name\":\"Bo\",\"profile_picture\":\"default\"}", FriendLocationData.class);
        View card = (View) new ViewPagerAdapter(null, null, activity, Collections.singletonList(bare), null).instantiateItem(new ViewPager(activity), 0);
        assertEquals(View.VISIBLE, card.findViewById(R.id.tvName).getVisibility());
        waitFor(() -> friendMarker() != null);

        // After a pause and resume, a new Firebase position must still move Ann's marker to 51.51,
        // -0.13.
        controller.pause().resume();
        user.put("latitude", 51.51);
        user.put("longitude", -0.13);
        FirebaseDatabase.getInstance().getReference().child("Users/" + friend).updateChildren(user);
        waitFor(() -> friendMarker().getPosition().equals(new LatLng(51.51, -0.13)));

        // Each time a friend is followed, the first Back only leaves friend mode.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // dispatchKeyEvent returning true means the screen consumed Back. Following again and
        // pressing Back again must be consumed a second time.
        assertTrue(shown().getView().dispatchKeyEvent(back));
        advance(2000);
        follow();
        assertTrue(shown().getView().dispatchKeyEvent(back));
    }

    @Test
    public void hiddenFriendIsNotFollowed() throws Exception {
        // Ann hides from me for 60 minutes. After following her, the camera must stay on my own
        // fix at 48.85.
        settings(friend, me, "Hidden", "60");
        FirebaseDatabase.getInstance().getReference().child("Users/" + friend + "/SQLUserID").setValue(String.valueOf(friend));
        FirebaseDatabase.getInstance().getReference().child("Users/" + friend + "/latitude").setValue(51.5);
        open();
        follow();
        settle();
        assertEquals(48.85, map().getCameraPosition().target.latitude, 1e-9);
    }

    @Test
    public void cityOnlyFriendGoesToTheCityAndHiddenShowsTheLabel() throws Exception {
        // Ann shows me only her city, which the table maps to 51.507, -0.128, and the camera must
        // land there.
        TableGeocoder.places.put("London", new LatLng(51.507, -0.128));
        settings(friend, me, "OnlyCity", "");
        settings(me, friend, "Hidden", "1470");
        FirebaseDatabase.getInstance().getReference().child("Users/" + friend + "/SQLUserID").setValue(String.valueOf(friend));
        open();

        follow();
        waitFor(() -> map().getCameraPosition().target.equals(new LatLng(51.507, -0.128)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lnrHidden).getVisibility());
        assertEquals("24:30", text(activity.findViewById(R.id.lnrHidden), R.id.tvHiddenTime));
    }

    @Test
    public void longPressAndConfirmRemovesTheFriend() throws Exception {
        open();
        // Long press opens the remove dialog and yes confirms. The strip must empty and Ann must
        // no longer list me.
        strip().getChildAt(0).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        waitFor(() -> strip().getChildCount() == 0);
        assertNull(meSeenBy(friend));
    }

    /**
     * Opens SingleUserSettingFragment from the pager, once the map has reloaded the setting saved
     * last and the screen's copy of the settings is in.
     */
    private View openSetting(String saved) {
        // Runs the clock until the map is back and its first friend's own setting equals saved, so
        // each step starts from the previous save.
        waitRunning(() -> shown() instanceof MainFragment && strip().getChildCount() == 1
                && saved.equals(((MainFragment) shown()).mFriendLocationList.get(0).getmMySetting()));
        // Removing "GhostFriends" first means the wait below passes only once the setting screen
        // has written it again.
        app.getSharedPreferences("Find me", Context.MODE_PRIVATE).edit().remove("GhostFriends").commit();
        follow().findViewById(R.id.lnrUserSetting).performClick();
        waitFor(() -> shown() instanceof SingleUserSettingFragment
                && !app.getSharedPreferences("Find me", Context.MODE_PRIVATE).getString("GhostFriends", "").isEmpty());
        return shown().getView();
    }

    @Test
    public void friendSettingFromThePager() throws Exception {
        open();
        // Choosing City for Ann must be saved as OnlyCity, as seen from Ann's side.
        openSetting("RealTime").findViewById(R.id.lnrCity).performClick();
        waitRunning(() -> shown() instanceof MainFragment);
        assertEquals("OnlyCity", meSeenBy(friend).getmSetting());

        View setting = openSetting("OnlyCity");
        setting.findViewById(R.id.lnrCantSee).performClick();
        // Cancelling the hours dialog must leave the sent mark hidden. The second attempt picks
        // item 1, so 480 minutes are stored.
        ShadowDialog.getLatestDialog().cancel();
        assertEquals(View.GONE, setting.findViewById(R.id.imgSentH).getVisibility());
        setting.findViewById(R.id.lnrCantSee).performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        waitRunning(() -> shown() instanceof MainFragment);
        DataGhost lists = FindMeApiAdapter.getApiService().getSettingsList(me).execute().body().getData();
        assertEquals(friend, lists.getHidden().get(0).getmId());
        assertEquals(480, lists.getHidden().get(0).getexpirationTime());

        // Precise sets the setting back to RealTime.
        openSetting("Hidden").findViewById(R.id.lnrPrecise).performClick();
        waitRunning(() -> shown() instanceof MainFragment);
        assertEquals("RealTime", meSeenBy(friend).getmSetting());

        openSetting("RealTime").findViewById(R.id.lnrRemoveUser).performClick();
        // okBtn confirms removal. The dialog must close and the friendship disappear from Ann's
        // side.
        ShadowDialog.getLatestDialog().findViewById(R.id.okBtn).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        waitRunning(() -> shown() instanceof MainFragment);
        assertNull(meSeenBy(friend));
    }

    /** Opened as the friend list and the settings are still on the way; Precise is tapped. */
    @Test
    public void settingTappedBeforeTheCityFriendsSettingsArrive() throws Exception {
        // Ann starts as OnlyCity. The setting screen is opened and Precise tapped at once, before
        // its copy of the settings is stored.
        settings(me, friend, "OnlyCity", "");
        open();
        follow().findViewById(R.id.lnrUserSetting).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        shown().getView().findViewById(R.id.lnrPrecise).performClick();
        waitFor(() -> !app.getSharedPreferences("Find me", Context.MODE_PRIVATE).getString("GhostFriends", "").isEmpty());
        // Precise is tapped again once the settings are stored, and the server must end at
        // RealTime.
        shown().getView().findViewById(R.id.lnrPrecise).performClick();
        waitRunning(() -> shown() instanceof MainFragment);
        assertEquals("RealTime", meSeenBy(friend).getmSetting());
    }

    /** Back leaves the friend's page; removing that friend then leaves the strip empty. */
    @Test
    public void removingAFriendAfterBackFromTheirPage() throws Exception {
        open();
        follow();
        // Back is consumed and leaves the friend's page. After 2000 ms, removing Ann must empty
        // the strip while it stays visible.
        assertTrue(shown().getView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        advance(2000);
        strip().getChildAt(0).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        waitFor(() -> strip().getChildCount() == 0);
        assertEquals(View.VISIBLE, strip().getVisibility());
    }

    /** A fix that comes before the map is ready is where the own marker appears once it is. */
    @Test
    public void fixBeforeTheMapIsReady() {
        // Stops at resume without setup's later steps, so the map may not be ready when the fix
        // arrives.
        controller = Robolectric.buildActivity(MainActivity.class, new Intent()).create().start().resume();
        activity = controller.get();
        ((MainFragment) shown()).mLocationReceiver.onReceive(activity,
                new Intent("LocationBroadCast").putExtra("Latitude", 48.86).putExtra("Longitude", 2.36));
        // The broadcast is handed straight to the screen's receiver. The own marker must show up
        // at 48.86, 2.36 once the map is ready.
        waitFor(() -> ownMarker() != null);
        assertEquals(new LatLng(48.86, 2.36), ownMarker().getPosition());
    }

    /**
     * Offline, the map's contacts and friends are each asked again three times, 5 s apart, then no
     * more; a cached friend list that is no JSON array is left aside.
     */
    @Test
    public void offlineLoadsAreRetriedThreeTimes() throws Exception {
        List<String> asked = Collections.synchronizedList(new ArrayList<>());
        // The static retrofit field of RestClient is swapped through reflection for a client aimed
        // at localhost:1. An interceptor records each request path before trying it.
        Field retrofit = RestClient.class.getDeclaredField("retrofit");
        retrofit.setAccessible(true);
        Object online = retrofit.get(null);
        retrofit.set(null, new Retrofit.Builder().baseUrl("http://localhost:1/").addConverterFactory(GsonConverterFactory.create())
                .client(new OkHttpClient.Builder().addInterceptor(chain -> {
                    asked.add(chain.request().url().encodedPath());
                    return chain.proceed(chain.request());
                }).build()).build());
        try {
            // The cached "getAllFriend" value is a JSON object, not an array, so the screen must
            // not use it as a friend list.
            app.getSharedPreferences("Find me", Context.MODE_PRIVATE).edit().putString("getAllFriend", "{}").commit();
            Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
            // Eight rounds of 5000 ms, 40 s in all, run well past three retries 5 s apart. A
            // fourth retry would therefore be counted.
            for (int i = 0; i < 8; i++) {
                settle();
                advance(5000);
            }
            settle();
            // Four requests per path are the first try plus three retries.
            assertEquals(4, Collections.frequency(asked, "/contacts"));
            assertEquals(4, Collections.frequency(asked, "/friends"));
        } finally {
            // The real client is put back even when an assert fails, since the field is static and
            // later tests use it.
            retrofit.set(null, online);
        }
    }

    @Test
    public void directionsFromThePagerAndFromPlaceSearch() {
        open();
        follow().findViewById(R.id.lnrMeetView).performClick();
        // The meet button opens Maps directions from my fix 48.85,2.35 to Ann's 51.5,-0.12.
        Intent maps = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.google.android.maps.MapsActivity", maps.getComponent().getClassName());
        assertEquals("http://maps.google.com/maps?saddr=48.85,2.35&daddr=51.5,-0.12", maps.getDataString());

        activity.findViewById(R.id.imgSearchLocation).performClick();
        advance(1000);
        assertTrue(shown() instanceof SearchPlacesFragment);
        ((EditText) activity.findViewById(R.id.etPlace)).setText("Eiffel Tower");
        activity.findViewById(R.id.btnSearch).performClick();
        maps = shadowOf(activity).getNextStartedActivity();
        // A place search keeps my fix as the start, and the typed name is URL-encoded, with the
        // space as %20.
        assertEquals("http://maps.google.com/maps?saddr=48.85,2.35&daddr=Eiffel%20Tower", maps.getDataString());
    }

    @Test
    public void locationFixMovesOwnMarkerAndReachesServerOnlyWhileSharing() throws Exception {
        open();
        // As the device does: the service that MainActivity started runs.
        Intent start = shadowOf(app).getNextStartedService();
        // Started services are skipped until BackgroundLocationService is found. It is then built
        // with that intent so it listens for fixes.
        while (!start.getComponent().getClassName().equals(BackgroundLocationService.class.getName())) {
            start = shadowOf(app).getNextStartedService();
        }
        Robolectric.buildService(BackgroundLocationService.class, start).create().startCommand(0, 1);

        // While sharing, a fix moves the own marker and reaches the server, as Ann sees it.
        shadowOf(locationManager).simulateLocation(fix(48.86, 2.36, 100000));
        waitFor(() -> ownMarker().getPosition().equals(new LatLng(48.86, 2.36)));
        waitFor(() -> meSeenBy(friend).getLatitude() == 48.86);

        // With sharing off, the next fix still moves the marker, but the server and Firebase keep
        // 48.86.
        activity.findViewById(R.id.imgShareLocation).performClick();
        shadowOf(locationManager).simulateLocation(fix(48.87, 2.37, 200000));
        waitFor(() -> ownMarker().getPosition().equals(new LatLng(48.87, 2.37)));
        settle();
        assertEquals(48.86, meSeenBy(friend).getLatitude(), 1e-9);
        assertEquals(48.86, (Double) value("Users/" + me + "/latitude"), 1e-9);

        // Switched on again, the next fix reaches the server again, a network one too.
        activity.findViewById(R.id.imgShareLocation).performClick();
        // After sharing is turned back on, a fix from the network provider must also reach the
        // server.
        Location network = fix(48.88, 2.38, 300000);
        network.setProvider(LocationManager.NETWORK_PROVIDER);
        shadowOf(locationManager).simulateLocation(network);
        waitFor(() -> meSeenBy(friend).getLatitude() == 48.88);
    }
}
