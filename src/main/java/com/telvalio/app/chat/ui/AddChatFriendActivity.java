/*
 * Lets the user pick an existing friend to chat with and returns that choice to the activity that
 * started this one. About 500 ms after onCreate, cached contact JSON is read, and updateUI builds
 * a FriendsAdapter over the cached friend list; the search box filters that list as the user
 * types. Tapping a row puts the friend's id, picture, name and a shared group id into the result
 * intent and finishes. A separate path through onMethodCallback sends an invitation through the
 * API. For international numbers it then opens an SMS composer, first checking for or requesting
 * SEND_SMS permission, with mSelectedFriend carrying the contact between these steps.
 */
package com.telvalio.app.chat.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.telvalio.app.BaseFragmentActivity;
import com.telvalio.app.R;
import com.telvalio.app.adapter.MainInterface;
import com.telvalio.app.glide.GlideCircleTransform;
import com.telvalio.app.network.VolleySingleton;
import com.telvalio.app.rest.FindMeApiAdapter;
import com.telvalio.app.rest.model.Friend;
import com.telvalio.app.rest.model.FriendLocationData;
import com.telvalio.app.rest.model.MainResponse;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AddChatFriendActivity extends BaseFragmentActivity implements MainInterface.AdapterCallback {
private SharedPreferences mPrefs;

    private Context mContext;
    /**
     * Own user id, parsed from the stored "userId" value and compared numerically with a friend's
     * id to build group ids.
     */
    int mUserId = 0 ;
    EditText edtSearch;
    private FragmentActivity mActivity;

    Handler handler;
    private ListView listview;
    private FriendsAdapter mFriendsAdapter;
    private List<FriendLocationData> mFriendLocationList;
    private ListView mListView;
    private List<Friend> mContacts;
    /**
     * Request code for the SEND_SMS permission request, matched again in
     * onRequestPermissionsResult.
     */
    private static final int SEND_SMS = 12;
    private static final String TAG = "AddChatFriendActivity";
    ImageView ingCancel;
    /**
     * Static, so positions added in onMethodCallback stay in the set across instances of this
     * activity for the life of the process.
     */
    public static Set<Integer> mSelectedPos = new HashSet<>();
    int mPos;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_chat_friend);
        this.mActivity = this;
        this.mContext = this;
        handler = new Handler();
        mPrefs = getSharedPreferences("Find me", Context.MODE_PRIVATE);
        mUserId = 0;
        // Throws NumberFormatException unless the stored userId is an integer string, so it has to
        // be saved before this screen opens.
        mUserId = Integer.parseInt(getLoadedData("userId"));
        edtSearch = (EditText) findViewById(R.id.edtSearch);
        edtSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
                // The adapter only exists once the cached lists have been loaded
                if (mFriendsAdapter != null) {
                    mFriendsAdapter.filter(cs.toString());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1,
                    int arg2, int arg3) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
            }
        });
        ingCancel = (ImageView) findViewById(R.id.ingCancel);

        listview = (ListView) findViewById(R.id.listView);
        mListView = (ListView) findViewById(R.id.list);
        ingCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Runs on the main thread 500 ms after onCreate; the cache is read and the list built only
        // then.
        handler.postDelayed(new Runnable() {


            public void run() {
                String contactData=getLoadedData("getContactList");
                if(!TextUtils.isEmpty(contactData)){
                    try {
                        JSONObject jsonObject= new JSONObject(contactData);
                        JSONArray contacts = jsonObject.getJSONArray("contacts");
                        // These two calls only check that the keys exist. A missing key throws
                        // before mContacts is assigned, which leaves it null, so updateUI returns
                        // without building an adapter.
                        jsonObject.getJSONArray("friends");
                        jsonObject.getJSONArray("requestedByMe");
                        Gson gson = new GsonBuilder().create();
                        // The TypeToken keeps the List<Friend> element type, which erasure would
                        // otherwise drop, so Gson builds Friend objects.
                        Type userType =  new TypeToken<List<Friend>>(){}.getType();
                        mContacts =  gson.fromJson(contacts.toString(), userType);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Called even when the cache was empty or could not be parsed; updateUI copes with
                // a null mContacts.
                updateUI();

            }
        }, 500);

    }

    private void updateUI() {
        // With no contacts no adapter is created, and the search box then has nothing to filter.
        if(mContacts == null)
            return;
        // Sorts by name ignoring case, so "alice" comes before "Bob".
        Collections.sort(mContacts, new Comparator<Friend>() {
            @Override
            public int compare(Friend lhs, Friend rhs) {
                    return lhs.getContactName().compareToIgnoreCase(rhs.getContactName());
            }
        });
        JSONArray allFriendResponse = null;
        if(!TextUtils.isEmpty(getLoadedData("getAllFriend"))) {

            try {
                allFriendResponse = new JSONArray(getLoadedData("getAllFriend"));

            } catch (JSONException e) {
                e.printStackTrace();
            }
            Gson gson = new GsonBuilder().create();
            Type userType = new TypeToken<List<FriendLocationData>>() {
            }.getType();
            // A cache that is not a JSON array leaves the list to the empty fallback below
            if (allFriendResponse != null)
                mFriendLocationList = gson.fromJson(allFriendResponse.toString(), userType);
        }
        // Still null when the cache is empty or failed to parse; an empty list gives an empty
        // adapter that still works.
        if(mFriendLocationList == null){
            mFriendLocationList = new ArrayList<FriendLocationData>();
        }
        // The adapter keeps this same list object, so filtering it also changes
        // mFriendLocationList.
        mFriendsAdapter = new FriendsAdapter(mContext, mFriendLocationList);
        mListView.setAdapter(mFriendsAdapter);
    }

    @Override
    public void onMethodCallback(int position, Friend contact) {
        // The position goes into the static mSelectedPos set and the contact is marked requested.
        // mSelectedFriend has to be set before sendInvititation, because its callback and the SMS
        // path read it.
        this.mPos=position;
        mSelectedPos.add(mPos);
        mContacts.get(position).setRequested(true);
        this.mSelectedFriend = contact;
        sendInvititation();

    }

    /**
     * Backs the friend list. mFriendLocationData is the shown, filterable list, and
     * mAllFriendLocationData is a copy of its full contents taken at construction, which filter
     * restores from.
     */
    private class FriendsAdapter extends BaseAdapter{
        Context mContext;
        List<FriendLocationData> mFriendLocationData;
        ArrayList<FriendLocationData> mAllFriendLocationData;
        LayoutInflater layoutInflater;
        ImageLoader imageLoader;
        public FriendsAdapter(Context context, List<FriendLocationData> contacts){
            mContext = context;
            mFriendLocationData = contacts;
            mAllFriendLocationData = new ArrayList<>();
            // The copy has to be taken here, before any filter call clears the shared list.
            mAllFriendLocationData.addAll(mFriendLocationData);
            imageLoader = VolleySingleton.getInstance().getImageLoader();
            layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
            // The position doubles as the id, so ids shift whenever a filter changes the list.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View itemView = layoutInflater.inflate(R.layout.item_contact_paired_chat, parent, false);
            TextView tvName = (TextView) itemView.findViewById(R.id.tvName);
            ImageView imageProfile= (ImageView) itemView.findViewById(R.id.imageProfile);
            // Double quotes are stripped from the name, so a stored "\"Ann\"" shows as Ann.
            tvName.setText(mFriendLocationData.get(position).getUserName().replace("\"",""));
            imageProfile.setFocusable(false);
            tvName.setSelected(true);
            tvName.requestFocus();
            // Loads the friend's picture center-cropped into a circle, with default_avata shown if
            // loading fails.
            Glide.with(mContext).load(mFriendLocationData.get(position).getProfilePicture())
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .centerCrop()
                        .error(R.drawable.default_avata)
                        .transform(new GlideCircleTransform(mContext))
                        .into(imageProfile);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position was captured when the row was built; the check ignores the
                    // click if a later filter shrank the list below it.
                    if(position < mFriendLocationData.size()) {
                        FriendLocationData data = mFriendLocationData.get(position);
                        data.getMobile();
                        String pic = data.getProfilePicture();
                        String userName = data.getUserName();
                        // The friend id must be an integer string or parseInt throws. It is parsed
                        // so the comparison below is numeric: ids 9 and 10 give "9_10", while a
                        // string comparison would put "10" first.
                        int userId = Integer.parseInt(data.getUserId());

                        Intent intent = new Intent();
                        intent.putExtra("userId",String.valueOf(userId));
                        intent.putExtra("picture",pic);
                        intent.putExtra("userName",userName);
                        // Smaller id first so both sides get the same group id; the "_" keeps
                        // pairs such as 1 and 234, 12 and 34 apart
                        String gorupId = (mUserId < userId) ?
                                String.valueOf(mUserId) + "_" + String.valueOf(userId) :
                                String.valueOf(userId) + "_" + String.valueOf(mUserId);
                        // For example, ids 7 and 42 give "7_42" on both devices.
                        intent.putExtra("groupId", gorupId);
                        // RESULT_OK with the userId, picture, userName and groupId extras goes
                        // back to the activity that started this one.
                        setResult(Activity.RESULT_OK,intent);
                        finish();
                    }
                }
            });
            return itemView;
        }
        // Filters the list by user name
        public void filter(String charText) {
            // Both the query and each name are lower-cased with the default locale, so "ann"
            // matches "Ann" and "JoANNa".
            charText = charText.toLowerCase(Locale.getDefault());
            // Clears the shown list, which is also the activity's mFriendLocationList, and then
            // refills it from the full copy.
            mFriendLocationData.clear();
            if (charText.length() == 0) {
                // An empty query restores every friend.
                mFriendLocationData.addAll(mAllFriendLocationData);
            } else {
                for (FriendLocationData friend : mAllFriendLocationData) {
                    if (charText.length() != 0 && friend.getUserName().toLowerCase(Locale.getDefault()).contains(charText)) {
                        mFriendLocationData.add(friend);
                    }
                }
            }
            // Makes the ListView redraw with the new contents.
            notifyDataSetChanged();
        }

    }
    @Override
    public void onFriendsCallback(int position, Friend contact) {

    }
    Friend mSelectedFriend;
    /**
     * True only if SEND_SMS is already granted.
     */
    public boolean isSMSAllowed(){
        int hasSendSmsPermission = ContextCompat.checkSelfPermission(mActivity, Manifest.permission.SEND_SMS);
        if (hasSendSmsPermission == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }
    /**
     * requestPermissions is an Activity method from API 23, hence the annotation. The answer
     * arrives in onRequestPermissionsResult with the SEND_SMS request code.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void requestMessagePermission(){
        ActivityCompat.shouldShowRequestPermissionRationale(mActivity,Manifest.permission.SEND_SMS);
        requestPermissions(new String[] {Manifest.permission.SEND_SMS}, SEND_SMS);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case SEND_SMS:
                // The composer opens only if the first requested permission was granted, and it
                // uses the mSelectedFriend set in onMethodCallback; a denial does nothing.
                if(grantResults.length>0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    sendMessageIntent(mSelectedFriend.getMobileNumber());
                }
        }
    }
    /**
     * Opens the composer directly if SMS permission is held; otherwise it asks for permission and
     * leaves onRequestPermissionsResult to continue.
     */
    private void sendMessage(String mobileNumber){
        if(isSMSAllowed()){
            sendMessageIntent(mobileNumber);
        }else{
            requestMessagePermission();
        }
    }
    private void sendMessageIntent(String number){
        // An smsto: URI with ACTION_SENDTO opens a messaging app addressed to the number, with an
        // empty body.
        Uri uri = Uri.parse("smsto:" + number);
        Intent smsIntent = new Intent(Intent.ACTION_SENDTO, uri);
        smsIntent.putExtra("sms_body", "");
        startActivity(smsIntent);
        mListView.invalidate();
    }

    private void sendInvititation() {
        // The user id is read and parsed again here, so it must still be an integer string.
        int userId = Integer.parseInt(getLoadedData("userId"));
        // Runs asynchronously. Retrofit on Android delivers the callback on the main thread, so it
        // can touch views and show a Toast.
        FindMeApiAdapter.getApiService().SendInvititation(userId,mSelectedFriend.getMobileNumber()).enqueue(new Callback<MainResponse>() {
            @Override
            public void onResponse(Call<MainResponse> call, Response<MainResponse> response) {

                // An error status has no body: logged as a failure, nothing is shown as sent
                if(response.body() == null){
                    Log.e(TAG, "invite failed: " + response.code());
                    return;
                }
                // An international number goes on to the SMS path; any other number is simply
                // reported to the user as invited.
                if(response.body().getData().isInternational()){
                    sendMessage(mSelectedFriend.getMobileNumber());
                }else {
                    mListView.invalidate();
                    Toast.makeText(mContext, "invite friend successfully",Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<MainResponse> call, Throwable t) {
                // Network or conversion failures are only logged, and the user sees no message.
                Log.e(TAG,t.toString());
            }

        });
    }

}
