/*
 * Shows the signed-in user and their friends on a map, and lets the user pick a friend to follow,
 * call, meet or remove. At creation it fetches the friend list over REST and caches it as JSON
 * under "getAllFriend". updateFriendsLocation rebuilds the horizontal list, the pager and the
 * friend markers from that cache, and onMapReady calls it again so the markers appear whichever of
 * map and list arrives first. Picking a friend by tap or swipe sets mSelectedPos, mFriendId and
 * misFriendSelected, and followFriendLocation then listens to that friend's Firebase node, sending
 * each update through moveToLocation. The user's own marker follows "LocationBroadcast" intents,
 * received only between onResume and onPause.
 */
package com.telvalio.app.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.PermissionChecker;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.telvalio.app.BaseFragment;
import com.telvalio.app.BaseFragmentActivity;
import com.telvalio.app.R;
import com.telvalio.app.activity.MainActivity;
import com.telvalio.app.adapter.MainInterface;
import com.telvalio.app.adapter.ViewPagerAdapter;
import com.telvalio.app.glide.GlideCircleTransform;
import com.telvalio.app.location.BackgroundLocationService;
import com.telvalio.app.model.DataItem;
import com.telvalio.app.model.Users;
import com.telvalio.app.model.getLocation;
import com.telvalio.app.network.VolleySingleton;
import com.telvalio.app.receiver.CallListnear;
import com.telvalio.app.rest.FindMeApiAdapter;
import com.telvalio.app.rest.model.FriendLocation;
import com.telvalio.app.rest.model.FriendLocationData;
import com.telvalio.app.rest.model.MainResponse;
import com.telvalio.app.sinchcall.CallScreenActivity;
import com.telvalio.app.utils.GetLocation;
import com.telvalio.app.utils.Utils;
import com.telvalio.app.utils.WakeLocker;
import com.telvalio.app.view.HorizontalListView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseException;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.reflect.TypeToken;
import com.google.maps.android.SphericalUtil;
import com.sinch.android.rtc.MissingPermissionException;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Serves as the map's ready and camera callback, as the click handler for the four top icons, and
 * as the target that the pager pages call back for settings, meeting and calling a friend.
 */
