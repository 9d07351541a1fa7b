/*
 * Shows the device's contacts in two sections, "Already on App" for entries whose installed flag
 * is 1 and "Invite to App" for the full list, with a search box that filters the invite section.
 * Half a second after the view is built, the list comes from mContacts or, if that is still null,
 * from the contact list JSON cached under "getContactList"; updateUI then rebuilds the adapters.
 * The refresh button reads the phone's contacts on a worker thread, posts them to the server and
 * then fetches the server's list, which is cached and shown. Tapping a row calls back into this
 * fragment to send an invite, which may open the SMS app, or a friend request. Those calls share
 * mSelectedFriend, mContacts and mAppInstolledList, and record row positions in two static sets.
 */
package com.telvalio.app.fragment;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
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
import com.telvalio.app.adapter.MainInterface;
import com.telvalio.app.adapter.MyFriendAdapter;
import com.telvalio.app.adapter.SeparatedListAdapter;
import com.telvalio.app.rest.FindMeApiAdapter;
import com.telvalio.app.rest.model.ContactResponse;
import com.telvalio.app.rest.model.Data;
import com.telvalio.app.rest.model.Friend;
import com.telvalio.app.rest.model.MainResponse;
import com.telvalio.app.rest.model.Task;
import com.telvalio.app.utils.GetLocation;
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
import java.util.Set;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Both list adapters are built with this fragment as their first argument; the two AdapterCallback
 * methods receive a row position and the Friend on that row.
 */
public class FindNewFriendFragment extends BaseFragment implements MainInterface.AdapterCallback {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    ImageView ingCancel, imgRefresh;
    int mPos;
    /**
     * Contact the pending invite, SMS or friend request is about; the network replies and the
     * permission result read it later, so a second tap before a reply arrives replaces it.
     */
    Friend mSelectedFriend;
    /**
     * Static, so these sets are shared by every instance and outlive the fragment; they hold row
     * indexes into mContacts (invites) and mAppInstolledList (requests), not contact ids.
     */
    public static Set<Integer> mSelectedPos = new HashSet<>();
    public static Set<Integer> mAppSelectedSendRequest = new HashSet<>();
    private static final String TAG = FindNewFriendFragment.class.getSimpleName();

    /**
     * Array built by the latest readContacts call; each call replaces it.
     */
    JSONArray mJsonArray;
    private String mParam1;
    private String mParam2;

    private Context mContext;
    private ListView mListView;

    private SeparatedListAdapter adapter;
    private MyFriendAdapter mMyFriendAdapter;
    private ContactsAdapter mContactsAdapter;

    /**
     * mContacts is the server's full list; mAppInstolledList is its subset with getInstalled() ==
     * 1, rebuilt whenever mContacts changes.
     */
    private List<Friend> mAppInstolledList, mContacts,mRequestedByMe;
    private static final int SEND_SMS = 12;
    EditText edtSearch;
    FragmentActivity mActivity;
    /**
     * Signed-in user's id, sent with every API call below.
     */
    int mUserId = 0;
    GetLocation mGetLocation;
    // Failed contact list requests in a row, reset when the list arrives.
    int mContactRetries = 0;

    public FindNewFriendFragment() {
    }

