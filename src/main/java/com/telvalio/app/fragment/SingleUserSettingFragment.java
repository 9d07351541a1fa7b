/*
 * Shows one friend's profile and lets the user choose how that friend sees their location: precise
 * ("RealTime"), city only ("OnlyCity"), or hidden for a chosen number of hours. It can also remove
 * the friend. At creation it fetches the user's three setting lists from the server and caches
 * them as JSON strings under three keys. A tap on a setting row goes through setSettings to
 * setGhost, which reloads those lists, moves the friend's entry from the list named by the current
 * setting into the chosen list, and then calls saveData. saveData rewrites the cache and posts
 * every friend's setting to the server. "Hidden" first passes through a duration dialog, and a
 * successful post closes the screen after 200 ms.
 */
package com.telvalio.app.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.telvalio.app.BaseFragment;
import com.telvalio.app.R;
import com.telvalio.app.glide.GlideCircleTransform;
import com.telvalio.app.model.DataGhost;
import com.telvalio.app.model.GhostFriend;
import com.telvalio.app.model.ResponseGhost;
import com.telvalio.app.rest.FindMeApiAdapter;
import com.telvalio.app.rest.model.FriendLocationData;
import com.telvalio.app.rest.model.MainResponse;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The three list fields and the gson field are shared by setGhost, setDialogDuration and saveData,
 * so saveData is only reached after setGhost has run.
 */
public class SingleUserSettingFragment extends BaseFragment implements View.OnClickListener {


    LinearLayout lnrRemoveUser;
    LinearLayout lnrCantSee;
    LinearLayout lnrCity;
    LinearLayout lnrPrecise;
    /**
     * Tick marks for the Hidden, City and Precise rows; setSetting keeps exactly one of them
     * visible.
     */
    ImageView imgSentH;
    ImageView imgSentC;
    ImageView imgSentP;

    ImageView imageProfile;
    ImageView imgClose;

    TextView tvNameFull;
    TextView tvNumber;

    /**
     * Created in setGhost and read by saveData; it stays null until setGhost has run.
     */
    Gson gson;

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    FriendLocationData mFriend;
    /**
     * These mirror the server's realTime, onlyCity and hidden lists; each is null until fetched or
     * loaded from the cache.
     */
    List<GhostFriend> mGhostFriends = null;
    List<GhostFriend> mCityFriends = null;
    List<GhostFriend> mCantSeeFriend = null;
    /**
     * mParam1 is used as the friend's numeric id string and mParam2 as the friend's current
     * setting name, the one setGhost moves the friend away from.
     */
    private String mParam1;
    private String mParam2;

    FragmentActivity mActivity;
    private ImageLoader mImageLoader;

    private static final String TAG = "SingleUserSetting";

    private int mUserId = 0;
    private int mFriendId = 0;

    Handler  handler = new Handler();

    public SingleUserSettingFragment() {
    }

    /**
     * Values go into the arguments bundle so onCreate can read them back. param1 must parse as an
     * int because setGhost and removeFriend call Integer.parseInt on it.
     */
    public static SingleUserSettingFragment newInstance(String param1, String param2, FriendLocationData friend) {
        SingleUserSettingFragment fragment = new SingleUserSettingFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        args.putParcelable("friend", friend);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
            mFriend = getArguments().getParcelable("friend");
        }
        mActivity = getActivity();
        setActionBar(mActivity);

        // The stored "userId" must be a numeric string, or parseInt throws and creation fails.
        mUserId = Integer.parseInt(getLoadedData("userId"));
        if (mFriend != null) mFriendId = Integer.parseInt(mFriend.getUserId());