public class MainFragment extends BaseFragment implements GoogleMap.OnCameraMoveListener, OnMapReadyCallback, View.OnClickListener,
        GoogleMap.OnCameraChangeListener, MainInterface.onViewPagerCallback, MainInterface.onViewPagerMeetCall, CallListnear {

    private static final String TAG = "MainFragment";
    /**
     * Key of a nested bundle that onSaveInstanceState stores empty; nothing in this class reads it
     * back.
     */
    private static final String ARG_CUSTOM_BUNDLE = "mapBundle";
    /**
     * Argument key for a starting own location; newInstance never sets it, so fragments made there
     * fall back to GetLocation in onActivityCreated.
     */
    private static final String ARG_LOCATION = "arg.location";
    /**
     * Needs every lifecycle call forwarded to it (create, resume, pause, destroy, low memory, save
     * state), which the matching fragment callbacks below do.
     */
    private MapView mMapView;
    /**
     * Stays null until onMapReady runs, so each method that draws on the map checks it first or
     * runs only after the map exists.
     */
    private GoogleMap mMap;
    /**
     * Both animations are loaded inside the runnable in onCreateView; the end listener on
     * slideOutUp is what actually swaps the friend list and the pager.
     */
    Animation slideOutUp;
    Animation slideInDown;
    /**
     * The user's own position marker; moveMYMarker and onCameraChange remove the old one before
     * adding a new one, so at most one is held here.
     */
    private Marker mMyMarker;
    /**
     * Last known own position, taken from the location broadcast, the fragment arguments or
     * GetLocation, and used to center the map.
     */
    private LatLng myLocation;
    View mRootView;
    boolean isExpanded = false;
    private Context mContext;
    ImageView imgAddFriend;
    ImageView imgMyLocation, imgShareLocation;
    ImageView imgSearchLocation;

    private FragmentActivity mActivity;
    private String mLastUpdateTime;

    /**
     * Reset to 16 before every programmatic camera jump; the camera idle listener stores the
     * user's own zoom here between jumps.
     */
    float mZoomLevel = 16.0F;
    private String tag = "";
    private boolean mRequestingLocationUpdates = false;
    /**
     * Parsed from the saved "userId" in onCreate; 0 makes getFriendLocation return without a
     * request.
     */
    int mUserId = 0;
    /**
     * Server id of the followed friend, with -1 meaning no friend is selected and the list, not
     * the pager, should show.
     */
    int mFriendId = -1;
    /**
     * Passed straight to GoogleMap.setMapType; the default 1 is the normal road map type, and a
     * saved "mapType" overrides it in onCreate and onResume.
     */
    int mapType = 1;

    /**
     * Index of the followed friend in mFriendLocationList, and so also the pager page; -1 means
     * none, and followFriendLocation then only detaches its listener.
     */
    int mSelectedPos = -1;

    /**
     * True while the pager is settling after a swipe and false once it is idle, as set by the page
     * listener.
     */
    boolean isPagerSettling = false;
    /**
     * Makes the back key take effect once per selection: set when the back handling runs and
     * cleared when a friend is tapped again.
     */
    boolean isBack = false;
    /**
     * Set to true after moveToLocation has jumped the camera to a friend; later non-animated
     * updates only pan the camera when it is true.
     */
    boolean iscameraMoveFinish = false;
    /**
     * Main-thread handler for the UI work posted from onClick and the animation listener;
     * moveToLocation replaces it with the window's own handler.
     */
    Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Id of the friend whose last update was handled; an update for a different id sets
     * isFriendChange, and setting it to 0 forces the next update to count as a change.
     */
    int mcurrentFriend = 0;
    /**
     * True when the next location update belongs to a newly chosen friend, which makes it clear
     * the map and jump the camera instead of just panning.
     */
    boolean isFriendChange = false;
    FriendLocationData mFriendLocationData;
    Marker markerWindow;
    /**
     * The child listener on the current Firebase query, kept together with databaseReference so it
     * can be detached before a new friend is followed or when the screen pauses.
     */
    private ChildEventListener mListener;
    /**
     * Friend markers keyed by numeric user id; entries appear only when Glide delivers the avatar
     * bitmap, which moveFriendMarker relies on when it looks a marker up.
     */
    private HashMap<Integer, Marker> mMarkers;
    /**
     * Cleared alongside the map in several places and read by the info window adapter, keyed by
     * marker id.
     */
    private Hashtable<String, JSONObject> markers;
    /**
     * Marker of the friend being followed, as last found by moveFriendMarker; ensureMarkerOnBounds
     * pans back to it when it leaves the screen.
     */
    private Marker mCurrentFriendMarker;
    GoogleMap.OnInfoWindowClickListener onInfoWindowClickListener = new GoogleMap.OnInfoWindowClickListener() {
        @Override
        public void onInfoWindowClick(Marker marker) {
            markerWindow = marker;

        }
    };
    /**
     * The marker whose info window the adapter built last, so getInfoContents can hide and re-show
     * it.
     */
    private Marker marker;
    private boolean mIsNeedLocationUpdate = true;

    /**
     * Row of friend avatars shown when no friend is selected; lnrHorizontal wraps it and is what
     * the slide animations move.
     */
    HorizontalListView listview;
    DatabaseReference databaseReference;
    LinearLayout lnrHorizontal, lnrHidden;
    /**
     * One page per friend, in the same order as mFriendLocationList; it is visible only while a
     * friend is selected.
     */
    ViewPager viewPager;
    /**
     * Shows how long a hidden friend stays hidden, as hours and minutes, inside lnrHidden.
     */
    TextView tvHiddenTime;

    PagerAdapter pagerAdapter;
    CallListnear callListnear;
    /**
     * True while a friend is being followed; location callbacks ignore updates when it is false,
     * which stops late Firebase events after the back key.
     */
    boolean misFriendSelected;
    /**
     * Latest friend list, filled from the REST answer and then from the JSON cache; row position,
     * page position and mSelectedPos all index into it.
     */
    List<FriendLocationData> mFriendLocationList;
    private boolean isMarkerRotating = false;
    boolean isMyLocation = false;
    GetLocation getLocation;
    Intent serviceIntent;

    /**
     * Moves the own marker to each broadcast position; a missing extra reads as 0.0, giving a
     * marker at latitude 0, longitude 0.
     */
    protected BroadcastReceiver mLocationReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            double latitude = intent.getDoubleExtra("Latitude", 0.0);
            double longitude = intent.getDoubleExtra("Longitude", 0.0);

            myLocation = new LatLng(latitude, longitude);

            if (myLocation != null) {
                moveMYMarker(myLocation);
            }

        }
    };
    GetLocation mGetLocation;
    /**
     * The friend being called, kept so onRequestPermissionsResult can place the call again once
     * the microphone permission is granted.
     */
    String mFriendID = "";
    /**
     * Failed friend list requests in a row; an answer with the list resets it.
     */
    int mFriendListRetries = 0;

    /**
     * Packs the two ints into the arguments bundle under "id" and "position".
     */
    public static MainFragment newInstance(int id, int position) {
        MainFragment f = new MainFragment();
        Bundle args = new Bundle();
        args.putInt("id", id);
        args.putInt("position", position);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Reads the saved user id first because the friend list requests below need it;
        // Integer.parseInt throws if "userId" is missing or not a number.
        super.onCreate(savedInstanceState);

        mContext = getActivity();
        mActivity = getActivity();

        setActionBar(mActivity);

        markers = new Hashtable<String, JSONObject>();

        mUserId = 0;
        mFriendId = -1;
        mUserId = Integer.parseInt(getLoadedData("userId"));
        getAllContactDetail(mUserId);

        // mapType keeps its default of 1 unless a value was saved before.
        if (!TextUtils.isEmpty(getLoadedData("mapType"))) {
            mapType = Integer.parseInt(getLoadedData("mapType"));
        }

        mRequestingLocationUpdates = true;

        mGetLocation = new GetLocation(mContext);

        callAsynchronousTask();

        serviceIntent = new Intent(mContext, BackgroundLocationService.class);
    }


    /**
     * Builds the view, wires back-key and animation handling, starts the friend list request and
     * asks for the map; whether the list or the pager shows first depends on a selection stored
     * earlier by onFriendClickBack.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_main, container, false);

        if (rootView != null) {
            mRootView = rootView;
        }

        getLocation = new GetLocation(mContext);

        mMapView = (MapView) rootView.findViewById(R.id.mapView);
        imgMyLocation = (ImageView) rootView.findViewById(R.id.imgMyLocation);
        imgSearchLocation = (ImageView) rootView.findViewById(R.id.imgSearchLocation);
        imgShareLocation = (ImageView) rootView.findViewById(R.id.imgShareLocation);

        // The map view's own state is nested under "mapViewSaveState" by onSaveInstanceState, so
        // it is unpacked here before MapView.onCreate.
        Bundle mapViewSaveState = (savedInstanceState != null) ? savedInstanceState.getBundle("mapViewSaveState") : null;
        mMapView.onCreate(mapViewSaveState);

        // A failure to initialize the maps library is only logged; the view is still built and
        // getMapAsync is still called.
        try {
            MapsInitializer.initialize(getActivity().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
        hideKeyBoard(mRootView);
        mZoomLevel = 16;


        mMarkers = new HashMap<>();

        imgAddFriend = (ImageView) rootView.findViewById(R.id.imgAddFriend);
        listview = (HorizontalListView) mRootView.findViewById(R.id.listview);
        lnrHorizontal = (LinearLayout) mRootView.findViewById(R.id.lnrHorizontal);
        viewPager = (ViewPager) mRootView.findViewById(R.id.pager);
        lnrHidden = (LinearLayout) mRootView.findViewById(R.id.lnrHidden);
        tvHiddenTime = (TextView) mRootView.findViewById(R.id.tvHiddenTime);

        isBack = false;
        // The request may answer before the map exists; addCustomMarker then returns early for
        // each friend, and onMapReady calls updateFriendsLocation again to draw them.
        getFriendLocationList();


        // Called from onCreateView on the UI thread, so runOnUiThread runs this block at once; the
        // animations therefore exist before any click can start them.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                rootView.setFocusableInTouchMode(true);
                rootView.requestFocus();
                rootView.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        Log.i(tag, "keyCode: " + keyCode);
                        // The action of the event is not checked, so the key-up of the same press
                        // finds isBack already true and is passed on.
                        if (keyCode == KeyEvent.KEYCODE_BACK &&
                                !isBack) {
                            Log.i(tag, "onKey Back listener is working!!!");
                            // When the list is hidden the pager is showing, and slideOutUp's end
                            // listener turns that into showing the list again.
                            if (listview.getVisibility() == View.GONE) {
                                lnrHorizontal.startAnimation(slideOutUp);
                            }
                            mRootView.setFocusableInTouchMode(true);
                            isBack = true;
                            misFriendSelected = false;
                            mFriendId = -1;
                            mSelectedPos = -1;
                            // With mSelectedPos at -1, followFriendLocation only detaches the
                            // Firebase listener, and setUpMapIfNeeded recenters the map on the
                            // user.
                            followFriendLocation();
                            setUpMapIfNeeded();
                            return true;
                        }
                        return false;
                    }
                });

                slideOutUp = AnimationUtils.loadAnimation(mActivity.getApplicationContext(), R.anim.slide_out_up);
                slideInDown = AnimationUtils.loadAnimation(mActivity.getApplicationContext(), R.anim.slide_in_down);
                // The end listener toggles between two states: if the list strip is visible it
                // hides it and, 500 ms later, slides in the pager; otherwise it hides the pager
                // and, 500 ms later, slides the list back in.
                slideOutUp.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (lnrHorizontal.getVisibility() == View.VISIBLE) {
                                    listview.setVisibility(View.GONE);
                                    lnrHorizontal.setVisibility(View.GONE);

                                    lnrHorizontal.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            viewPager.setVisibility(View.VISIBLE);
                                            viewPager.startAnimation(slideInDown);
                                        }
                                    }, 500);

                                } else {
                                    viewPager.setVisibility(View.GONE);
                                    viewPager.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            lnrHorizontal.startAnimation(slideInDown);
                                            listview.setVisibility(View.VISIBLE);
                                            lnrHorizontal.setVisibility(View.VISIBLE);
                                        }
                                    }, 500);

                                }
                            }
                        });


                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

            }
        });


        // A selection stored by onFriendClickBack before this view was built opens straight into
        // the pager; page 0 is skipped because a new pager already starts there.
        if (mFriendId != -1 && misFriendSelected) {
            viewPager.postDelayed(new Runnable() {
                @Override
                public void run() {

                    listview.setVisibility(View.GONE);
                    lnrHorizontal.setVisibility(View.GONE);

                    viewPager.setVisibility(View.VISIBLE);

                    if (mSelectedPos != 0)
                        viewPager.setCurrentItem(mSelectedPos);

                }
            }, 500);
        } else {
            listview.setVisibility(View.VISIBLE);

            viewPager.setVisibility(View.GONE);

            viewPager.setCurrentItem(0);
        }

        // onMapReady runs later, once the map is ready, and only then are markers and the camera
        // set.
        mMapView.getMapAsync(this);

        imgAddFriend.setOnClickListener(this);
        imgMyLocation.setOnClickListener(this);
        imgSearchLocation.setOnClickListener(this);
        imgShareLocation.setOnClickListener(this);
        // The first run turns location sharing on, records that the first run has happened and
        // explains it in a dialog.
        if (!isBoolean(mContext, "isFirstLocationShare")) {
            setBoolean(mContext, true, "isFirstLocationShare");
            setBoolean(mContext, true, "isMyLocationEnable");
            dialog_info(mContext, "Find me", "You be able to share your current location.");
        }

        // The share icon mirrors the saved "isMyLocationEnable" flag each time the view is built.
        if (isBoolean(mContext, "isMyLocationEnable")) {
            imgShareLocation.setImageResource(R.mipmap.precise);
        } else {
            imgShareLocation.setImageResource(R.mipmap.none);
        }

        return rootView;
    }

    /**
     * With an id other than -1 this only stores the selection and resets mcurrentFriend, so the
     * next location update jumps the camera; with -1 it changes the views at once, so they must
     * already exist.
     */
    public void onFriendClickBack(int mFriendId, int mSelectedPos) {
        if (mFriendId != -1) {
            this.mSelectedPos = mSelectedPos;
            mcurrentFriend = 0;
            this.misFriendSelected = true;
            this.mFriendId = mFriendId;
        } else {
            listview.setVisibility(View.VISIBLE);
            viewPager.setVisibility(View.GONE);
            viewPager.setCurrentItem(0);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The map view saves into a copy of outState that is then nested under "mapViewSaveState",
        // which onCreateView reads back.
        Bundle mapViewSaveState = new Bundle(outState);
        mMapView.onSaveInstanceState(mapViewSaveState);
        outState.putBundle("mapViewSaveState", mapViewSaveState);

        Bundle mapState = new Bundle();
        outState.putBundle(ARG_CUSTOM_BUNDLE, mapState);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgAddFriend:
                changeFragment(new FindNewFriendFragment(), "");
                break;
            case R.id.imgMyLocation:
                // Redraws every friend around the user; if the pager is showing it first hides it
                // and, after 500 ms, shows the list, clears the selection and detaches the
                // Firebase listener so no friend update moves the map.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        lnrHidden.setVisibility(View.GONE);
                        if (listview.getVisibility() == View.GONE) {
                            viewPager.setVisibility(View.GONE);
                            viewPager.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    listview.setVisibility(View.VISIBLE);
                                    lnrHorizontal.setVisibility(View.VISIBLE);
                                    lnrHorizontal.startAnimation(slideInDown);
                                    isBack = true;
                                    mFriendId = -1;
                                    mSelectedPos = -1;
                                    misFriendSelected = false;
                                    mMarkers.clear();
                                    // Clearing the map also removes the own marker, which
                                    // setUpMapIfNeeded below adds again before the friends are
                                    // redrawn.
                                    mMap.clear();

                                    if (databaseReference != null && mListener != null) {
                                        databaseReference.removeEventListener(mListener);
                                    }

                                    setUpMapIfNeeded();
                                    if (mFriendLocationList != null) {
                                        for (int index = 0; index < mFriendLocationList.size(); index++) {
                                            FriendLocationData data = mFriendLocationList.get(index);
                                            LatLng myLocation = new LatLng(
                                                    data.getLatitude(),
                                                    data.getLongitude());
                                            addCustomMarker(myLocation, data);
                                        }
                                    }
                                }
                            }, 500);


                        } else {

                            mMarkers.clear();
                            mMap.clear();
                            setUpMapIfNeeded();
                            if (mFriendLocationList != null) {
                                for (int index = 0; index < mFriendLocationList.size(); index++) {
                                    FriendLocationData data = mFriendLocationList.get(index);
                                    LatLng myLocation = new LatLng(
                                            data.getLatitude(),
                                            data.getLongitude());
                                    addCustomMarker(myLocation, data);
                                }
                            }
                        }
                    }
                });
                break;
            case R.id.imgSearchLocation:
                changeFragment(new SearchPlacesFragment(), "SearchPlacesFragment");
                break;
            case R.id.imgShareLocation:
                // Toggles the saved sharing flag, changes the icon to match and tells the user the
                // new state in a dialog.
                if (!isBoolean(mContext, "isMyLocationEnable")) {
                    imgShareLocation.setImageResource(R.mipmap.precise);
                    setBoolean(mContext, true, "isMyLocationEnable");
                    dialog_info(mContext, "Find me", "You be able to share your current location.");
                } else {
                    setBoolean(mContext, false, "isMyLocationEnable");
                    imgShareLocation.setImageResource(R.mipmap.none);
                    dialog_info(mContext, "Find me", "Now you wont be able to share your current location.");
                }
                break;
        }
    }


    /**
     * Hides the soft keyboard for this screen and sets the starting own position: the ARG_LOCATION
     * argument if present, otherwise GetLocation's reading.
     */
    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);

        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        hideKeyBoard(mRootView);
        myLocation = getArguments().getParcelable(ARG_LOCATION);
        if (myLocation == null)
            myLocation = new
                    LatLng(getLocation.getLatitude(), getLocation.getLongitude());
    }

    /**
     * Re-reads the map type so a change made on another screen applies here, and resumes following
     * the selected friend once the list has loaded.
     */
    @Override
    public void onResume() {
        mMapView.onResume();
        super.onResume();

        mRequestingLocationUpdates = true;


        if (!TextUtils.isEmpty(getLoadedData("mapType"))) {
            mapType = Integer.parseInt(getLoadedData("mapType"));
        }
        // Registered here and unregistered in onPause, so own-location broadcasts only move the
        // marker while this screen is in front.
        mActivity.registerReceiver(mLocationReceiver,
                new IntentFilter("LocationBroadCast"));
        MainActivity.setBannerVisible(false);
        if (misFriendSelected && mFriendLocationList != null) {
            followFriendLocation();
        }

        // The wake lock taken here is released in onPause, so the two calls stay paired.
        WakeLocker.acquire(mContext);
    }

    /**
     * Undoes what onResume set up, in reverse: map view, wake lock, location receiver and banner,
     * then the Firebase listener.
     */
    @Override
    public void onPause() {
        mMapView.onPause();
        WakeLocker.release();
        super.onPause();


        mRequestingLocationUpdates = false;
        // Only valid because onResume always registered the receiver; unregistering one that is
        // not registered throws IllegalArgumentException.
        mActivity.unregisterReceiver(mLocationReceiver);
        MainActivity.setBannerVisible(true);

        // Stops friend updates from moving the camera while the screen is paused; onResume
        // attaches it again.
        if (databaseReference != null && mListener != null) {
            databaseReference.removeEventListener(mListener);
        }
    }

    @Override
    public void onDestroy() {
        mMapView.onDestroy();
        super.onDestroy();

    }

    @Override
    public void onLowMemory() {
        mMapView.onLowMemory();
        super.onLowMemory();
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Clears the selection so a rebuilt view starts on the list unless onFriendClickBack sets a
     * friend again.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();


        mFriendId = -1;
        mSelectedPos = -1;
        misFriendSelected = false;
    }


    public void callAsynchronousTask() {

    }


    /**
     * Fetches the friend list; only a body with code 200 updates the screen, by writing the list
     * to the "getAllFriend" cache and letting updateFriendsLocation read it back, while any other
     * body or a null body changes nothing and is not retried.
     */
    private void getFriendLocationList() {

        FindMeApiAdapter
                .getApiService()
                .getAllFriend(mUserId)
                .enqueue(new Callback<getLocation>() {
                    @Override
                    public void onResponse(Call<getLocation> call, Response<getLocation> response) {
                        if (response.body() != null) {
                            int code = response.body().getCode();

                            if (code == 200) {
                                // A good answer resets the failure count, so a later run of
                                // failures again gets the full number of retries.
                                mFriendListRetries = 0;
                                final List<FriendLocationData> data = response.body().getData();
                                mFriendLocationList = data;

                                Gson gson = new GsonBuilder().create();

                                // The list is cached as a JSON array string so
                                // updateFriendsLocation and later screens can rebuild it with
                                // Gson.
                                JsonArray myCustomArray = gson.toJsonTree(data).getAsJsonArray();

                                saveLoadedData("getAllFriend", myCustomArray.toString());
                                updateFriendsLocation();
                                getAllContactDetail(mUserId);
                            }

                        }
                    }

                    @Override
                    public void onFailure(Call<getLocation> call, Throwable t) {
                        Log.e(TAG, t.toString());
                        // A failed request is sent again 5 s later, at most 3 times in a row.
                        if (mFriendListRetries++ < 3) {
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    getFriendLocationList();
                                }
                            }, 5000);
                        }
                    }
                });
    }

    /**
     * Asks the server to remove the friend; a 200 answer with a body reloads the list, a missing
     * body shows a retry message, and the id must parse as an int or parseInt throws.
     */
    private void removeFriend(String userID) {
        FindMeApiAdapter
                .getApiService()
                .postRemoveFriend(mUserId, Integer.parseInt(userID))
                .enqueue(new Callback<MainResponse>() {
                    @Override
                    public void onResponse(Call<MainResponse> call, Response<MainResponse> response) {
                        if (response.body() != null) {

                            if (response.code() == 200) {
                                getFriendLocationList();
                            }

                        } else {
                            Toast.makeText(mActivity, "Something wrong! please try again", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<MainResponse> call, Throwable t) {

                        Log.e(TAG, t.toString());
                        Toast.makeText(mActivity, "Something wrong! please try again", Toast.LENGTH_SHORT).show();

                    }
                });
    }

    /**
     * Builds a confirmation dialog that can only be closed with its buttons; Yes closes it and
     * then sends the removal for data's user id.
     */
    public void showDialog(
            final Activity activity,
            final FriendLocationData data
    ) {

        final String friendId = data.getUserId();
        final String FrienduserName = data.getUserName();

        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_confirm);

        TextView txtMessage = (TextView) dialog.findViewById(R.id.suggesttxt);
        txtMessage.setText("Are you sure, you want to delete " + FrienduserName + " as friend?\n You won't be able to see " + FrienduserName + "'s information");
        TextView Yes = (TextView) dialog.findViewById(R.id.yes);
        Yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                removeFriend(friendId);
            }
        });

        TextView cancel = (TextView) dialog.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });


        dialog.show();

    }

    /**
     * Rebuilds the friend list views and markers from the cached JSON, preferring the cache over
     * the list in memory; without either it returns early, and it leaves either the pager
     * following a friend or the list with every friend's marker.
     */
    private void updateFriendsLocation() {

        if (!TextUtils.isEmpty(getLoadedData("getAllFriend"))) {
            JSONArray friendsJson = null;
            try {
                friendsJson = new JSONArray(getLoadedData("getAllFriend"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Gson gson = new GsonBuilder().create();

            // The TypeToken carries the generic type List<FriendLocationData> so Gson can build
            // the right element class.
            Type listType = new TypeToken<List<FriendLocationData>>() {
            }.getType();

            // A cache that is not a JSON array leaves the list as it is
            if (friendsJson != null)
                mFriendLocationList = gson.fromJson(friendsJson.toString(), listType);

        }

        if (mFriendLocationList == null) {
            return;
        }

        // A new adapter is built on every call, so the list always shows the latest
        // mFriendLocationList.
        final FriendsAdapter friendsAdapter = new FriendsAdapter(mContext, mFriendLocationList);

        listview.setAdapter(friendsAdapter);

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

                // The selection is stored before anything else so the delayed animation and
                // followFriendLocation below both see the new friend; parseInt throws if the user
                // id is not numeric.
                mSelectedPos = position;
                misFriendSelected = true;
                isBack = false;
                mFriendId = Integer.parseInt(mFriendLocationList.get(position).getUserId());
                setHiddenLabel(mFriendLocationList.get(position));
                // Setting it to 0 makes the first update for this friend count as a change, so the
                // map is cleared and the camera jumps to the friend.
                mcurrentFriend = 0;

                // The 500 ms delay lets the tap settle before slideOutUp starts, whose end
                // listener hides the list and brings in the pager already set to this friend's
                // page.
                viewPager.postDelayed(new Runnable() {
                    public void run() {
                        lnrHorizontal.startAnimation(slideOutUp);
                        viewPager.setCurrentItem(position);
                    }
                }, 500);

                followFriendLocation();
            }
        });

        listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {

                // A long press asks whether to remove that friend as a friend.
                showDialog(mActivity, mFriendLocationList.get(position));
                return false;

            }
        });

        callListnear = this;
        // The fragment is passed three times because it implements the settings, meet and call
        // callbacks the pages use.
        pagerAdapter = new ViewPagerAdapter(this, this, mActivity, mFriendLocationList, callListnear);
        viewPager.setAdapter(pagerAdapter);

        // Index of the last page, worked out once from the list size when the listener is made;
        // with 5 friends it is 4.
        final int sizeViewpager = mFriendLocationList.size() - 1;
        viewPager.setOnPageChangeListener(
                new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                        Log.d("Pager Position :" + position, " positionOffset :" + positionOffset + " positionOffsetPixels :" + positionOffsetPixels);

                        if (mSelectedPos == 0 && mSelectedPos != sizeViewpager - 1) {
                            if (positionOffset == 0 && positionOffsetPixels == 0 && !isPagerSettling) {
                                listview.getVisibility();
                            }
                        }

                    }

                    @Override
                    public void onPageSelected(int position) {
                        mSelectedPos = position;
                        mFriendId = Integer.parseInt(mFriendLocationList.get(position).getUserId());

                        setHiddenLabel(mFriendLocationList.get(position));

                        followFriendLocation();

                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {
                        // isPagerSettling stays true from settling until the pager is idle.
                        if (state == ViewPager.SCROLL_STATE_SETTLING) {
                            isPagerSettling = true;
                        } else if (state == ViewPager.SCROLL_STATE_IDLE) {
                            isPagerSettling = false;
                        }
                    }
                });

        // A selection that survived the rebuild goes straight to the pager; page 0 is skipped
        // because the new adapter already starts there.
        if (mFriendId != -1) {
            listview.setVisibility(View.GONE);
            viewPager.setVisibility(View.VISIBLE);
            misFriendSelected = true;

            if (mSelectedPos != 0)
                viewPager.setCurrentItem(mSelectedPos);

            followFriendLocation();
        } else {
            listview.setVisibility(View.VISIBLE);
            viewPager.setVisibility(View.GONE);


            // In list mode the map is wiped and refilled with one marker per friend; with no map
            // yet, onMapReady repeats this call.
            if (mFriendLocationList != null) {

                if (mMap != null) {
                    markers.clear();
                    mMarkers.clear();
                    mMap.clear();
                    // Clearing took the user's own marker too.
                    setUpMapIfNeeded();
                }

                for (int index = 0; index < mFriendLocationList.size(); index++) {
                    FriendLocationData data = mFriendLocationList.get(index);
                    LatLng myLocation = new LatLng(
                            data.getLatitude(),
                            data.getLongitude());
                    addCustomMarker(myLocation, data);
                }
            }
        }

    }

    /**
     * Shows the hidden banner when the friend's setting is exactly "Hidden" (case-sensitive here)
     * and fills the remaining time; a hidden time that is not a number counts as 0 and leaves the
     * label empty.
     */
    private void setHiddenLabel(FriendLocationData friendLocationData) {

        if (friendLocationData.getmMySetting().equals("Hidden")) {
            lnrHidden.setVisibility(View.VISIBLE);

            long hiddenTime = 0;
            try {
                hiddenTime = Long.parseLong(friendLocationData.getmMyHiddenTime());
            } catch (NumberFormatException nfe) {
                hiddenTime = 0;
            }
            // Worked example: "90" becomes 5,400,000 ms, giving hour 1 and minute 30, so the label
            // shows "01:30", and 1440 minutes (24 h) shows "24:00".
            hiddenTime = TimeUnit.MINUTES.toMillis(hiddenTime);


            if (hiddenTime > 0) {

                // Minutes wrap at 60 but hours do not, so times of a day or more show hours beyond
                // 23, as in "24:00".
                long minute = (hiddenTime / DateUtils.MINUTE_IN_MILLIS) % 60;
                long hour = hiddenTime / DateUtils.HOUR_IN_MILLIS;

                tvHiddenTime.setText(String.format("%02d", hour) + ":" + String.format("%02d", minute));


            } else {

                tvHiddenTime.setText("");

            }


        } else {
            lnrHidden.setVisibility(View.GONE);
        }
    }


    /**
     * Opens the settings screen for that friend, passing the id, the current setting and the whole
     * friend record.
     */
    @Override
    public void onSettingCallback(int position, FriendLocationData friendLocationData) {
        changeFragment(SingleUserSettingFragment.newInstance(friendLocationData.getUserId(),
                friendLocationData.getmMySetting(), friendLocationData), "");
    }

    /**
     * Hands both positions and the friend's name and photo url to MeetFragment as arguments; the
     * m-prefixed pair is the caller's point and the f-prefixed pair the friend's.
     */
    @Override
    public void onMeetCallback(double mLat, double mLng, double fLat, double fLng, String userName, String imageUrl) {
        MeetFragment fragment = new MeetFragment();
        Bundle args = new Bundle();
        args.putDouble("mLat", mLat);
        args.putDouble("mLng", mLng);
        args.putDouble("fLat", fLat);
        args.putDouble("fLng", fLng);
        args.putString("userName", userName);
        args.putString("profileFriend", imageUrl);
        fragment.setArguments(args);
        changeFragment(fragment, "");
    }

    /**
     * Adapter for the avatar row, over the same list as the pager so positions match; each row
     * shows the name with quotes stripped and a round photo.
     */
    private class FriendsAdapter extends BaseAdapter {
        Context mContext;
        List<FriendLocationData> mFriendLocationData;
        ImageLoader imageLoader;


        public FriendsAdapter(Context context, List<FriendLocationData> friendList) {
            super();
            this.mContext = context;
            this.mFriendLocationData = friendList;

            imageLoader = VolleySingleton.getInstance()
                    .getImageLoader();
        }

        @Override
        public int getCount() {
            return mFriendLocationData.size();
        }

        @Override
        public Object getItem(int position) {
            return mFriendLocationData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View rowView, final ViewGroup parent) {


            // A new row is inflated on every call and the recycled view is not reused, so each row
            // is built from scratch.
            rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_contact_paired, null);

            final TextView contactName = (TextView) rowView.findViewById(R.id.tvName);
            ImageView mProfile = (ImageView) rowView.findViewById(R.id.imageProfile);

            contactName.setText(mFriendLocationData.get(position).getUserName().replace("\"", ""));
            mProfile.setFocusable(false);
            contactName.setSelected(true);
            contactName.requestFocus();

            TextUtils.isEmpty(mFriendLocationData.get(position).getProfilePicture());

            // Loads the profile photo as a round bitmap without disk caching; a failed load shows
            // the default avatar.
            Glide.with(mContext)
                    .load(mFriendLocationData.get(position).getProfilePicture())
                    .asBitmap()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .centerCrop()
                    .error(R.drawable.default_avata)
                    .transform(new GlideCircleTransform(mContext))

                    .into(mProfile);


            return rowView;


        }

    }

    /**
     * Truncates toward zero, so 119,999 ms gives 1 minute.
     */
    private long getmillsToMinues(long millis) {
        return TimeUnit.MILLISECONDS.toMinutes(millis);
    }


    /**
     * Builds the window shown over a tapped marker from one inflated layout that is reused for
     * every marker, filling the title and snippet and deciding whether the badge shows.
     */
    private class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

        // Inflated view containing an ImageView with id "badge" and two TextViews with ids
        // "title" and "snippet".
        private final View view;
        String id, url;

        CustomInfoWindowAdapter() {
            view = mActivity.getLayoutInflater()
                    .inflate(R.layout.custom_info_window, null);

        }


        @Override
        public View getInfoWindow(Marker marker) {
            // Records the marker so getInfoContents can refresh its window later.
            MainFragment.this.marker = marker;
            if (null != marker) {
                if (marker.getId() != null && markers != null && markers.size() > 0) {
                    if (markers.get(marker.getId()) != null && markers.get(marker.getId()) != null) {

                        JSONObject markerObject = markers.get(marker.getId());

                    }
                }
            }


            // With id set, the badge shows only for values 1 to 8 and otherwise keeps its last
            // visibility; with id empty, a url other than "" or "null" (any case) shows it and
            // anything else hides it.
            final ImageView badge = ((ImageView) view.findViewById(R.id.badge));
            if (!TextUtils.isEmpty(id)) {
                if (Integer.parseInt(id) > 0 && Integer.parseInt(id) < 9) {
                    badge.setVisibility(View.VISIBLE);
                }
            } else {
                if (url != null && !url.equalsIgnoreCase("null") && !url.equalsIgnoreCase("")) {
                    badge.setVisibility(View.VISIBLE);
                } else {
                    badge.setVisibility(View.GONE);
                }
            }

            String title = marker.getTitle();
            TextView titleUi = ((TextView) view.findViewById(R.id.title));
            if (title != null) {
                titleUi.setText(title);
            } else {
                titleUi.setText("");
            }

            // Markers without a snippet hide the snippet line instead of leaving an empty gap.
            String snippet = marker.getSnippet();
            TextView snippetUi = ((TextView) view.findViewById(R.id.snippet));
            if (snippet != null) {
                snippetUi.setText(snippet);
                snippetUi.setVisibility(View.VISIBLE);
            } else {
                snippetUi.setText("");
                snippetUi.setVisibility(View.GONE);
            }

            return view;
        }

        @Override
        public View getInfoContents(Marker marker) {

            if (MainFragment.this.marker != null && MainFragment.this.marker.isInfoWindowShown()) {
                MainFragment.this.marker.hideInfoWindow();
                MainFragment.this.marker.showInfoWindow();
            }
            return null;
        }
    }


    /**
     * Sets up the map once it exists, then draws everything that had to wait for it: the own
     * marker through setUpMapIfNeeded and the friends through updateFriendsLocation.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {

        mMap = googleMap;

        mMap.setPadding(10, 10, 10, 10);
        mMap.setOnCameraMoveListener(this);

        mMap.setTrafficEnabled(false);
        mMap.setIndoorEnabled(false);
        mMap.setBuildingsEnabled(true);

        mMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {

            @Override
            public void onCameraIdle() {
                // Keeps the user's zoom after each camera move; setUpMapIfNeeded and
                // moveToLocation reset it to 16 when they move the camera.
                mZoomLevel = mMap.getCameraPosition().zoom;

            }
        });
        // Starting from an empty map means markers drawn on an earlier map object are not counted
        // twice.
        markers.clear();
        mMap.clear();
        setUpMapIfNeeded();
        // The friend list can come before the map: its markers are drawn now.
        updateFriendsLocation();

        mMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
            }
        });

    }

    /**
     * Centers the map on the user and draws the own marker; it does nothing without a map or
     * without fine or coarse location permission, which is also what keeps the map type unchanged
     * until one is granted.
     */
    private void setUpMapIfNeeded() {

        if (mMap != null) {

            mMap.setMapType(mapType);


            if (ActivityCompat.checkSelfPermission(mActivity, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(mActivity, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }


            // A missing position, or one with latitude exactly 0 as the broadcast gives when its
            // extras are absent, is replaced by a fresh GetLocation reading.
            if (myLocation == null) {
                getLocation = new GetLocation(mContext);
                myLocation = new
                        LatLng(getLocation.getLatitude(), getLocation.getLongitude());


            }
            if (myLocation == null) {
                return;
            }
            if (myLocation.latitude == 0) {
                getLocation = new GetLocation(mContext);
                myLocation = new
                        LatLng(getLocation.getLatitude(), getLocation.getLongitude());
            }

            mMap.setTrafficEnabled(false);
            mMap.setIndoorEnabled(false);

            mZoomLevel = 16;
            // moveCamera takes effect at once, so the target read back on the next line is
            // myLocation and the animation only brings the zoom to 16.
            mMap.moveCamera(CameraUpdateFactory.newLatLng(myLocation));
            mMap.animateCamera(
                    CameraUpdateFactory.newCameraPosition(
                            new CameraPosition.Builder()
                                    .target(mMap.getCameraPosition().target)
                                    .zoom(mZoomLevel)
                                    .build()));

            moveMYMarker(myLocation);

        }
    }

    /**
     * Replaces the own marker at latLng; the old marker is removed right away and the new one is
     * added on the UI thread, centered on the point.
     */
    private void moveMYMarker(final LatLng latLng) {
        if (mMyMarker != null) {
            mMyMarker.remove();
        }
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (null == mMap) {
                    // mMap not initialized; onMapReady places the marker at myLocation
                    return;
                }
                mMyMarker = mMap.addMarker(new MarkerOptions()
                        .icon(BitmapDescriptorFactory.fromResource(R.mipmap.market_current))
                        .anchor(0.5f, 0.5f)
                        .position(latLng));

                mMyMarker.setPosition(latLng);

            }
        });

    }

    /**
     * Adds one friend marker built from the avatar; the marker appears only when Glide delivers
     * the bitmap, so mMarkers gets the entry later and moveFriendMarker finds nothing before that.
     */
    private void addCustomMarker(LatLng latLng, final FriendLocationData data) {
        Log.d(TAG, "addCustomMarker()");

        if (null == mMap) {
            // mMap not initialized
            return;
        }

        // The info window adapter is set again for each marker; the map keeps only the latest one.
        mMap.setInfoWindowAdapter(new CustomInfoWindowAdapter());

        // Offset the marker a few meters in a random direction so overlapping friends stay visible
        final int seed = new Random().nextInt(360);
        // The heading is a whole number of degrees from 0 to 359, so a seed of 90 puts the marker
        // 5 m east of the real point.
        final LatLng newLatLng = SphericalUtil.computeOffset(latLng, 5, seed);


        final String url = data.getProfilePicture();
        final String userId = data.getUserId();
        final String name = data.getUserName();
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Only urls ending in ".png" load the friend's photo; any other url, including an
                // empty one, gets the default avatar.
                if (url.endsWith(".png")) {
                    Glide.with(mActivity)
                            .load(url)
                            .asBitmap()
                            .placeholder(R.drawable.default_avata)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .fitCenter()
                            .error(R.drawable.default_avata)
                            .transform(new GlideCircleTransform(getActivity()))
                            .into(new SimpleTarget<Bitmap>() {
                                      @Override
                                      public void onResourceReady(final Bitmap resource,
                                                                  GlideAnimation<? super Bitmap> glideAnimation) {

                                          // Anchored at the bottom center, so the tip of the
                                          // marker image sits on the offset point.
                                          Marker marker = mMap.addMarker(new MarkerOptions()
                                                  .position(newLatLng)
                                                  .icon(BitmapDescriptorFactory.fromBitmap(getMarkerBitmapFromView(mContext, resource, data)))
                                                  .anchor(0.5f, 1));
                                          marker.setTitle(name);
                                          // The map entry for a user id points to the newest
                                          // marker; callers clear the map and this table before
                                          // redrawing so the two stay in step.
                                          mMarkers.put(Integer.valueOf(userId), marker);


                                      }
                                  }

                            );
                } else {


                    Glide.with(mActivity)
                            .load(R.drawable.default_avata)
                            .asBitmap()
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .fitCenter()
                            .transform(new GlideCircleTransform(getActivity()))
                            .into(new SimpleTarget<Bitmap>() {
                                      @Override
                                      public void onResourceReady(final Bitmap resource,
                                                                  GlideAnimation<? super Bitmap> glideAnimation) {

                                          Marker marker = mMap.addMarker(new MarkerOptions()
                                                  .position(newLatLng)
                                                  .icon(BitmapDescriptorFactory.fromBitmap(getMarkerBitmapFromView(mContext, resource, data)))
                                                  .anchor(0.5f, 1));
                                          marker.setTitle(name);
                                          mMarkers.put(Integer.valueOf(userId), marker);

                                      }
                                  }

                            );
                }

            }
        });


    }

    private void setUpdateMarker(DataItem markerData, boolean isMyLocation) {


        mMarkers.clear();
    }

    /**
     * Handles one location update: a changed friend (isAnimate) clears the map, redraws that
     * friend and jumps the camera at zoom 16, while a repeat update only pans when the point has
     * left the screen; both then move the friend marker to the exact point.
     */
    private void moveToLocation(LatLng latLng, boolean isAnimate, FriendLocationData mFriendLocationData) {

        if (latLng == null) return;

        handler = mActivity.getWindow().getDecorView().getHandler();

        if (null != mMap && isAnimate) {
            // Clearing the map also takes the own marker, which comes back on the next
            // own-location broadcast through moveMYMarker.
            mMap.clear();
            mMarkers.clear();

            iscameraMoveFinish = false;

            addCustomMarker(latLng, mFriendLocationData);
            mZoomLevel = 16;


            LatLngBounds bounds = new LatLngBounds.Builder().include(latLng).build();

            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng,
                    mZoomLevel));
            iscameraMoveFinish = true;


        } else {
            if (null == mMap) {
                // mMap not initialized
                return;
            }

            mMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                @Override
                public void onMapLoaded() {
                }
            });

            // Until a jump has happened there is no friend view to keep in frame, so a repeat
            // update does not move the camera.
            if (iscameraMoveFinish) {
                // Panning keeps the current zoom; a point already on screen leaves the camera
                // where the user put it.
                if (!mMap.getProjection().getVisibleRegion().latLngBounds.contains(latLng)) {
                    LatLngBounds bounds = new LatLngBounds.Builder().include(latLng).build();
                    mMap.animateCamera(CameraUpdateFactory.newLatLng(latLng));
                }
            }
        }

        // In the jump case this finds the marker only if Glide has already delivered it, so the
        // marker may stay at its offset spot until the next update.
        moveFriendMarker(latLng, mFriendLocationData);
    }


    /**
     * Moves the followed friend's marker to latLng on the UI thread and remembers it; a friend
     * without a marker yet leaves mCurrentFriendMarker null, so ensureMarkerOnBounds does nothing.
     */
    private void moveFriendMarker(final LatLng latLng, final FriendLocationData friendLocationData) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (null == mMap) {
                    // mMap not initialized
                    return;
                }

                // The friend id must be numeric; it is the same key addCustomMarker used for
                // mMarkers.
                int userID = Integer.parseInt(friendLocationData.getUserId());

                Marker userMarker = mMarkers.get(userID);
                if (userMarker != null) {
                    userMarker.setPosition(latLng);
                }

                mCurrentFriendMarker = userMarker;

                Log.d(TAG, "moveFriendMarker");
            }
        });
    }

    /**
     * Replaces the own marker with one titled by the camera position, then keeps the followed
     * friend in view.
     */
    @Override
    public void onCameraChange(CameraPosition cameraPosition) {

        if (mMyMarker != null) {
            mMyMarker.remove();
        }
        // Assumes the map exists and myLocation is set, as both are by the time the camera can
        // move.
        mMyMarker = mMap.addMarker(new MarkerOptions()
                .icon(BitmapDescriptorFactory.fromResource(R.mipmap.market_current))
                .title(cameraPosition.toString())
                .position(myLocation));

        ensureMarkerOnBounds();

    }

    @Override
    public void onCameraMove() {

    }

    /**
     * Pans back to the followed friend when their marker has left the visible region; it does
     * nothing unless a friend is selected and their marker has been found.
     */
    private void ensureMarkerOnBounds() {
        if (misFriendSelected && mCurrentFriendMarker != null) {
            if (!mMap.getProjection().getVisibleRegion().latLngBounds.contains(mCurrentFriendMarker.getPosition())) {

                mMap.animateCamera(CameraUpdateFactory.newLatLng(mCurrentFriendMarker.getPosition()));
            }
        }
    }

    /**
     * Gives the initial compass bearing from the first point to the second, in degrees from 0 up
     * to but not including 360, with 0 as north and 90 as east.
     */
    private double bearingBetweenLocations(LatLng latLng1, LatLng latLng2) {

        double PI = 3.14159;
        double lat1 = latLng1.latitude * PI / 180;
        double long1 = latLng1.longitude * PI / 180;
        double lat2 = latLng2.latitude * PI / 180;
        double long2 = latLng2.longitude * PI / 180;

        double dLon = (long2 - long1);

        // Example: both points on the equator with the second further east gives y = sin(dLon) > 0
        // and x = 0, so atan2 returns pi/2, which is 90 degrees.
        double y = Math.sin(dLon) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1)
                * Math.cos(lat2) * Math.cos(dLon);

        double brng = Math.atan2(y, x);

        brng = Math.toDegrees(brng);
        // atan2 returns -180 to 180 degrees; adding 360 and taking the remainder maps -90 to 270
        // and leaves 45 at 45.
        brng = (brng + 360) % 360;

        return brng;
    }

    /**
     * Turns the marker to toRotation over 1000 ms in 16 ms steps with a linear curve; a call made
     * while a turn is running is ignored because of isMarkerRotating.
     */
    private void rotateMarker(final Marker mCurrentLocationMarker, final float toRotation) {
        if (!isMarkerRotating) {
            final Handler handler = new Handler();
            final long start = SystemClock.uptimeMillis();
            final float startRotation = mCurrentLocationMarker.getRotation();
            final long duration = 1000;
            final Interpolator interpolator = new LinearInterpolator();

            handler.post(new Runnable() {
                @Override
                public void run() {
                    isMarkerRotating = true;
                    long elapsed = SystemClock.uptimeMillis() - start;
                    float t = interpolator.getInterpolation((float) elapsed / duration);
                    // Linear blend of start and end: from 0 to 90 degrees, at 500 ms t is 0.5 and
                    // the angle is 45.
                    float rot = t * toRotation + (1 - t) * startRotation;
                    // An angle below -180 is halved, so -200 becomes -100; other angles pass
                    // unchanged.
                    float bearing = -rot > 180 ? rot / 2 : rot;
                    mCurrentLocationMarker.setRotation(bearing);
                    if (t < 1.0) {
                        // Post again 16ms later.
                        handler.postDelayed(this, 16);
                    } else {
                        isMarkerRotating = false;
                    }
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 with RESULT_OK sets up the map again, for a screen that was opened with
        // that code and has just returned.
        if (requestCode == 1) {

            if (resultCode == Activity.RESULT_OK)
                setUpMapIfNeeded();

        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Called by a pager page when its call button is pressed.
     */
    @Override
    public void onCallClick(String friendId) {
        callButtonClicked(friendId);
    }

    /**
     * Places a call to the friend: asks for the microphone first if needed, places the call
     * through the activity's call service, then checks the friend in Firebase before opening the
     * call screen.
     */
    private void callButtonClicked(final String friendId) {
        mFriendID = friendId;
        // Check for permissions
        if (PermissionChecker.checkSelfPermission(getActivity(), android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // Microphone permissions are needed for calling, but have not been granted. Prompt the user to grant permissions
            requestPermissions(new String[]{android.Manifest.permission.RECORD_AUDIO}, 100);
            return;
        }


        // The hosting activity must be a BaseFragmentActivity or this cast throws; a null result
        // means the service could not place the call.
        com.sinch.android.rtc.calling.Call call = ((BaseFragmentActivity) mActivity).getSinchServiceInterface().callUser(friendId);


        if (call == null) {
            // Service failed for some reason, show a Toast and abort
            Toast.makeText(mActivity, "Service is not started. Try stopping the service and starting it again before " +
                    "placing a call.", Toast.LENGTH_LONG).show();
            return;
        }


        final com.sinch.android.rtc.calling.Call finalCall = call;
        // The friend must exist under Users/<friendId> before the call screen opens. A missing
        // node shows "User not found", and a node that cannot be mapped to Users shows "User not
        // valid"; either hangs up the call placed.
        FirebaseDatabase.getInstance().getReference().child("Users/" + friendId).addListenerForSingleValueEvent(
                new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {

                        Users snapShot = null;
                        if (dataSnapshot.getValue() != null) {
                            try {
                                // A node that cannot be mapped to Users throws here, which leaves
                                // snapShot null and takes the "User not valid" branch.
                                snapShot = dataSnapshot.getValue(Users.class);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (snapShot == null) {
                                finalCall.hangup();
                                Toast.makeText(mContext, "User not valid", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            try {
                                String callId = finalCall.getCallId();
                                // The call screen gets the call id and the friend's id, so it can
                                // attach to the call already placed above.
                                Intent callScreen = new Intent(mActivity, CallScreenActivity.class);
                                callScreen.putExtra("CALL_ID", callId);

                                callScreen.putExtra("userId", friendId);


                                JSONObject jobject = new JSONObject();
                                try {
                                    jobject.put("include_player_ids", snapShot.OneSingleID);
                                    jobject.put("userId", friendId);
                                    jobject.put("headings", "Calling from " + friendId);
                                    jobject.put("callId", callId);
                                    jobject.put("type", "call");


                                } catch (JSONException e1) {
                                    e1.printStackTrace();
                                }


                                if (TextUtils.isEmpty(getLoadedData("name"))) {
                                    getLoadedData("userName");
                                }

                                startActivity(callScreen);



                            } catch (MissingPermissionException e) {
                                ActivityCompat.requestPermissions(mActivity, new String[]{e.getRequiredPermission()}, 0);
                            } catch (NullPointerException ne) {
                                ne.printStackTrace();
                            }

                        } else {
                            finalCall.hangup();
                            Toast.makeText(mContext, "User not found", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                    }
                }
        );
    }

    /**
     * Handles every request code alike: a grant of the first permission places the call to
     * mFriendID again, and anything else shows why the microphone is needed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            callButtonClicked(mFriendID);
        } else {
            Toast.makeText(mActivity, "This application needs permission to use your microphone to function properly.", Toast.LENGTH_LONG).show();
            return;
        }

    }

    /**
     * Fetches the selected friend's location over REST and applies the same setting rules as the
     * Firebase listener, but takes the coordinates from the response; it returns early when either
     * id is 0.
     */
    private void getFriendLocation() {

        if (mUserId == 0 || mFriendId == 0) {
            return;
        }

        mFriendLocationData = null;

        FindMeApiAdapter
                .getApiService()
                .postfriendLocation(mUserId, mFriendId)
                .enqueue(new Callback<FriendLocation>() {
                    @Override
                    public void onResponse(Call<FriendLocation> call, Response<FriendLocation> response) {
                        int mStatusCode = response.code();

                        if (response.body() != null) {
                            FriendLocationData data = response.body().getData();

                            // An answer that arrives after the selection was cleared is dropped,
                            // so it cannot move the map back to a friend.
                            if (data != null && misFriendSelected) {
                                mFriendLocationData = data;
                                int friendId = Integer.parseInt(data.getUserId());
                                if (friendId != mcurrentFriend) {
                                    mcurrentFriend = friendId;
                                    isFriendChange = true;
                                }

                                // The location rules here match those of the Firebase listener in
                                // followFriendLocation, so both sources move the map the same way.
                                if (isFriendChange) {
                                    if (!TextUtils.isEmpty(data.getmSetting())) {
                                        if (data.getmSetting().equalsIgnoreCase("OnlyCity")) {
                                            LatLng mLatLng = Utils.getLatLngFromName(mContext, data.getmCity());
                                            if (mLatLng != null)
                                                moveToLocation(mLatLng, true, data);
                                        } else if (!data.getmSetting().equalsIgnoreCase("Hidden")) {
                                            LatLng mLatLng = new LatLng(data.getLatitude(), data.getLongitude());
                                            moveToLocation(mLatLng, true, data);
                                        }

                                    } else {
                                        LatLng mLatLng = new LatLng(data.getLatitude(), data.getLongitude());
                                        moveToLocation(mLatLng, true, data);
                                    }

                                    isFriendChange = false;
                                } else {
                                    if (!TextUtils.isEmpty(data.getmSetting())) {
                                        if (data.getmSetting().equalsIgnoreCase("OnlyCity")) {
                                            LatLng mLatLng = Utils.getLatLngFromName(mContext, data.getmCity());
                                            if (mLatLng != null)
                                                moveToLocation(mLatLng, false, data);
                                        } else if (!data.getmSetting().equalsIgnoreCase("Hidden")) {
                                            LatLng mLatLng = new LatLng(data.getLatitude(), data.getLongitude());
                                            moveToLocation(mLatLng, false, data);
                                        }
                                    } else {
                                        LatLng mLatLng = new LatLng(data.getLatitude(), data.getLongitude());
                                        moveToLocation(mLatLng, false, data);
                                    }
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<FriendLocation> call, Throwable t) {
                        Log.e(TAG, t.toString());
                    }
                });

    }

    /**
     * Follows the friend at mSelectedPos through Firebase, first detaching any listener for the
     * previous friend; with no selection it stops after that, and otherwise mFriendLocationList
     * must hold that index.
     */
    private void followFriendLocation() {

        if (databaseReference != null && mListener != null) {
            databaseReference.removeEventListener(mListener);
        }

        if (mSelectedPos == -1) {
            return;
        }

        final FriendLocationData data = mFriendLocationList.get(mSelectedPos);


        final String userId = data.getUserId();

        // Friends are found by their SQLUserID field, which holds the server user id, since the
        // query matches that field rather than the node key.
        databaseReference = FirebaseDatabase.getInstance().getReference().child("Users");

        Query query;
        query = databaseReference.orderByChild("SQLUserID").equalTo(userId);


        // onChildAdded gives the friend's current node right after the listener is added and
        // onChildChanged gives each later change; both map the node the same way.
        mListener = query.addChildEventListener(new ChildEventListener() {

            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {

                Users snap = null;

                try {
                    // A node that cannot be mapped to Users is logged and skipped, with no move
                    // made.
                    snap = dataSnapshot.getValue(Users.class);
                } catch (DatabaseException dbe) {
                    dbe.printStackTrace();
                    return;
                }


                // The setting and city come from the list entry captured when following began,
                // while the coordinates come from the live node, so a setting change needs a new
                // friend list to take effect.
                if (data != null && misFriendSelected) {
                    mFriendLocationData = data;
                    int friendId = Integer.parseInt(data.getUserId());
                    if (friendId != mcurrentFriend) {
                        mcurrentFriend = friendId;
                        isFriendChange = true;
                    }

                    // Updates for a "Hidden" friend move nothing, and "OnlyCity" friends are
                    // placed at the geocoded city, or not moved at all if geocoding returns null.
                    if (isFriendChange) {
                        if (!TextUtils.isEmpty(data.getmSetting())) {
                            if (data.getmSetting().equalsIgnoreCase("OnlyCity")) {
                                LatLng mLatLng = Utils.getLatLngFromName(mContext, data.getmCity());
                                if (mLatLng != null)
                                    moveToLocation(mLatLng, true, data);
                            } else if (!data.getmSetting().equalsIgnoreCase("Hidden")) {
                                LatLng mLatLng = new LatLng(snap.latitude, snap.longitude);
                                moveToLocation(mLatLng, true, data);
                            }

                        } else {
                            LatLng mLatLng = new LatLng(snap.latitude, snap.longitude);
                            moveToLocation(mLatLng, true, data);
                        }

                        isFriendChange = false;
                    } else {
                        if (!TextUtils.isEmpty(data.getmSetting())) {
                            if (data.getmSetting().equalsIgnoreCase("OnlyCity")) {
                                LatLng mLatLng = Utils.getLatLngFromName(mContext, data.getmCity());
                                if (mLatLng != null)
                                    moveToLocation(mLatLng, false, data);
                            } else if (!data.getmSetting().equalsIgnoreCase("Hidden")) {
                                LatLng mLatLng = new LatLng(snap.latitude, snap.longitude);
                                moveToLocation(mLatLng, false, data);
                            }
                        } else {
                            LatLng mLatLng = new LatLng(snap.latitude, snap.longitude);
                            moveToLocation(mLatLng, false, data);
                        }
                    }
                }

            }


            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {



                Users snap = null;
                try {
                    snap = dataSnapshot.getValue(Users.class);
                } catch (DatabaseException dbe) {
                    dbe.printStackTrace();
                    return;
                }


                if (data != null && misFriendSelected) {
                    mFriendLocationData = data;
                    int friendId = Integer.parseInt(data.getUserId());
                    if (friendId != mcurrentFriend) {
                        mcurrentFriend = friendId;
                        isFriendChange = true;
                    }

                    if (isFriendChange) {
                        if (!TextUtils.isEmpty(data.getmSetting())) {
                            if (data.getmSetting().equalsIgnoreCase("OnlyCity")) {
                                LatLng mLatLng = Utils.getLatLngFromName(mContext, data.getmCity());
                                if (mLatLng != null)
                                    moveToLocation(mLatLng, true, data);
                            } else if (!data.getmSetting().equalsIgnoreCase("Hidden")) {
                                LatLng mLatLng = new LatLng(snap.latitude, snap.longitude);
                                moveToLocation(mLatLng, true, data);
                            }

                        } else {
                            LatLng mLatLng = new LatLng(snap.latitude, snap.longitude);
                            moveToLocation(mLatLng, true, data);
                        }

                        isFriendChange = false;
                    } else {
                        if (!TextUtils.isEmpty(data.getmSetting())) {
                            if (data.getmSetting().equalsIgnoreCase("OnlyCity")) {
                                LatLng mLatLng = Utils.getLatLngFromName(mContext, data.getmCity());
                                if (mLatLng != null)
                                    moveToLocation(mLatLng, false, data);
                            } else if (!data.getmSetting().equalsIgnoreCase("Hidden")) {
                                LatLng mLatLng = new LatLng(snap.latitude, snap.longitude);
                                moveToLocation(mLatLng, false, data);
                            }
                        } else {
                            LatLng mLatLng = new LatLng(snap.latitude, snap.longitude);
                            moveToLocation(mLatLng, false, data);
                        }
                    }
                }

            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });


        // Reads the friend's node once more by its key and maps it to Users, logging a node that
        // cannot be mapped; the DeviceType it reads is kept only in a local variable.
        FirebaseDatabase.getInstance().getReference().child("Users/" + userId).addListenerForSingleValueEvent(
                new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {

                        Users snapShot = null;
                        if (dataSnapshot.getValue() != null) {
                            try {
                                snapShot = dataSnapshot.getValue(Users.class);
                                String deviceName = snapShot.DeviceType;

                            } catch (DatabaseException dbe) {
                                dbe.printStackTrace();
                            }

                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                    }
                }
        );


    }

}
