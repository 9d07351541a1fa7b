/*
 * Lets the user sort friends into three lists that are sent to the server as settings RealTime,
 * OnlyCity and Hidden: precise (mFriends, in gridViewYes), city only (mCityFriends, in gridViewNo)
 * and can't-see with a time in minutes (mCantSeeFriend, in gridviewCaantSee). onCreate starts a
 * server request for the saved settings, while onCreateView posts a 500 ms delayed load from the
 * local cache that falls back to the contact list. Either path ends in updateData, which rebuilds
 * all three grid adapters from the current lists. Tapping a grid item toggles its position in that
 * adapter's selectedPositions, and the three image buttons move every selected friend into the
 * chosen list. onPause caches the lists and posts them as one array.
 */
package com.telvalio.app.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Toast;

import com.telvalio.app.BaseFragment;
import com.telvalio.app.R;
import com.telvalio.app.activity.MainActivity;
import com.telvalio.app.adapter.GhostCantSeeAdapter;
import com.telvalio.app.adapter.GhostCityAdapter;
import com.telvalio.app.adapter.GhostGridAdapter;
import com.telvalio.app.model.DataGhost;
import com.telvalio.app.model.GhostFriend;
import com.telvalio.app.model.ResponseGhost;
import com.telvalio.app.rest.FindMeApiAdapter;
import com.telvalio.app.view.ExpandableHeightGridView;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Use the {@link GhostFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class GhostFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = "GhostFragment";
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * One adapter per grid. updateData replaces all three together, so once friendAdapter is
     * non-null the other two are too, which onChangeData and setCantSeeTime rely on.
     */
    GhostGridAdapter friendAdapter;
    GhostCityAdapter cityFriendsAdapter;
    GhostCantSeeAdapter cantSeeFriendAdapter;
    private String mParam1;
    private String mParam2;
    /**
     * The lists the grids show and saveData sends. They stay null until the delayed load or the
     * server answer sets them, and updateData and saveData return early while mFriends is null.
     */
    private List<GhostFriend> mFriends;
    private List<GhostFriend> mCityFriends;
    private List<GhostFriend> mCantSeeFriend;

    /**
     * Bound in onCreateView. onDestroyView sets gridViewYes to null, and updateData treats that as
     * the sign that no view exists.
     */
    ExpandableHeightGridView gridViewYes;
    ExpandableHeightGridView gridViewNo;
    ExpandableHeightGridView gridviewCaantSee;
    ImageView lnrPrecise, lnrCity, lnrCantSee, imgClose;
    /**
     * Created with the fragment, so it posts to the looper of that thread. It carries only the
     * delayed cache load, whose pending run onDestroyView removes.
     */
    Handler handler = new Handler();

    public GhostFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment GhostFragment.
     */
    public static GhostFragment newInstance(String param1, String param2) {
        GhostFragment fragment = new GhostFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        setActionBar(getActivity());
        // The server request starts here, before any view exists. Its answer may therefore arrive
        // before onCreateView, in which case updateData only stores the lists.
        getGhostSettings();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_ghost, container, false);
        gridViewYes = (ExpandableHeightGridView) rootView.findViewById(R.id.gridview_yes);
        gridViewNo = (ExpandableHeightGridView) rootView.findViewById(R.id.gridview);
        gridviewCaantSee = (ExpandableHeightGridView) rootView.findViewById(R.id.gridviewCaantSee);
        lnrPrecise = (ImageView) rootView.findViewById(R.id.lnrPrecise);
        lnrCity = (ImageView) rootView.findViewById(R.id.lnrCity);
        lnrCantSee = (ImageView) rootView.findViewById(R.id.lnrCantSee);
        imgClose = (ImageView) rootView.findViewById(R.id.imgClose);
        lnrPrecise.setOnClickListener(this);
        lnrCity.setOnClickListener(this);
        lnrCantSee.setOnClickListener(this);
        imgClose.setOnClickListener(this);
        // The Runnable rebuilds all three lists from scratch each time onCreateView runs, so a
        // recreated view starts from whatever saveData or the server answer last cached.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Starting from empty lists means an empty GhostFriends cache still leaves
                // non-null lists for the checks and for updateData.
                mCityFriends = new ArrayList<>();
                mCantSeeFriend = new ArrayList<>();
                mFriends = new ArrayList<>();
                // These are the keys that saveData and the server answer in getGhostSettings
                // write.
                String FriendsData = getLoadedData("GhostFriends");
                String CityData = getLoadedData("GhostCityFriend");
                String CantSeeData = getLoadedData("GhostCantSeeFriend");
                // Only the GhostFriends entry is checked. The city and can't-see entries are
                // parsed whenever it is non-empty.
                if (!TextUtils.isEmpty(FriendsData)) {
                    JSONArray jsonArray = null, CityArray = null, CantArray = null;
                    try {
                        jsonArray = new JSONArray(FriendsData);
                        CityArray = new JSONArray(CityData);
                        CantArray = new JSONArray(CantSeeData);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    Gson gson = new GsonBuilder().create();
                    // The TypeToken keeps the generic List<GhostFriend> type, so Gson builds
                    // GhostFriend objects instead of maps.
                    Type type = new TypeToken<List<GhostFriend>>() {
                    }.getType();
                    mFriends = gson.fromJson(jsonArray.toString(), type);
                    mCityFriends = gson.fromJson(CityArray.toString(), type);
                    mCantSeeFriend = gson.fromJson(CantArray.toString(), type);

                    // Hidden friends with no time left become visible again (hidden_time is
                    // the minutes left, as posted and as the server answers it)
                    int size = mCantSeeFriend.size();
                    if (size > 0) {
                        // Expired friends are collected first and removed after the loop. Removing
                        // inside the index loop would shift later entries and skip them.
                        List<GhostFriend> list = new ArrayList<GhostFriend>();
                        for (int i = 0; i < size; i++) {
                            GhostFriend friend = mCantSeeFriend.get(i);
                            // Only the sign matters. 120 minutes gives 7,200,000 ms and the friend
                            // stays hidden; 0 gives 0, and a negative value stays negative, so
                            // both move back to the precise list.
                            long millisLeft = TimeUnit.MINUTES.toMillis(friend.getexpirationTime());
                            if (millisLeft <= 0) {
                                mFriends.add(friend);
                                list.add(friend);
                            }
                        }
                        for (int i = 0; i < list.size(); i++) {
                            // list.get(i) is a GhostFriend, so this is remove(Object), which finds
                            // the entry by equals. It is the same instance just read from
                            // mCantSeeFriend, so it matches.
                            mCantSeeFriend.remove(list.get(i));
                        }
                    }
                }

                // With no cached friends in any list, every contact from "getContactList" starts
                // in the precise list and the other two lists start empty.
                if (mFriends.isEmpty() && mCityFriends.isEmpty() && mCantSeeFriend.isEmpty()) {
                    // The contact cache must be a JSON object with a friends array. If parsing
                    // throws JSONException, the lists keep their empty values and the grids show
                    // nothing.
                    String dataJson = getLoadedData("getContactList");
                    try {
                        JSONObject jsonObj = new JSONObject(dataJson);
                        JSONArray friends = jsonObj.getJSONArray("friends");
                        Gson gson = new GsonBuilder().create();
                        Type type = new TypeToken<List<GhostFriend>>() {
                        }.getType();
                        mFriends = gson.fromJson(friends.toString(), type);
                        mCityFriends = new ArrayList<>();
                        mCantSeeFriend = new ArrayList<>();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // updateData also stops the timer of any earlier can't-see adapter before building
                // a new one.
                updateData();
            }
        }, 500);
        // isAdsShow is a static flag on MainActivity. This screen clears it here and in onResume,
        // and sets it again in onPause.
        MainActivity.isAdsShow = false;
        return rootView;
    }

    /**
     * The delayed load and the can't-see list's timer end with the view, and a late server answer
     * only sets the lists; onCreateView starts the load again, which builds a new timer.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        handler.removeCallbacksAndMessages(null);
        if (cantSeeFriendAdapter != null)
            cantSeeFriendAdapter.stopUpdateTimer();
        // updateData checks only gridViewYes, so clearing this field is enough to stop it from
        // binding adapters to destroyed views.
        gridViewYes = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        MainActivity.isAdsShow = false;
    }

    @Override
    public void onPause() {
        // saveData runs before super.onPause, so the lists are cached and posted each time the
        // fragment leaves the foreground. That includes the way to onDestroyView.
        saveData();
        super.onPause();
        MainActivity.isAdsShow = true;
    }

    @Override
    public void onClick(View v) {
        // Each image button picks a target list: 0 is precise, 1 is city only, and 2 is can't-see,
        // which goes through the duration dialog.
        switch (v.getId()) {
            case R.id.lnrPrecise:
                onChangeData(0);
                break;
            case R.id.lnrCity:
                onChangeData(1);
                break;
            case R.id.lnrCantSee:
                onChangeData(2);
                break;
            case R.id.imgClose:
                // imgClose acts as the back button on the host activity.
                mActivity.onBackPressed();
                break;
        }
    }

    /**
     * Moves every selected friend in the other two grids into the target list. For each source
     * list, when every entry is selected, the whole list is appended and replaced by a new empty
     * list. Otherwise the selected friends are appended in the order they were tapped and then
     * removed by index.
     */
    private void onChangeData(int type) {
        // Before the grids are filled no friend can be selected.
        if (friendAdapter == null)
            return;
        // At least one friend must be selected in one of the three grids.
        int Fsize = friendAdapter.selectedPositions.size();
        int CantsizeSelected = cantSeeFriendAdapter.selectedPositions.size();
        if (Fsize == 0 && cityFriendsAdapter.selectedPositions.isEmpty() && CantsizeSelected == 0) {
            Toast.makeText(mActivity, "please select a friend", Toast.LENGTH_SHORT).show();
            return;
        }
        // A selection made only in the target grid passes the check above but moves nothing. Types
        // 0 and 1 still rebuild the grids through updateData.
        if (type == 0) {
            int size = cityFriendsAdapter.selectedPositions.size();
            // The item click listeners toggle each position, so selectedPositions holds each
            // position at most once, and equal sizes mean every city friend is selected. With an
            // empty city list and no selection, both sizes are 0, so only the empty list is
            // replaced.
            if (mCityFriends.size() == size) {
                mFriends.addAll(mCityFriends);
                mCityFriends.clear();
                mCityFriends = new ArrayList<>();
            } else {
                if (size > 0) {
                    for (int i = 0; i < size; i++) {
                        // Friends are copied first, while the positions still match mCityFriends.
                        int pos = cityFriendsAdapter.selectedPositions.get(i);
                        GhostFriend friend = mCityFriends.get(pos);
                        mFriends.add(friend);
                    }
                    // Sorting and then reversing puts the positions in descending order, so each
                    // removal only shifts entries after it. Example: with a list a b c d e and
                    // selected [3, 1], removing 3 then 1 drops d and b. Ascending order would drop
                    // b and then e. The adapter's own list is reordered in place.
                    Collections.sort(cityFriendsAdapter.selectedPositions);
                    Collections.reverse(cityFriendsAdapter.selectedPositions);

                    for (int i = 0; i < size; i++) {
                        int pos = cityFriendsAdapter.selectedPositions.get(i);
                        // pos is a primitive int, so this calls List.remove(int index), not
                        // remove(Object).
                        mCityFriends.remove(pos);
                    }
                }
            }
            // The can't-see source follows the same pattern.
            int sizeCantSee = cantSeeFriendAdapter.selectedPositions.size();
            if (mCantSeeFriend.size() == sizeCantSee) {
                mFriends.addAll(mCantSeeFriend);
                mCantSeeFriend.clear();
                mCantSeeFriend = new ArrayList<>();
            } else {
                if (sizeCantSee > 0) {
                    for (int i = 0; i < sizeCantSee; i++) {
                        int pos = cantSeeFriendAdapter.selectedPositions.get(i);
                        GhostFriend friend = mCantSeeFriend.get(pos);
                        mFriends.add(friend);
                    }
                    Collections.sort(cantSeeFriendAdapter.selectedPositions);
                    Collections.reverse(cantSeeFriendAdapter.selectedPositions);
                    for (int i = 0; i < sizeCantSee; i++) {
                        int pos = cantSeeFriendAdapter.selectedPositions.get(i);
                        mCantSeeFriend.remove(pos);
                    }
                }
            }
            updateData();
        } else if (type == 1) {
            // Unlike type 0, both sources here need a non-empty selection before the all-selected
            // test. An empty source with no selection is therefore left untouched.
            int sizeFriends = friendAdapter.selectedPositions.size();
            if (sizeFriends > 0) {
                if (mFriends.size() == sizeFriends) {
                    mCityFriends.addAll(mFriends);
                    mFriends.clear();
                    mFriends = new ArrayList<>();
                } else {
                    for (int i = 0; i < sizeFriends; i++) {
                        int pos = friendAdapter.selectedPositions.get(i);
                        GhostFriend friend = mFriends.get(pos);
                        mCityFriends.add(friend);
                    }
                    Collections.sort(friendAdapter.selectedPositions);
                    Collections.reverse(friendAdapter.selectedPositions);
                    for (int i = 0; i < sizeFriends; i++) {
                        int pos = friendAdapter.selectedPositions.get(i);
                        mFriends.remove(pos);
                    }
                }
            }

            int size = cantSeeFriendAdapter.selectedPositions.size();
            if (size > 0) {
                if (mCantSeeFriend.size() == size) {
                    mCityFriends.addAll(mCantSeeFriend);
                    mCantSeeFriend.clear();
                    mCantSeeFriend = new ArrayList<>();
                } else {
                    for (int i = 0; i < size; i++) {
                        int pos = cantSeeFriendAdapter.selectedPositions.get(i);
                        GhostFriend friend = mCantSeeFriend.get(pos);
                        mCityFriends.add(friend);
                    }
                    Collections.sort(cantSeeFriendAdapter.selectedPositions);
                    Collections.reverse(cantSeeFriendAdapter.selectedPositions);
                    for (int i = 0; i < size; i++) {
                        int pos = cantSeeFriendAdapter.selectedPositions.get(i);
                        mCantSeeFriend.remove(pos);
                    }
                }
            }
            updateData();
        } else if (type == 2) {
            // The move waits until a duration is picked. Dismissing the dialog without choosing an
            // item moves nothing.
            setDialogDuration();
        }
    }

    private void setDialogDuration() {
        // The item index maps 0 to 2 hours, 1 to 8 and 2 to 24. Any other index leaves hours at 0.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Set duration")
                .setItems(R.array.hours_array, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        int hours = 0;
                        switch (which) {
                            case 0:
                                hours = 2;
                                break;
                            case 1:
                                hours = 8;
                                break;
                            case 2:
                                hours = 24;
                                break;
                            default:
                                break;
                        }
                        // TimeUnit.HOURS.toMinutes gives 120, 480 or 1440. This is the minutes
                        // unit that the delayed load reads and that saveData sends as hidden_time.
                        // An index outside 0 to 2 gives 0, so that friend counts as expired at the
                        // next cache load.
                        long time = getmillsToMinues(TimeUnit.HOURS.toMinutes(hours));
                        setCantSeeTime(time);
                    }
                });
        builder.create();
        builder.show();
    }

    /**
     * Stamps the selected precise and city friends with time and moves those same objects into the
     * can't-see list. Friends already in the can't-see grid keep their time even if they are
     * selected.
     */
    private void setCantSeeTime(long time) {
        int Fsize = friendAdapter.selectedPositions.size();
        if (Fsize > 0) {
            if (mFriends.size() == Fsize) {
                // When every entry is selected, each friend is stamped and appended in tap order.
                // The whole list is then replaced, so no removal by index is needed.
                for (int i = 0; i < Fsize; i++) {
                    int pos = friendAdapter.selectedPositions.get(i);
                    GhostFriend friend = mFriends.get(pos);
                    friend.setexpirationTime(time);
                    mCantSeeFriend.add(friend);
                }
                mFriends.clear();
                mFriends = new ArrayList<>();
            } else {
                for (int i = 0; i < Fsize; i++) {
                    int pos = friendAdapter.selectedPositions.get(i);
                    GhostFriend item = mFriends.get(pos);
                    item.setexpirationTime(time);
                    mCantSeeFriend.add(item);
                }
                // Descending order keeps the remaining positions valid while removing, as in
                // onChangeData.
                Collections.sort(friendAdapter.selectedPositions);
                Collections.reverse(friendAdapter.selectedPositions);
                for (int i = 0; i < Fsize; i++) {
                    int pos = friendAdapter.selectedPositions.get(i);
                    mFriends.remove(pos);
                }
            }
        }

        // Moving the precise friends does not disturb these positions, because they index
        // mCityFriends.
        int CFsize = cityFriendsAdapter.selectedPositions.size();
        if (CFsize > 0) {
            if (mCityFriends.size() == CFsize) {
                for (int i = 0; i < CFsize; i++) {
                    int pos = cityFriendsAdapter.selectedPositions.get(i);
                    GhostFriend friend = mCityFriends.get(pos);
                    friend.setexpirationTime(time);
                    mCantSeeFriend.add(friend);
                }
                mCityFriends.clear();
                mCityFriends = new ArrayList<>();
            } else {
                for (int i = 0; i < CFsize; i++) {
                    int pos = cityFriendsAdapter.selectedPositions.get(i);
                    GhostFriend friend = mCityFriends.get(pos);
                    friend.setexpirationTime(time);
                    mCantSeeFriend.add(friend);
                }
                Collections.sort(cityFriendsAdapter.selectedPositions);
                Collections.reverse(cityFriendsAdapter.selectedPositions);
                for (int i = 0; i < CFsize; i++) {
                    int pos = cityFriendsAdapter.selectedPositions.get(i);
                    mCityFriends.remove(pos);
                }
            }
        }

        // One rebuild follows both moves. It stops the old can't-see adapter's timer and builds a
        // new adapter over the grown list.
        updateData();
    }

    /**
     * The lists can arrive from the network before onCreateView has run or after onDestroyView. In
     * that case only the fields are set, and the grids are filled later by the delayed load.
     */
    private void updateData() {
        // mFriends is null until either the delayed load or a server answer has run.
        if (mFriends == null)
            return;
        if (gridViewYes == null)
            return;
        // Each call builds new adapters over the current list objects. The click listeners below
        // read the adapter fields, so they act on the newest adapter.
        friendAdapter = new GhostGridAdapter(getActivity(), mFriends);
        gridViewYes.setAdapter(friendAdapter);
        gridViewYes.setExpanded(true);
        gridViewYes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // indexOf looks up the tapped position as a value, and its int result goes to
                // remove(int), which drops the entry at that index. Example: with selected [4, 2],
                // tapping 2 gives index 1 and leaves [4]. Calling remove(position) directly would
                // remove by index instead.
                int pos = -1;
                pos = friendAdapter.selectedPositions.indexOf(position);
                if (pos > -1) {
                    friendAdapter.selectedPositions.remove(pos);
                } else {
                    friendAdapter.selectedPositions.add(position);
                }
                gridViewYes.setSelection(position);
                friendAdapter.notifyDataSetChanged();
            }
        });

        cityFriendsAdapter = new GhostCityAdapter(getActivity(), mCityFriends);
        gridViewNo.setAdapter(cityFriendsAdapter);
        gridViewNo.setExpanded(true);
        gridViewNo.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                int pos = -1;
                pos = cityFriendsAdapter.selectedPositions.indexOf(position);
                if (pos > -1) {
                    cityFriendsAdapter.selectedPositions.remove(pos);
                } else {
                    cityFriendsAdapter.selectedPositions.add(position);
                }
                gridViewNo.setSelection(position);
                cityFriendsAdapter.notifyDataSetChanged();
            }
        });

        // The outgoing adapter's timer is stopped before it is replaced, so it does not keep
        // running for a list the grid no longer shows.
        if (cantSeeFriendAdapter != null)
            cantSeeFriendAdapter.stopUpdateTimer();
        cantSeeFriendAdapter = new GhostCantSeeAdapter(getActivity(), mCantSeeFriend);
        gridviewCaantSee.setAdapter(cantSeeFriendAdapter);
        gridviewCaantSee.setExpanded(true);
        gridviewCaantSee.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                int pos = -1;
                pos = cantSeeFriendAdapter.selectedPositions.indexOf(position);
                if (pos > -1) {
                    cantSeeFriendAdapter.selectedPositions.remove(pos);
                } else {
                    cantSeeFriendAdapter.selectedPositions.add(position);
                }
                gridviewCaantSee.setSelection(position);
                cantSeeFriendAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Nothing is cached or posted before the lists have been loaded.
     */
    private void saveData() {
        Gson gson = new GsonBuilder().create();
        if (mFriends == null)
            return;
        // The lists are cached under the same keys the delayed load reads, so a recreated view
        // shows the last state.
        JsonArray realTimeJson = gson.toJsonTree(mFriends).getAsJsonArray();
        JsonArray cityJson = gson.toJsonTree(mCityFriends).getAsJsonArray();
        JsonArray hiddenJson = gson.toJsonTree(mCantSeeFriend).getAsJsonArray();
        saveLoadedData("GhostFriends", realTimeJson.toString());
        saveLoadedData("GhostCityFriend", cityJson.toString());
        saveLoadedData("GhostCantSeeFriend", hiddenJson.toString());

        // One entry per friend across all three lists, in list order. hidden_time is an empty
        // string except for can't-see friends, which carry their minutes.
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < mFriends.size(); i++) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("friend_id", mFriends.get(i).getmId());
                jsonObject.put("setting", "RealTime");
                jsonObject.put("hidden_time", "");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            jsonArray.put(jsonObject);
        }
        for (int i = 0; i < mCityFriends.size(); i++) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("friend_id", mCityFriends.get(i).getmId());
                jsonObject.put("setting", "OnlyCity");
                jsonObject.put("hidden_time", "");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            jsonArray.put(jsonObject);
        }
        for (int i = 0; i < mCantSeeFriend.size(); i++) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("friend_id", mCantSeeFriend.get(i).getmId());
                jsonObject.put("setting", "Hidden");
                // The long minutes pass through their decimal string into an Integer. The dialog's
                // 120, 480 and 1440 fit within int.
                jsonObject.put("hidden_time", Integer.valueOf(String.valueOf(mCantSeeFriend.get(i).getexpirationTime())));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            jsonArray.put(jsonObject);
        }
        // The array is posted on every pause, whether or not anything changed.
        PostArrayDetail(jsonArray);
    }

    private void getGhostSettings() {
        // userId must hold a decimal integer. Otherwise Integer.parseInt throws
        // NumberFormatException before any request is made.
        String id = getLoadedData("userId");
        int useId = Integer.parseInt(id);
        // Retrofit's enqueue runs the request in the background and, on Android, delivers the
        // callback on the main thread.
        Call<ResponseGhost> call = FindMeApiAdapter.getApiService().getSettingsList(useId);
        call.enqueue(new Callback<ResponseGhost>() {
            @Override
            public void onResponse(Call<ResponseGhost> call, Response<ResponseGhost> response) {
                // Only a 200 answer is used. Any other status is ignored and the lists stay as
                // they are.
                if (response.code() == 200) {
                    Gson gson = new GsonBuilder().create();
                    DataGhost dataGhost = response.body().getData();
                    // The server lists replace both the fields and the cache. If the answer comes
                    // before onCreateView, the delayed load later rebuilds the grids from this
                    // cache. Unlike that load, this path does not move expired can't-see friends
                    // back.
                    mFriends = dataGhost.getRealTime();
                    mCityFriends = dataGhost.getOnlyCity();
                    mCantSeeFriend = dataGhost.getHidden();

                    JsonArray realTimeJson = gson.toJsonTree(mFriends).getAsJsonArray();
                    JsonArray cityJson = gson.toJsonTree(mCityFriends).getAsJsonArray();
                    JsonArray hiddenJson = gson.toJsonTree(mCantSeeFriend).getAsJsonArray();
                    saveLoadedData("GhostFriends", realTimeJson.toString());
                    saveLoadedData("GhostCityFriend", cityJson.toString());
                    saveLoadedData("GhostCantSeeFriend", hiddenJson.toString());
                    updateData();
                }
            }

            @Override
            public void onFailure(Call<ResponseGhost> call, Throwable t) {
                // A failed request is only logged, and the grids keep what the cache gave them.
                Log.e(TAG, t.toString());
            }
        });
    }

    /**
     * Returns its argument unchanged, so the value stays in minutes.
     */
    private long getmillsToMinues(long minutes) {
        return minutes;
    }

}
