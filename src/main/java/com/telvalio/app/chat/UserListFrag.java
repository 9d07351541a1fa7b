package com.telvalio.app.chat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.telvalio.app.BaseFragment;
import com.telvalio.app.R;
import com.telvalio.app.chat.data.StaticConfig;
import com.telvalio.app.chat.ui.AddChatFriendActivity;
import com.telvalio.app.chat.ui.ChatActivity;
import com.telvalio.app.chat.util.ItemClickSupport;
import com.telvalio.app.model.Recents;
import com.telvalio.app.model.Users;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the user's conversations from Recents/<userId>, each joined with the other party's Users
 * record, and filters them from the search field. If param1 carries a push payload, the chat opens
 * straight away.
 */
public class UserListFrag extends BaseFragment implements ItemClickSupport.OnItemClickListener,SwipeRefreshLayout.OnRefreshListener {

    public static final String ACTION_DELETE_FRIEND  = "chat.demo.DELETE_FRIEND";

    public static int ACTION_START_CHAT = 1;

    private RecyclerView mRecyclerViewAllUserListing;
    private ListFriendsAdapter mUserListingRecyclerAdapter;

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String mParam1;
    private String mParam2;
    private boolean isForwordMSG = false;

    String mUserId;


   List<Recents> recentsList;
    long RecentsCount = 0;
    boolean isFirestCall = false;

    /**
     * param1 is expected to be a JSON string in the shape goToChatScreen reads. If it is null or
     * not such a payload, no chat is opened.
     */
    public static UserListFrag newInstance(String param1, String param2) {
        UserListFrag fragment = new UserListFrag();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public UserListFrag() {
        // Required empty public constructor
    }

    private FragmentActivity mActivity;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }

        mActivity = getActivity();
        setActionBar(mActivity);
        mUserId = getLoadedData("userId");
        isForwordMSG = false;