    public static FindNewFriendFragment newInstance(String param1, String param2) {
        FindNewFriendFragment fragment = new FindNewFriendFragment();

        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Needs a numeric "userId" in the stored data; Integer.parseInt throws NumberFormatException
     * if the value is missing or not a number.
     */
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
        mUserId = Integer.parseInt(getLoadedData("userId"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_find_new_friend, container, false);

        mListView = (ListView) view.findViewById(R.id.list);
        ingCancel = (ImageView) view.findViewById(R.id.ingCancel);
        imgRefresh = (ImageView) view.findViewById(R.id.imgRefresh);

        ingCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cancel icon behaves like the back button.
                mActivity.onBackPressed();
            }
        });
        imgRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshData();
            }
        });

        edtSearch = (EditText) view.findViewById(R.id.edtSearch);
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
                // Only the invite section is filtered; the outer SeparatedListAdapter is then
                // notified so its section sizes and rows are recomputed.
                mContactsAdapter.filter(s.toString());
                adapter.notifyDataSetChanged();
                mListView.invalidate();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Fall back to the cached contact list when nothing has been loaded yet
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The cache holds the Data object that getAllContactDetail serialized, so its
                // "contacts" array parses back into Friend objects; if parsing throws
                // JSONException, mContacts stays null and updateUI returns without building a
                // list.
                if (mContacts == null) {
                    String strData = getLoadedData("getContactList");
                    try {
                        JSONObject jsonObject1 = new JSONObject(strData);
                        JSONArray jsonArray = jsonObject1.getJSONArray("contacts");
                        Gson gson = new GsonBuilder().create();
                        Type listType = new TypeToken<List<Friend>>() {
                        }.getType();
                        mContacts = gson.fromJson(jsonArray.toString(), listType);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Nothing on this startup path asks the server; the list is fetched only after a
                // refresh upload or a sent friend request.
                updateUI();
            }
        }, 500);

        return view;
    }

    private void refreshData() {
        // One full turn per second around the icon's centre, repeated until the upload reply calls
        // clearAnimation.
        RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
        rotate.setInterpolator(new LinearInterpolator());
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setDuration(1 * 1000);
        imgRefresh.setAnimation(rotate);
        imgRefresh.startAnimation(rotate);
        // The string argument is ignored; the task always reads every contact.
        new UploadContactsTask().execute("");
    }

    /**
     * Rebuilds all three adapters from mContacts, so it is safe to call whenever mContacts is
     * replaced; nothing happens while mContacts is null.
     */
    private void updateUI() {
        if (mContacts == null) {
            return;
        }

        // Case-insensitive by name, so "alice" sorts before "Bob".
        Collections.sort(mContacts, new Comparator<Friend>() {
            @Override
            public int compare(Friend friend, Friend t1) {
                return friend.getContactName().compareToIgnoreCase(t1.getContactName());
            }
        });

        // Installed contacts are copied, not removed: mContacts still holds every entry and goes
        // whole to ContactsAdapter.
        mAppInstolledList = new ArrayList<>();
        for (int i = 0; i < mContacts.size(); i++) {
            if (mContacts.get(i).getInstalled() == 1) {
                mAppInstolledList.add(mContacts.get(i));
            }
        }

        Collections.sort(mContacts, new Comparator<Friend>() {
            @Override
            public int compare(Friend friend, Friend t1) {
                return friend.getContactName().compareToIgnoreCase(t1.getContactName());
            }
        });

        mMyFriendAdapter = new MyFriendAdapter(FindNewFriendFragment.this, mActivity.getApplication(), mAppInstolledList);
        mContactsAdapter = new ContactsAdapter(FindNewFriendFragment.this, mContext, mContacts);
        // Text already in the search field narrows the new list too.
        mContactsAdapter.filter(edtSearch.getText().toString());

        adapter = new SeparatedListAdapter(mContext);
        // The "Already on App" header appears only when at least one contact has the app; the
        // invite section is always added, even when empty.
        if (mAppInstolledList.size() > 0) {
            adapter.addSection("Already on App", mMyFriendAdapter);
        }
        adapter.addSection("Invite to App", mContactsAdapter);
        mListView.setAdapter(adapter);
    }

    public boolean isSMSAllowed() {
        int hasSMSPermission = ContextCompat.checkSelfPermission(mActivity,
                Manifest.permission.SEND_SMS);
        if (hasSMSPermission != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        return true;
    }

    /**
     * Requested through the fragment so the answer comes to this fragment's
     * onRequestPermissionsResult under request code SEND_SMS.
     */
    public void requestMessagePermission() {
        ActivityCompat.shouldShowRequestPermissionRationale(mActivity,
                Manifest.permission.SEND_SMS);
        requestPermissions(new String[]{Manifest.permission.SEND_SMS},
                SEND_SMS);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // On a grant the SMS screen opens for the contact stored in mSelectedFriend; a denial does
        // nothing further.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case SEND_SMS:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    sendMessage(mSelectedFriend.getMobileNumber());
                }
                break;
            default:
                break;
        }
    }

    /**
     * A tap in the invite section: the row index is recorded and the contact is marked requested
     * before the server answers; the reply handlers clear the flag on the passed Friend if the
     * invite fails.
     */
    @Override
    public void onMethodCallback(int pos, Friend mSelectedFriend) {
        mPos = pos;
        mSelectedPos.add(pos);
        mContacts.get(pos).setRequested(true);
        this.mSelectedFriend = mSelectedFriend;
        sendInvititation();
    }

    /**
     * A tap in the app-user section: the index is resolved in mAppInstolledList to that user's
     * server id for the request.
     */
    @Override
    public void onFriendsCallback(int pos, Friend mSelectedFriend) {
        mPos = pos;
        mAppSelectedSendRequest.add(pos);
        int userId = mAppInstolledList.get(pos).getId();
        this.mSelectedFriend = mSelectedFriend;
        sendRequest(userId);
    }

    /**
     * Opens the SMS screen at once when SEND_SMS is granted; otherwise the permission prompt is
     * shown and onRequestPermissionsResult resumes the send.
     */
    private void sendMessage(String number) {
        if (isSMSAllowed()) {
            sendMessageIntent(number);
        } else {
            requestMessagePermission();
        }
    }

    private void sendMessageIntent(String number) {
        // An smsto: URI with an empty body opens the messaging app addressed to the number; the
        // user writes and sends the text there.
        Uri uri = Uri.parse("smsto:" + number);
        Intent it = new Intent(Intent.ACTION_SENDTO, uri);
        it.putExtra("sms_body", "");
        startActivity(it);
        mMyFriendAdapter.notifyDataSetChanged();
        adapter.notifyDataSetChanged();
        mListView.invalidate();
    }

    /**
     * Posts the user id and the contact's number; when getData().isInternational() returns true
     * the invite continues through the SMS app, otherwise the list is redrawn and a toast
     * confirms.
     */
    private void sendInvititation() {
        FindMeApiAdapter.getApiService().SendInvititation(mUserId, mSelectedFriend.getMobileNumber()).enqueue(new Callback<MainResponse>() {
            @Override
            public void onResponse(Call<MainResponse> call, Response<MainResponse> response) {
                int code = response.code();
                MainResponse mainResponse = response.body();
                // An error status has no body: the invite was not sent, so the contact is not
                // marked requested.
                if (mainResponse == null) {
                    mSelectedFriend.setRequested(false);
                    return;
                }
                boolean isFriendRequest = mainResponse.getData().isInternational();
                if (isFriendRequest) {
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

    /**
     * Only a 200 reply is acted on: its message is toasted and the whole contact list is fetched
     * again so the lists reflect the request; other codes and failures are only logged.
     */
    private void sendRequest(int friendUserId) {
        FindMeApiAdapter.getApiService().postSendFriendRequest(mUserId, friendUserId).enqueue(new Callback<MainResponse>() {
            @Override
            public void onResponse(Call<MainResponse> call, Response<MainResponse> response) {
                if (response.code() == 200) {
                    MainResponse mainResponse = response.body();
                    String mesage = mainResponse.getData().getMessage();
                    Toast.makeText(mActivity, mesage, Toast.LENGTH_SHORT).show();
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
     * Fetches the server's list for mUserId, caches it under the key the startup fallback reads,
     * replaces mContacts and rebuilds the UI.
     */
    public void getAllContactDetail() {
        FindMeApiAdapter.getApiService().getContactList(mUserId).enqueue(new Callback<ContactResponse>() {
            @Override
            public void onResponse(Call<ContactResponse> call, Response<ContactResponse> response) {
                int statusCode = response.code();
                // A reply without a body or data is dropped quietly and does not count as a
                // failure, so no retry follows.
                if (response.body() == null || response.body().getData() == null) {
                    return;
                }
                mContactRetries = 0;
                saveLoadedData("getContactList", new GsonBuilder().create().toJson(response.body().getData()));
                mContacts = response.body().getData().getContacts();
                mAppInstolledList = new ArrayList<Friend>();
                for (int i = 0; i < mContacts.size(); i++) {
                    if (mContacts.get(i).getInstalled() == 1) {
                        mAppInstolledList.add(mContacts.get(i));
                    }
                }
                updateUI();
            }

            @Override
            public void onFailure(Call<ContactResponse> call, Throwable t) {
                Log.e(TAG, t.toString());
                // Offline or unreachable: asked again after 5 s, at most 3 times in a row.
                if (mContactRetries++ < 3) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            getAllContactDetail();
                        }
                    }, 5000);
                }
            }
        });
    }

    /**
     * Needs the READ_CONTACTS permission; a null uri reads every contact, otherwise only the rows
     * of the given uri, and for each one with a phone number its phone rows are queried by
     * CONTACT_ID. Returns an array of {"name","number"} objects.
     */
    public JSONArray readContacts(Uri contact) {
        mJsonArray = new JSONArray();
        Set<String> phoneNumbers = new HashSet<>();
        Cursor phones = null;
        ContentResolver cr = mActivity.getContentResolver();
        if (contact == null) {
            phones = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
        } else {
            phones = cr.query(contact, null, null, null, null);
        }
        if (phones.getCount() > 0) {
            while (phones.moveToNext()) {
                String id = phones.getString(phones.getColumnIndex(ContactsContract.Contacts._ID));
                String name = phones.getString(phones.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                String phoneNumber = null;
                if (Integer.parseInt(phones.getString(phones.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
                    Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);
                    while (pCur.moveToNext()) {
                        phoneNumber = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA1));
                        String number = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA1));
                        // Only dashes and spaces are stripped: "+1 555-123-4567" becomes
                        // "+15551234567" (12 characters, kept), while "555-1234" becomes "5551234"
                        // (7, dropped).
                        number = number.replace("-", "");
                        number = number.replace(" ", "");
                        // Skip short numbers and numbers already collected
                        if (number.length() > 9 && !phoneNumbers.contains(number)) {
                            phoneNumbers.add(number);
                            JSONObject jsonObject = new JSONObject();
                            try {
                                jsonObject.put("name", name);
                                jsonObject.put("number", number);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            mJsonArray.put(jsonObject);
                        }
                    }
                    // Each inner cursor is closed per contact, and the outer one after the loop.
                    pCur.close();
                }
            }
        }
        phones.close();
        return mJsonArray;
    }

    /**
     * Re-reads the stored user id and uploads the contact array; whatever the outcome, the spinner
     * stops.
     */
    public void PostAllContactDetail(JSONArray jsonArray) {
        this.mUserId = Integer.parseInt(getLoadedData("userId"));
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("user_id", this.mUserId);
            jsonObject.put("contacts", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Task task = new Task(mUserId, jsonArray.toString());
        HashMap<String, Object> map = new HashMap<>();
        map.put("user_id", mUserId);
        map.put("contacts", jsonArray);
        RequestBody textBody = RequestBody.create(MediaType.parse("text/plain"), String.valueOf(jsonObject));
        // The request body is the JSON object's text, e.g.
        // {"user_id":7,"contacts":[{"name":"Home","number":"+15551234567"}]}.
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), String.valueOf(jsonObject));

        FindMeApiAdapter.getApiService().postContactData(body).enqueue(new Callback<Data>() {
            @Override
            public void onResponse(Call<Data> call, Response<Data> response) {
                imgRefresh.clearAnimation();
                int code = response.code();
                // On 200 the upload is flagged in stored data and the server list is fetched; any
                // other code only stops the spinner.
                if (code == 200) {
                    saveLoadedData("isContactUploaded", "true");
                    getAllContactDetail();
                }
            }

            @Override
            public void onFailure(Call<Data> call, Throwable t) {
                Log.e(TAG, t.toString());
                imgRefresh.clearAnimation();
                // A failed upload still fetches the server list, so the previously stored contacts
                // are shown.
                getAllContactDetail();
            }
        });
    }

    /**
     * Reads contacts off the main thread in doInBackground; onPostExecute runs on the main thread,
     * where the upload call and the later view updates start.
     */
    private class UploadContactsTask extends AsyncTask<String, Void, JSONArray> {
        @Override
        protected JSONArray doInBackground(String... params) {
            return readContacts(null);
        }

        @Override
        protected void onPostExecute(JSONArray jsonArray) {
            super.onPostExecute(jsonArray);
            PostAllContactDetail(jsonArray);
        }
    }
}
