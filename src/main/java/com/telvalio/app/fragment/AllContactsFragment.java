/*
 * Lists the phone's contacts in two sections, app users and people to invite, above a horizontal
 * strip of friends and pending requests. When the view is created it waits 500 ms, restores the
 * contacts, friends and requestedByMe lists from a cached JSON copy and builds the screen with
 * updateUI. The refresh icon reads the device contacts on a background task, uploads them, then
 * fetches the server's list, caches it and rebuilds the screen. Row callbacks send an invitation,
 * which may continue in the SMS app after the SEND_SMS permission is granted, or a friend request.
 * The cache load, the network callbacks and the click handlers all read and replace the same three
 * list fields.
 */
package com.telvalio.app.fragment;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.telvalio.app.BaseFragment;
import com.telvalio.app.R;
import com.telvalio.app.adapter.ContactsAdapter;
import com.telvalio.app.adapter.HeaderAdapter;
import com.telvalio.app.adapter.MainInterface;
import com.telvalio.app.adapter.MyFriendAdapter;
import com.telvalio.app.adapter.RecyclerGridViewAdapter;
import com.telvalio.app.adapter.SeparatedListAdapter;
import com.telvalio.app.rest.FindMeApiAdapter;
import com.telvalio.app.rest.model.ContactResponse;
import com.telvalio.app.rest.model.Data;
import com.telvalio.app.rest.model.Friend;
import com.telvalio.app.rest.model.MainResponse;
import com.telvalio.app.rest.model.Task;
import com.telvalio.app.utils.GetLocation;
import com.telvalio.app.widget.RecyclerItemClickListener;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AllContactsFragment extends BaseFragment
        implements MainInterface.AdapterCallback, HeaderAdapter.ItemClickListener {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Positions of app-user rows a friend request was sent from, added in onFriendsCallback. The
     * set is static, so it outlives any one instance of this fragment and other classes can read
     * it.
     */
    public static Set<Integer> mAppSelectedSendRequest = new HashSet<>();
    /**
     * Positions of invite rows tapped, added in onMethodCallback; static like the set above.
     */
    public static Set<Integer> mSelectedPos = new HashSet<>();
    /**
     * Request code for the SEND_SMS permission, matched again in onRequestPermissionsResult.
     */
    private static final int SEND_SMS = 12;
    private static final String TAG = "AllContactsFragment";
    /**
     * True only while this screen is resumed, that is between onResume and onPause.
     */
    public static boolean isAllContactsOpen;
    SeparatedListAdapter adapter;
    MainInterface.AdapterCallback adapterCallback;
    EditText edtSearch;
    RecyclerView horizontalListView;
    ImageView imgRefresh;
    JSONArray mJsonArray;
    int mPos;
    private Context mContext;
    private ContactsAdapter mContactsAdapter;
    FragmentActivity mActivity;
    /**
     * Contacts whose installed flag equals 1. Positions from onFriendsCallback index into this
     * list to find the friend's id.
     */
    private List<Friend> mAppInstolledList;
    private List<Friend> mContacts;
    private List<Friend> mFriends;
    /**
     * Friends followed by any requested-by-me entries not already among them; this list backs the
     * horizontal strip.
     */
    private List<Friend> mFriendsNew;
    GetLocation mGetLocation;
    private MyFriendAdapter mMyFriendAdapter;
    private String mParam1;
    private String mParam2;
    private List<Friend> mRequestedByMe;
    boolean misFriendSelected;
    private ListView mListView;
    RecyclerGridViewAdapter rcAdapter;

    /**
     * The contact behind the latest invite or friend request. The invite callback and the
     * permission result both act on it.
     */
    Friend mSelectedFriend;
    private SharedPreferences mPrefs;
    ImageView ingCancel;

    int mUserId = 0;
    // Failed contact list requests in a row, reset when the list arrives.
    int mContactRetries = 0;

    public AllContactsFragment() {
    }

    public static AllContactsFragment newInstance(String param1, String param2) {
        AllContactsFragment fragment = new AllContactsFragment();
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
        mContext = getContext();
        mActivity = getActivity();
        mGetLocation = new GetLocation(mActivity);
        setActionBar(mActivity);
        adapterCallback =  this;
        // parseInt throws if the stored userId is missing or not a number, so this screen needs a
        // saved numeric user id.
        mUserId = Integer.parseInt(getLoadedData("userId"));
        // The lists start empty so updateUI can run even when nothing is cached yet.
        mContacts = new ArrayList<>();
        mFriends = new ArrayList<>();
        mRequestedByMe = new ArrayList<>();
    }

    @Override
    public void onResume() {
        super.onResume();
        isAllContactsOpen = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        isAllContactsOpen = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.all_contacts_frag, container, false);
        horizontalListView = (RecyclerView) v.findViewById(R.id.gridView);
        mListView = (ListView) v.findViewById(R.id.list);
        ingCancel = (ImageView) v.findViewById(R.id.ingCancel);
        imgRefresh = (ImageView) v.findViewById(R.id.imgRefresh);
        edtSearch = (EditText) v.findViewById(R.id.edtSearch);

        edtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Until the list is built there is nothing to filter; updateUI applies the text.
                if (mContactsAdapter == null) {
                    return;
                }
                // The separated adapter wraps the contacts section, so it must be notified too
                // before the filtered rows show.
                mContactsAdapter.filter(s.toString());
                adapter.notifyDataSetChanged();
                mListView.invalidate();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        ingCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });
        imgRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshData();
            }
        });
        // Load the cached contact list shortly after the view is created
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The JSON saved by getAllContactDetail under the same key. If parsing throws a
                // JSONException, the lists keep their previous values.
                String getContactList = getLoadedData("getContactList");
                if (!TextUtils.isEmpty(getContactList)){
                    try {
                        JSONObject jo = new JSONObject(getContactList);
                        JSONArray contacts = jo.getJSONArray("contacts");
                        JSONArray friends = jo.getJSONArray("friends");
                        JSONArray requestedByMe = jo.getJSONArray("requestedByMe");
                        Gson gson = new GsonBuilder().create();
                        Type  type = new TypeToken<List<Friend>>() {}.getType();
                        mContacts = gson.fromJson(contacts.toString(),type);
                        mFriends = gson.fromJson(friends.toString(),type);
                        mRequestedByMe = gson.fromJson(requestedByMe.toString(),type);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                }
                // Runs even with no cache, showing empty sections. Only the refresh, upload and
                // friend-request paths start a network fetch.
                updateUI();
            }
        },500);
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The next view then starts from empty lists and fills them again from the cache.
        mContacts = new ArrayList<>();
        mFriends = new ArrayList<>();
        mRequestedByMe = new ArrayList<>();
    }

    private void refreshData() {
        // Spins the refresh icon about its centre, one turn per second, without end.
        // PostAllContactDetail's callbacks stop it once the upload finishes or fails.
        RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setInterpolator(new LinearInterpolator());
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setDuration(1000);
        imgRefresh.setAnimation(rotate);
        imgRefresh.startAnimation(rotate);
        new UploadContactsTask().execute("");
    }
    Handler handler = new Handler();

    /**
     * Rebuilds both adapters from mContacts, mFriends and mRequestedByMe, and re-applies the
     * current search text. It returns early when there is no contact list.
     */
    private void updateUI() {
        if (mContacts == null)
            return;
        mFriendsNew = new ArrayList<>();
        mFriendsNew.addAll(mFriends);
        // Each requested-by-me entry is flagged as requested and appended unless equals matches a
        // friend already listed. For example, friends [A, B] and requested [B, C] give [A, B, C].
        for(int i = 0;i< mRequestedByMe.size();i++){
            mRequestedByMe.get(i).setRequested(true);
            if (!mFriendsNew.contains(mRequestedByMe.get(i)))
                mFriendsNew.add(mRequestedByMe.get(i));
        }
        rcAdapter = new RecyclerGridViewAdapter(getContext(), mFriendsNew);
        LinearLayoutManager layoutManagerHorizontal = new LinearLayoutManager(mActivity);
        layoutManagerHorizontal.setOrientation(LinearLayoutManager.HORIZONTAL);
        horizontalListView.setLayoutManager(layoutManagerHorizontal);
        horizontalListView.setAdapter(rcAdapter);

        horizontalListView.addOnItemTouchListener(new RecyclerItemClickListener(mActivity, new RecyclerItemClickListener.OnItemClickListener() {
            @Override public void onItemClick(View view, int position) {
                // The first mFriends.size() positions of mFriendsNew are real friends, so taps on
                // appended pending requests are ignored. A friend tap clears the whole back stack,
                // then either tells the existing MainFragment or replaces the container with a new
                // one for that friend id and position.
                if (position < mFriends.size()){
                    int friendId = mFriendsNew.get(position).getId();
                    popBack();
                    mActivity.getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    MainFragment currentFragment = (MainFragment) mActivity.getSupportFragmentManager().findFragmentByTag("MainFragment");
                    if (currentFragment != null) {
                        currentFragment.onFriendClickBack(friendId,position);
                    } else {
                        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
                        ft.replace(R.id.fragment, MainFragment.newInstance(friendId,position), "MainFragment");
                        ft.commit();
                    }
                }
            }
        }));


        mAppInstolledList = new ArrayList();
        for (int i = 0; i < mContacts.size(); i++) {
            if (mContacts.get(i).getInstalled() == 1)
                mAppInstolledList.add(mContacts.get(i));
        }
        // The sort runs after the app-user list was built, so that list keeps the server's order
        // while the invite section is case-insensitively alphabetical. The sort is in place, so
        // row positions refer to the sorted mContacts.
        Collections.sort(mContacts, new Comparator<Friend>() {
            @Override
            public int compare(Friend lhs, Friend rhs) {
                return lhs.getContactName().compareToIgnoreCase(rhs.getContactName());
            }
        });

        mMyFriendAdapter = new MyFriendAdapter(adapterCallback, mActivity.getApplication(), mAppInstolledList);
        mContactsAdapter = new ContactsAdapter(this, mActivity.getApplication(), mContacts);
        // Text already in the search field narrows the new list too.
        mContactsAdapter.filter(edtSearch.getText().toString());

        adapter = new SeparatedListAdapter(mContext);
        // The "Already on App" section is added only when at least one contact has the app;
        // "Invite to App" is always present.
        if (mAppInstolledList.size() > 0)
            adapter.addSection("Already on App", mMyFriendAdapter);
        adapter.addSection("Invite to App", mContactsAdapter);
        mListView.setAdapter(adapter);
    }


    /**
     * Fetches the user's contact list. A response whose body or data is null is dropped. Otherwise
     * the data is cached as JSON under "getContactList", the one key the view reads at start-up,
     * the three lists are replaced and the screen is rebuilt.
     */
    public void getAllContactDetail() {
        FindMeApiAdapter.getApiService().getContactList(mUserId).enqueue(new Callback<ContactResponse>() {
            @Override
            public void onResponse(Call<ContactResponse> call, Response<ContactResponse> response) {
                int statusCode = response.code();
                if (response.body() == null || response.body().getData() == null)
                    return;
                mContactRetries = 0;
                saveLoadedData("getContactList", new GsonBuilder().create().toJson(response.body().getData()));
                mContacts = response.body().getData().getContacts();
                mFriends = response.body().getData().getFriends();
                mRequestedByMe = response.body().getData().getRequestedByMe();


                mAppInstolledList = new ArrayList();
                for (int i = 0; i < mContacts.size(); i++) {
                    if (mContacts.get(i).getInstalled() == 1)
                        mAppInstolledList.add(mContacts.get(i));
                }
                updateUI();
            }

            @Override
            public void onFailure(Call<ContactResponse> call, Throwable t) {
                Log.e(TAG, t.toString());
                // Offline or unreachable: asked again after 5 s, at most 3 times in a row.
                if (mContactRetries++ < 3) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            getAllContactDetail();
                        }
                    }, 5000);
                }
            }
        });
    }

    public boolean isSMSAllowed() {
        // Checks the SEND_SMS runtime permission against the host activity.
        int result = ContextCompat.checkSelfPermission(mActivity, Manifest.permission.SEND_SMS);
        if (result == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }

    public void requestMessagePermission() {
        ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.SEND_SMS);
        // The answer arrives in onRequestPermissionsResult under the request code SEND_SMS.
        requestPermissions(new String[]{Manifest.permission.SEND_SMS}, SEND_SMS);
    }

    @Override
    public void onRequestPermissionsResult(int permsRequestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(permsRequestCode, permissions, grantResults);
        switch (permsRequestCode) {
            case SEND_SMS:
                // Only one permission was asked, so only the first result is checked. A grant
                // opens the SMS composer for mSelectedFriend; a denial does nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    sendMessageIntent(mSelectedFriend.getMobileNumber());
                }
                break;
        }
    }

    @Override
    public void onItemClicked(int position) {

    }

    /**
     * Called for an invite row. The contact is marked requested before the server answers;
     * sendInvititation clears the flag on mSelectedFriend if the call fails.
     */
    @Override
    public void onMethodCallback(int pos, Friend friend) {
        mPos = pos;
        mSelectedPos.add(pos);
        mContacts.get(pos).setRequested(true);
        mSelectedFriend = friend;
        sendInvititation();

    }

    /**
     * Called for an app-user row. pos indexes mAppInstolledList to get the id sent with the friend
     * request.
     */
    @Override
    public void onFriendsCallback(int pos, Friend friend) {
        mPos = pos;
        mAppSelectedSendRequest.add(pos);
        int friendId = mAppInstolledList.get(pos).getId();
        mSelectedFriend = friend;
        sendRequest(friendId);
    }

    /**
     * Opens the composer straight away when the permission is already granted. Otherwise the flow
     * continues in onRequestPermissionsResult after the user answers.
     */
    private void sendMessage(String number) {
        if (this.isSMSAllowed()) {
            sendMessageIntent(number);
        } else {
            requestMessagePermission();
        }
    }

    private void sendMessageIntent(String number) {
        // An smsto URI with ACTION_SENDTO lets the user's messaging app compose a message to the
        // number, here with an empty body. The lists are refreshed afterwards so the requested
        // state shows.
        Uri uri = Uri.parse("smsto:" + number);
        Intent smsIntent = new Intent(Intent.ACTION_SENDTO, uri);
        smsIntent.putExtra("sms_body", "");
        startActivity(smsIntent);
        mMyFriendAdapter.notifyDataSetChanged();
        adapter.notifyDataSetChanged();
        mListView.invalidate();
    }

    private void sendInvititation() {
        FindMeApiAdapter.getApiService().SendInvititation(mUserId, mSelectedFriend.getMobileNumber()).enqueue(new Callback<MainResponse>() {
            @Override
            public void onResponse(Call<MainResponse> call, Response<MainResponse> response) {
                int statusCode = response.code();
                // An error status has no body: the invite was not sent, so the contact is not
                // marked requested.
                if (response.body() == null) {
                    mSelectedFriend.setRequested(false);
                    return;
                }
                // When the server reports an international number, the invite goes out as a text
                // message from this device. Otherwise the server handled it and only the lists and
                // a toast are updated.
                if (response.body().getData().isInternational()) {
                    sendMessage(mSelectedFriend.getMobileNumber());
                } else {
                    mMyFriendAdapter.notifyDataSetChanged();
                    adapter.notifyDataSetChanged();
                    mListView.invalidate();
                    Toast.makeText(mContext, "invite friend successfully", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<MainResponse> call, Throwable t) {
                Log.e(TAG, t.toString());
                mSelectedFriend.setRequested(false);
            }
        });
    }


    private void sendRequest(int friendId) {
        FindMeApiAdapter.getApiService().postSendFriendRequest(mUserId, friendId).enqueue(new Callback<MainResponse>() {
            @Override
            public void onResponse(Call<MainResponse> call, Response<MainResponse> response) {
                int statusCode = response.code();
                // Only status 200 shows the server's message and re-fetches the list, so the new
                // pending request appears in the strip. Any other status is ignored.
                if (statusCode == 200){
                    String msg = response.body().getData().getMessage();
                    Toast.makeText(mActivity,msg,Toast.LENGTH_SHORT).show();
                    getAllContactDetail();
                }

            }

            @Override
            public void onFailure(Call<MainResponse> call, Throwable t) {
                Log.e(TAG, t.toString());
            }
        });
    }

    /**
     * Runs on the AsyncTask's background thread. A null uri queries every contact. Each contact
     * with a phone number gets a second query for its phone rows, and the numbers found are
     * collected as name/number objects, each distinct number only once.
     */
    public JSONArray readContacts(Uri idContact) {
        mJsonArray = new JSONArray();

        Set<String> seenNumbers = new HashSet();
        ContentResolver cr = mActivity.getContentResolver();
        Cursor cur = null;

        if (idContact == null) {
            cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
        } else {
            cur = cr.query(idContact, null, null, null, null);
        }
        if (cur.getCount() > 0) {
            while (cur.moveToNext()) {
                String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
                String name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                if (Integer.parseInt(cur.getString(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
                    Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            null,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                            new String[]{id}, null);
                    while (pCur.moveToNext()) {
                        String phoneNo = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        // Dashes and spaces are removed before the length and duplicate checks.
                        // For example, "555-123 4567" becomes "5551234567", 10 characters, and is
                        // kept, while "123-4567" becomes 7 characters and is dropped. seenNumbers
                        // covers all contacts, so a number shared by two contacts is kept only for
                        // the first one read.
                        phoneNo = phoneNo.replace("-", "");
                        phoneNo = phoneNo.replace(" ", "");

                        // Keep only numbers longer than 9 digits, each once
                        if (phoneNo.length() > 9 && !seenNumbers.contains(phoneNo)) {
                            seenNumbers.add(phoneNo);
                            JSONObject jsonObj = new JSONObject();
                            try {
                                jsonObj.put("name", name);
                                jsonObj.put("number", phoneNo);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            mJsonArray.put(jsonObj);
                        }
                    }
                    pCur.close();
                }
            }
        }
        cur.close();
        return mJsonArray;
    }

    public void PostAllContactDetail(JSONArray arr) {
        // Reads the user id again from stored data and sends {"user_id": id, "contacts": arr} as a
        // JSON request body.
        mUserId = Integer.parseInt(getLoadedData("userId"));
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("user_id", mUserId);
            jsonObject.put("contacts", arr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Task task = new Task(mUserId, arr.toString());
        Map map = new HashMap();
        map.put("user_id", mUserId);
        map.put("contacts",arr);
        RequestBody textBody = RequestBody.create(MediaType.parse("text/plain"), String.valueOf(jsonObject));
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), String.valueOf(jsonObject));

        FindMeApiAdapter.getApiService().postContactData(body).enqueue(new Callback<Data>() {
            @Override
            public void onResponse(Call<Data> call, Response<Data> response) {
                // Both outcomes stop the refresh spinner. A 200 also records that the contacts
                // were uploaded. Both a 200 and a network failure fetch the list again; any other
                // status fetches nothing.
                imgRefresh.clearAnimation();
                int statusCode = response.code();
                if (statusCode == 200) {
                    saveLoadedData("isContactUploaded", "true");
                    getAllContactDetail();


                }
            }

            @Override
            public void onFailure(Call<Data> call, Throwable t) {
                Log.e(TAG, t.toString());
                imgRefresh.clearAnimation();
                getAllContactDetail();
            }
        });
    }


    // Reads the phone contacts in the background, then uploads them.
    private class UploadContactsTask extends AsyncTask<String, Void, JSONArray> {

        /**
         * Reading the contacts provider can be slow, so it happens here, off the main thread.
         */
        @Override
        protected JSONArray doInBackground(String... strings) {

            return readContacts(null);
        }

        @Override
        protected void onPostExecute(JSONArray arr) {
            // onPostExecute runs on the main thread, so the upload callbacks can touch the views.
            PostAllContactDetail(arr);
        }
    }


}