        // The fetch is asynchronous, so a tap before the reply arrives works on whatever the cache
        // held before.
        getGhostSettings();
    }

    private void getGhostSettings() {

        FindMeApiAdapter.getApiService().getSettingsList(mUserId).enqueue(new Callback<ResponseGhost>() {
            @Override
            public void onResponse(Call<ResponseGhost> call, Response<ResponseGhost> response) {
                // Only status 200 updates the lists and the cache; other codes and failures leave
                // the previous cached strings in place.
                if (response.code() == 200) {
                    // This local Gson shadows the field; the field is still unset at this point.
                    Gson gson = new GsonBuilder().create();
                    DataGhost data = response.body().getData();
                    mGhostFriends = data.getRealTime();
                    mCityFriends = data.getOnlyCity();
                    mCantSeeFriend = data.getHidden();

                    JsonArray realTimeJson = gson.toJsonTree(mGhostFriends).getAsJsonArray();
                    JsonArray cityJson = gson.toJsonTree(mCityFriends).getAsJsonArray();
                    JsonArray hiddenJson = gson.toJsonTree(mCantSeeFriend).getAsJsonArray();

                    // setGhost reads these same three keys back and saveData overwrites them.
                    saveLoadedData("GhostFriends", realTimeJson.toString());
                    saveLoadedData("GhostCityFriend", cityJson.toString());
                    saveLoadedData("GhostCantSeeFriend", hiddenJson.toString());
                }
            }

            @Override
            public void onFailure(Call<ResponseGhost> call, Throwable t) {
                Log.e(TAG, t.toString());
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment's container attaches the returned view
        // itself.
        View rootView = inflater.inflate(R.layout.fragment_single_user_setting, container, false);

        lnrRemoveUser = (LinearLayout) rootView.findViewById(R.id.lnrRemoveUser);
        lnrCantSee = (LinearLayout) rootView.findViewById(R.id.lnrCantSee);
        lnrCity = (LinearLayout) rootView.findViewById(R.id.lnrCity);
        lnrPrecise = (LinearLayout) rootView.findViewById(R.id.lnrPrecise);
        imgSentH = (ImageView) rootView.findViewById(R.id.imgSentH);
        imgSentC = (ImageView) rootView.findViewById(R.id.imgSentC);
        imgSentP = (ImageView) rootView.findViewById(R.id.imgSentP);
        imageProfile = (ImageView) rootView.findViewById(R.id.imageProfile);
        imgClose = (ImageView) rootView.findViewById(R.id.imgClose);
        tvNameFull = (TextView) rootView.findViewById(R.id.tvNameFull);
        tvNumber = (TextView) rootView.findViewById(R.id.tvNumber);

        // All five views share onClick, which dispatches on the view id.
        lnrRemoveUser.setOnClickListener(this);
        lnrCantSee.setOnClickListener(this);
        lnrCity.setOnClickListener(this);
        lnrPrecise.setOnClickListener(this);
        imgClose.setOnClickListener(this);
        // Must run after the views are bound, since it writes into them.
        updateUI();
        return rootView;
    }

    private void updateUI() {
        // Without a friend argument the views keep their layout defaults.
        if (mFriend == null) return;
        // The tick starts from the friend's stored setting, so it matches the list setGhost will
        // search.
        setSetting(mFriend.getmMySetting());

        tvNameFull.setText(mFriend.getUserName());
        tvNumber.setText(mFriend.getAddress());
        // Glide keeps both the original and the transformed image on disk (DiskCacheStrategy.ALL).
        // It center-crops, applies the circle transform, and shows default_avata if loading fails.
        Glide.with(mActivity)
                .load(mFriend.getProfilePicture())
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .centerCrop()
                .error(R.drawable.default_avata)
                .transform(new GlideCircleTransform(mActivity))
                .into(imageProfile);
    }

    /**
     * Maps a setting name to the visible tick: "OnlyCity" shows only imgSentC, "Hidden" only
     * imgSentH, and "RealTime", empty, null or any other value only imgSentP.
     */
    private void setSetting(String sett) {
        // TextUtils.isEmpty also covers null, so the equals calls below never run on null.
        if (TextUtils.isEmpty(sett)) sett = "";

        if (sett.equals("RealTime")) {
            imgSentH.setVisibility(View.GONE);
            imgSentC.setVisibility(View.GONE);
            imgSentP.setVisibility(View.VISIBLE);
        } else if (sett.equals("OnlyCity")) {
            imgSentH.setVisibility(View.GONE);
            imgSentC.setVisibility(View.VISIBLE);
            imgSentP.setVisibility(View.GONE);
        } else if (sett.equals("Hidden")) {
            imgSentH.setVisibility(View.VISIBLE);
            imgSentC.setVisibility(View.GONE);
            imgSentP.setVisibility(View.GONE);
        } else {
            imgSentH.setVisibility(View.GONE);
            imgSentC.setVisibility(View.GONE);
            imgSentP.setVisibility(View.VISIBLE);
        }
    }

    private void removeFriend(String friendId) {
        // friendId must parse as an int. A 200 reply with a body closes the screen, a missing body
        // shows a toast, and any other code with a body does nothing.
        FindMeApiAdapter.getApiService().postRemoveFriend(mUserId, Integer.parseInt(friendId)).enqueue(new Callback<MainResponse>() {
            @Override
            public void onResponse(Call<MainResponse> call, Response<MainResponse> response) {
                if (response.body() != null) {
                    if (response.code() == 200) back();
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
     * The friend is found by comparing each entry's getmId with mParam1. Example: mParam2 is
     * "OnlyCity" and the user taps the precise row; the entry is removed from mCityFriends,
     * appended to mGhostFriends, and saveData sends the new state.
     */
    private void setGhost(String newSett) {
        gson = new GsonBuilder().create();
        String oldUID = mParam1;
        String oldSett = mParam2;

        String listFriends = getLoadedData("GhostFriends");
        // Ghost Friend
        String listCityF = getLoadedData("GhostCityFriend");
        // Ghost Friend only city
        String listHiddenF = getLoadedData("GhostCantSeeFriend");
        // Ghost Friend hidden

        JSONArray realTimeArray = null;
        JSONArray cityArray = null;
        JSONArray hiddenArray = null;

        // The cached strings are reparsed only when the real-time string is non-empty; otherwise
        // the lists from the last server reply are used as they are.
        if (!TextUtils.isEmpty(listFriends)) {

            try {
                realTimeArray = new JSONArray(listFriends);
                cityArray = new JSONArray(listCityF);
                hiddenArray = new JSONArray(listHiddenF);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            // An anonymous TypeToken subclass keeps the List<GhostFriend> generic type, so Gson
            // builds GhostFriend objects instead of plain maps.
            Type listType = new TypeToken<List<GhostFriend>>() {
            }.getType();

            mGhostFriends = gson.fromJson(realTimeArray.toString(), listType);
            mCityFriends = gson.fromJson(cityArray.toString(), listType);
            mCantSeeFriend = gson.fromJson(hiddenArray.toString(), listType);
        }
        // Only the real-time list is defaulted here; the city and hidden lists are defaulted
        // inside their own branches below.
        if (mGhostFriends == null) mGhostFriends = new ArrayList<>();

        GhostFriend mOldFriend = null;

        // An empty old setting counts as "RealTime", matching setSetting's fallback.
        if (TextUtils.isEmpty(oldSett) || oldSett.equals("RealTime")) {
            for (GhostFriend f : mGhostFriends) {
                if (f.getmId() == Integer.parseInt(oldUID)) {
                    mOldFriend = f;
                    break;
                }
            }
            mGhostFriends.remove(mOldFriend);
        } else if (oldSett.equals("OnlyCity")) {

            if (mCityFriends == null) {
                mCityFriends = new ArrayList<>();
            }
            for (GhostFriend f : mCityFriends) {
                if (f.getmId() == Integer.parseInt(oldUID)) {
                    mOldFriend = f;
                    break;
                }
            }
            mCityFriends.remove(mOldFriend);

        } else if (oldSett.equals("Hidden")) {

            if (mCantSeeFriend == null) {
                mCantSeeFriend = new ArrayList<>();
            }
            for (GhostFriend f : mCantSeeFriend) {
                if (f.getmId() == Integer.parseInt(oldUID)) {
                    mOldFriend = f;
                    break;
                }
            }
            mCantSeeFriend.remove(mOldFriend);
        }

        // If the friend isn't in the old list, nothing is saved or sent.
        if (mOldFriend == null) return;

        // "RealTime" and "OnlyCity" are saved at once. For "Hidden", only the in-memory lists have
        // changed until a duration is picked, and the next setGhost reloads them from the cache.
        if (newSett.equals("RealTime")) {
            mGhostFriends.add(mOldFriend);
            saveData();

        } else if (newSett.equals("OnlyCity")) {
            mCityFriends.add(mOldFriend);
            saveData();

        } else if (newSett.equals("Hidden")) {
            setDialogDuration(0, mOldFriend, mCantSeeFriend);
        }
    }

    /**
     * Item index 0, 1 or 2 maps to 2, 8 or 24 hours, which is stored in minutes: 2 gives 120, 8
     * gives 480, 24 gives 1440. Any other index gives 0.
     */
    private void setDialogDuration(int which, final GhostFriend oldFriend, final List<GhostFriend> listHidden) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle("Set duration")
                .setItems(R.array.hours_array, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The 'which' argument contains the index position
                        // of the selected item
                        int mDuration = 0;
                        switch (which) {
                            case 0:
                                // 2 hour
                                mDuration = 2;
                                break;
                            case 1:
                                // 8 hour
                                mDuration = 8;
                                break;
                            case 2:
                                // 24 hour
                                mDuration = 24;
                                break;
                        }
                        long toMinutes = TimeUnit.HOURS.toMinutes(mDuration);
                        // saveData later sends this value as the entry's hidden_time.
                        oldFriend.setexpirationTime(toMinutes);
                        listHidden.add(oldFriend);
                        // This drops the entry from the real-time list too. When the friend came
                        // from that list it was already removed there, so remove just returns
                        // false.
                        mGhostFriends.remove(oldFriend);
                        // The Hidden tick moves only here, after a duration is chosen.
                        setSetting("Hidden");

                        saveData();
                    }
                });

        builder.create();

        // runOnUiThread runs the Runnable at once when called on the UI thread, as happens when
        // coming from onClick.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                builder.show();
            }
        });

    }

    /**
     * Sends the whole settings state, not just the changed friend. Entries go in the order
     * real-time, city, hidden, each like {"friend_id": 7, "setting": "Hidden", "hidden_time":
     * 120}.
     */
    private void saveData() {

        JsonArray realTimeJson = gson.toJsonTree(mGhostFriends).getAsJsonArray();
        JsonArray cityJson = gson.toJsonTree(mCityFriends).getAsJsonArray();
        JsonArray hiddenJson = gson.toJsonTree(mCantSeeFriend).getAsJsonArray();

        // The cache is rewritten before the request, so it holds the new state even if the post
        // fails.
        saveLoadedData("GhostFriends", realTimeJson.toString());
        // Ghost Friend
        saveLoadedData("GhostCityFriend", cityJson.toString());
        // Ghost Friend only city
        saveLoadedData("GhostCantSeeFriend", hiddenJson.toString());
        // Ghost Friend hidden

        JSONArray request = new JSONArray();

        for (int i = 0; i < mGhostFriends.size(); i++) {

            JSONObject jsonObject = new JSONObject();

            try {
                jsonObject.put("friend_id", mGhostFriends.get(i).getmId());
                jsonObject.put("setting", "RealTime");
                // Only hidden entries carry a time; the other two settings send an empty string.
                jsonObject.put("hidden_time", "");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            request.put(jsonObject);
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
            request.put(jsonObject);
        }

        for (int i = 0; i < mCantSeeFriend.size(); i++) {

            JSONObject jsonObject = new JSONObject();

            try {
                jsonObject.put("friend_id", mCantSeeFriend.get(i).getmId());
                jsonObject.put("setting", "Hidden");
                // Entries moved in this session carry the dialog's minutes; entries loaded from
                // the server keep the value they arrived with.
                jsonObject.put("hidden_time", mCantSeeFriend.get(i).getexpirationTime());

            } catch (JSONException e) {
                e.printStackTrace();
            }
            request.put(jsonObject);
        }

        PostArrayDetail(request);

    }

    @Override
    public void PostArrayDetail(JSONArray msg) {

        // The request body is {"user_id": mUserId, "settings": [...]} sent as UTF-8 JSON.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("user_id", mUserId);
            jsonObject.put("settings", msg);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), String.valueOf(jsonObject));
        FindMeApiAdapter.getApiService().postUpdateUserSettings(body).enqueue(new Callback<MainResponse>() {
            @Override
            public void onResponse(Call<MainResponse> call, Response<MainResponse> response) {
                // Only status 200 gives feedback: a toast with the server's message, then back()
                // 200 ms later through the handler. Other codes show nothing.
                if (response.code() == 200) {
                    Toast.makeText(mActivity, response.body().getData().getMessage(), Toast.LENGTH_SHORT).show();

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            back();
                        }
                    }, 200);
                }
            }

            @Override
            public void onFailure(Call<MainResponse> call, Throwable t) {
                Log.e(TAG, t.toString());
                Toast.makeText(mActivity, R.string.internet_error, Toast.LENGTH_SHORT).show();

            }
        });
    }

    /**
     * Truncates toward zero: 90000 ms gives 1 minute.
     */
    private long getmillsToMinues(long millis) {
        return TimeUnit.MILLISECONDS.toMinutes(millis);
    }

    @Override
    public void onClick(View v) {
        // Precise, city and can't-see rows pass 0, 1 and 2 to setSettings; remove opens the
        // confirmation dialog first.
        switch (v.getId()) {
            case R.id.lnrCantSee:
                setSettings(2);
                break;
            case R.id.lnrCity:
                setSettings(1);
                break;
            case R.id.lnrPrecise:
                setSettings(0);
                break;
            case R.id.imgClose:
                back();
                break;
            case R.id.lnrRemoveUser:
                removeUserDialog();
                break;
        }
    }

    /**
     * The dialog can't be cancelled by the back key, so only Yes, which removes the friend named
     * by mParam1, or No closes it.
     */
    private void removeUserAlertDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setMessage("You want to remove user")
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        removeFriend(mParam1);
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        builder.create().show();
    }

    /**
     * Non-cancelable, with no title bar and a slide style. The positive button dismisses the
     * dialog before starting the removal request.
     */
    protected void removeUserDialog() {
        final Dialog dialog = new Dialog(mActivity, R.style.DialogSlideAnim);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_info_yesno);
        dialog.setCancelable(false);

        View.OnClickListener positive = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                removeFriend(mParam1);
            }
        };

        View.OnClickListener cancel = new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                dialog.dismiss();
            }
        };
        // Only the title, the message and the OK button's text are set here; the cancel button
        // keeps its text from the layout.
        String title = "Find me";
        String message = "You want to remove user";

        ((TextView) dialog.findViewById(R.id.title)).setText(title);
        ((TextView) dialog.findViewById(R.id.message)).setText(message);
        ((Button) dialog.findViewById(R.id.okBtn)).setText("YES");

        ((Button) dialog.findViewById(R.id.okBtn)).setOnClickListener(positive);
        ((Button) dialog.findViewById(R.id.cancelBtn)).setOnClickListener(cancel);

        dialog.show();
    }

    /**
     * 0, 1 and 2 map to "RealTime", "OnlyCity" and "Hidden"; any other value leaves the name
     * empty.
     */
    private void setSettings(int type) {

        String newSett = "";

        if (type == 0) {
            newSett = "RealTime";
        } else if (type == 1) {
            newSett = "OnlyCity";
        } else if (type == 2) {
            newSett = "Hidden";
        }

        setGhost(newSett);
        // The icons follow the choice right away, even when setGhost found no friend. Hidden is
        // ticked only once a duration is chosen, since nothing is saved before.
        if (type != 2) setSetting(newSett);
    }

}