        goToChatScreen(mParam1);
    }

    /**
     * Keys are read in order and the first missing one throws. Every field after it keeps its ""
     * default. A missing "type" stops parsing before MessageGroupID, so no chat opens.
     */
    private void goToChatScreen(String jsonObject) {

        String messageGroupID="",friendId="",nameFriend="",imgFriendFriend="",oneSingleID="";



        // No payload: no chat to open
        if (jsonObject == null) return;
        try {
            JSONObject data = new JSONObject(jsonObject);
            data.getString("type");
            messageGroupID = data.getString("MessageGroupID");
            friendId = data.getString("userId");
            data.getString("SenderID");
            nameFriend = data.getString("nameFriend");
            imgFriendFriend = data.getString("ImgFriendFriend");
            oneSingleID = data.getString("OneSingleID");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Without a group id there is no Recents node to reset and no room to open.
        if (TextUtils.isEmpty(messageGroupID)) return;


        Intent chatIntent = new Intent(mActivity, ChatActivity.class);
        chatIntent.putExtra(StaticConfig.INTENT_KEY_CHAT_FRIEND, nameFriend);
        chatIntent.putExtra(StaticConfig.INTENT_KEY_CHAT_AVATA, imgFriendFriend);
        chatIntent.putExtra("oneSignalId", oneSingleID);


        ArrayList<CharSequence> idFriend = new ArrayList<>();
        idFriend.add(friendId);




        // Reset the unread badge of this conversation
        String node = "/Recents/" + mUserId + "/" + messageGroupID;
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference();
        // Both paths go in one updateChildren call, so the badge count and the read flag are
        // written together.
        Map updateMap = new HashMap();
        updateMap.put(node + "/"+"UnreadBadgeCount", 0);
        updateMap.put(node + "/"+"isRead", true);
        ref.updateChildren(updateMap);

        chatIntent.putCharSequenceArrayListExtra(StaticConfig.INTENT_KEY_CHAT_ID, idFriend);
        chatIntent.putExtra(StaticConfig.INTENT_KEY_CHAT_ROOM_ID, messageGroupID);
        ChatActivity.bitmapAvataFriend = new HashMap<>();

        startActivityForResult(chatIntent, ACTION_START_CHAT);


    }

    ImageView ingAdd,imgCancel;

    EditText edtSearch;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_user_list, container, false);

        mRecyclerViewAllUserListing = (RecyclerView) view.findViewById(R.id.recycler_view_all_user_listing);

        ingAdd = (ImageView) view.findViewById(R.id.ingAdd);
        imgCancel = (ImageView) view.findViewById(R.id.imgCancel);

        // ADD NEW USER
        ingAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent addFriendIntent = new Intent(mActivity, AddChatFriendActivity.class);
                startActivityForResult(addFriendIntent, 101);
            }
        });

        // BACK
        imgCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mActivity.onBackPressed();
            }
        });

        ItemClickSupport.addTo(mRecyclerViewAllUserListing).setOnItemClickListener(this);

        // Activate Search Field
        edtSearch = (EditText) view.findViewById(R.id.edtSearch);
        edtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Typing before the first adapter exists is ignored.
                if (mUserListingRecyclerAdapter == null || mRecyclerViewAllUserListing == null) {
                    return;
                }

                mUserListingRecyclerAdapter.filter(charSequence.toString());
                mRecyclerViewAllUserListing.invalidate();

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });



        // getRecentList is issued first so its child count can arrive before the initial
        // onChildAdded calls. Until it arrives, RecentsCount is 0 and never equals the list size.
        isFirestCall = false;
        getRecentList();

            updateData();




        return view;
    }

    @Override
    public void onRefresh() {
        getRecentList();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();

    }


    private void getRecentList() {
        // Resetting to 0 turns off the reverse in onChildAdded until the new count is delivered.
        RecentsCount = 0;
        recentsList = new ArrayList<>();
        final DatabaseReference mFirebaseRef = FirebaseDatabase.getInstance().getReference();
        mFirebaseRef.child("Recents").child(mUserId)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        dataSnapshot.getChildren().iterator();
                        RecentsCount  = dataSnapshot.getChildrenCount();

                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        Toast.makeText(mActivity, databaseError.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });

    }


    /**
     * Fetches Users records one at a time, chaining through the callback. When index reaches the
     * end, the whole list goes to the adapter. For an empty list that happens at once. If a read
     * is cancelled, the chain stops and no adapter is built for that pass.
     */
    private void getAllFriendInfo(final int index){
        if(index==recentsList.size()){
            onGetAllUsersSuccess(recentsList);
            return;
        }

        final Recents recents = recentsList.get(index);

        // Picks the other participant: ReceiverID, unless that is the current user.
        String idFriend = recents.ReceiverID;
        if(recents.ReceiverID.equals(mUserId)){
            idFriend = recents.SenderID;
        }

        final DatabaseReference mFirebaseRef = FirebaseDatabase.getInstance().getReference();

        mFirebaseRef.child("Users" + "/" + idFriend)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // A missing Users record leaves recents.users as it was.
                        if (dataSnapshot.getValue() != null) {
                            recents.users = new Users();
                            recents.users  = dataSnapshot.getValue(Users.class);
                        }
                        getAllFriendInfo(index+1);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
    }

    // The listener of the shown view; onDestroyView removes it, onCreateView adds a new one
    private Query mRecentsQuery;
    private ChildEventListener mRecentsListener;

    @Override
    public void onDestroyView() {
        mRecentsQuery.removeEventListener(mRecentsListener);
        super.onDestroyView();
    }

    private void updateData() {
        recentsList = new ArrayList<>();
        final DatabaseReference mFirebaseRef = FirebaseDatabase.getInstance().getReference();


                    // Ascending DateUpdated with limitToFirst gives the 1000 smallest DateUpdated
                    // values. Children therefore arrive oldest first.
                    mRecentsQuery = mFirebaseRef.child("Recents").child(mUserId).orderByChild("DateUpdated").limitToFirst(1000);
                    mRecentsListener = mRecentsQuery
                            .addChildEventListener(new ChildEventListener() {
                                @Override
                                public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                                    Recents recents = dataSnapshot.getValue( Recents.class);
                                    // The list is reversed when the last expected child
                                    // arrives, putting newest first. With 3 recents, the third
                                    // call sees size 3 == count 3 and reverses once. A
                                    // conversation that starts later is the newest: it goes on top.
                                    if(recentsList.size() >= RecentsCount){
                                        recentsList.add(0, recents);
                                    } else {
                                        recentsList.add(recents);
                                        if(RecentsCount ==recentsList.size()){
                                            Collections.reverse(recentsList);
                                        }
                                    }
                                    // Each added child restarts the user lookups from index 0, so
                                    // the adapter is rebuilt once per arrival.
                                    getAllFriendInfo(0);
                                }

                                @Override
                                public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                                    Recents recents = dataSnapshot.getValue( Recents.class);
                                    // Rows are matched by MessageGroupID. Only the listed fields
                                    // are copied, so the attached users object and the list
                                    // position stay until the sort.
                                    for (int i=0; i<recentsList.size();i++){
                                        if(recents.MessageGroupID.equals(recentsList.get(i).MessageGroupID)){
                                            recentsList.get(i).isRead = recents.isRead;
                                            recentsList.get(i).Content = recents.Content;
                                            recentsList.get(i).MessageType = recents.MessageType;
                                            recentsList.get(i).FileExtension = recents.FileExtension;
                                            recentsList.get(i).DateUpdated = recents.DateUpdated;
                                            recentsList.get(i).UnreadBadgeCount = recents.UnreadBadgeCount;
                                        }
                                    }

                                    // Newest conversations first
                                    Collections.sort(recentsList, new Comparator<Recents>() {
                                        @Override
                                        public int compare(Recents v1, Recents v2) {
                                            // v2 before v1 gives descending order, newest
                                            // DateUpdated first.
                                            return ((Long) v2.DateUpdated).compareTo((Long) v1.DateUpdated);
                                        }
                                    });
                                    // The adapter is null until the first onGetAllUsersSuccess. A
                                    // change arriving earlier updates only the list, and the catch
                                    // swallows the NullPointerException.
                                    try {
                                        mUserListingRecyclerAdapter.notifyDataSetChanged();
                                    }
                                    catch (NullPointerException np){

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


    }




    /**
     * A new adapter replaces the old one on every call; it is filtered by the search field's text.
     */
    public void onGetAllUsersSuccess(List<Recents> list) {
        mUserListingRecyclerAdapter = new ListFriendsAdapter(mActivity,getContext(), list,this,mUserId);
        mUserListingRecyclerAdapter.filter(edtSearch.getText().toString());
        mRecyclerViewAllUserListing.setAdapter(mUserListingRecyclerAdapter);
    }

    @Override
    public void onItemClicked(RecyclerView recyclerView, int pos, View v) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 101 is the AddChatFriendActivity request. On success the chat opens directly with the
        // returned user and group id.
        if (requestCode == 101 && resultCode == Activity.RESULT_OK) {

            String picture = data.getStringExtra("picture");
            String name = data.getStringExtra("userName");
            String UserID = data.getStringExtra("userId");
            String messageGroupID = data.getStringExtra("groupId");

            Intent chatIntent = new Intent(mActivity, ChatActivity.class);
            chatIntent.putExtra(StaticConfig.INTENT_KEY_CHAT_FRIEND, name);
            chatIntent.putExtra(StaticConfig.INTENT_KEY_CHAT_AVATA, picture);
            ArrayList<CharSequence> idFriend = new ArrayList<>();
            idFriend.add(UserID);

            chatIntent.putCharSequenceArrayListExtra(StaticConfig.INTENT_KEY_CHAT_ID, idFriend);
            chatIntent.putExtra(StaticConfig.INTENT_KEY_CHAT_ROOM_ID, messageGroupID);
            ChatActivity.bitmapAvataFriend = new HashMap<>();
            startActivityForResult(chatIntent, ACTION_START_CHAT);
        } else if (ACTION_START_CHAT == requestCode) {
            if (data == null) return;

            if (ListFriendsAdapter.mapMark == null) return;
            String messageType = data.getStringExtra("MessageType");
            String msg = data.getStringExtra("Content");
            if (!TextUtils.isEmpty(msg)) {
                mUserListingRecyclerAdapter.setMsgForword(true, msg, messageType);
            }

            ListFriendsAdapter.mapMark.put(data.getStringExtra("idFriend"), false);

        }
    }


}
