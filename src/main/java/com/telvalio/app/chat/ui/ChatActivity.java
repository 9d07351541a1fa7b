/*
 * Runs one chat room on the Firebase Realtime Database. onCreate reads the friend, room and avatar
 * extras, then attaches a ChildEventListener on the room's messages; the listener keeps the
 * in-memory Consersation list in step with the database and drives ListMessageAdapter. onDestroy
 * detaches that listener. Sending and the Recents bookkeeping are static, so ListFriendsAdapter
 * can forward a message and reset a badge without this screen being open. Each message addressed
 * to this user is marked read as it arrives or changes.
 */
package com.telvalio.app.chat.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.telvalio.app.BaseFragmentActivity;
import com.telvalio.app.R;
import com.telvalio.app.chat.data.Consersation;
import com.telvalio.app.chat.data.StaticConfig;
import com.telvalio.app.chat.util.ConstantsChat;
import com.telvalio.app.model.Messages;
import com.telvalio.app.model.Recents;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One conversation: shows Messages/<roomId> live, sends text messages and marks the friend's
 * messages read. On back it returns "idFriend" to the caller.
 */
public class ChatActivity extends BaseFragmentActivity implements View.OnClickListener {

    /**
     * Avatar bitmaps passed to ListMessageAdapter; created here if no caller has set the map.
     */
    public static HashMap<String, Bitmap> bitmapAvataFriend;

    private RecyclerView recyclerChat;
    private ListMessageAdapter adapter;
    private Consersation consersation;
    private EditText editWriteMessage;
    private String roomId;
    private String idFriend;
    private String userId;
    private DatabaseReference messagesRef;
    private ChildEventListener messagesListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        Intent intent = getIntent();
        String nameFriend = intent.getStringExtra(StaticConfig.INTENT_KEY_CHAT_FRIEND);
        String avataFriend = intent.getStringExtra(StaticConfig.INTENT_KEY_CHAT_AVATA);
        // The friend-id list extra must be present with at least one entry, and only its first id
        // is used.
        List<CharSequence> idFriends = intent.getCharSequenceArrayListExtra(StaticConfig.INTENT_KEY_CHAT_ID);
        idFriend = idFriends.get(0).toString();
        roomId = intent.getStringExtra(StaticConfig.INTENT_KEY_CHAT_ROOM_ID);
        userId = getLoadedData("userId");
        if (bitmapAvataFriend == null) bitmapAvataFriend = new HashMap<>();

        ((TextView) findViewById(R.id.tvFriendName)).setText(nameFriend);
        editWriteMessage = (EditText) findViewById(R.id.editWriteMessage);
        findViewById(R.id.btnSend).setOnClickListener(this);
        findViewById(R.id.btnBack).setOnClickListener(this);

        consersation = new Consersation();
        adapter = new ListMessageAdapter(this, this, consersation, bitmapAvataFriend, null,
                idFriend, avataFriend, getLoadedData("image"), userId, nameFriend);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // Stacking from the end keeps the newest messages at the bottom and in view when the chat
        // opens.
        layoutManager.setStackFromEnd(true);
        recyclerChat = (RecyclerView) findViewById(R.id.recyclerChat);
        recyclerChat.setLayoutManager(layoutManager);
        recyclerChat.setAdapter(adapter);

        messagesRef = FirebaseDatabase.getInstance().getReference()
                .child(ConstantsChat.ARG_MESSAGES).child(roomId);
        // Firebase first calls onChildAdded once for each stored message in key order, then once
        // for each new one, so the same code builds the initial list and appends live messages.
        messagesListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                Messages message = read(dataSnapshot);
                // Snapshots that do not map to Messages are skipped.
                if (message == null) return;
                consersation.getListMessageData().add(message);
                adapter.notifyItemInserted(consersation.getListMessageData().size() - 1);
                recyclerChat.scrollToPosition(consersation.getListMessageData().size() - 1);
                markRead(message);
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                Messages message = read(dataSnapshot);
                // Messages are found by key, which read guarantees to be the MessageID; a change
                // to a message not in the list is ignored.
                int index = indexOf(dataSnapshot.getKey());
                if (message == null || index < 0) return;
                consersation.getListMessageData().set(index, message);
                adapter.notifyItemChanged(index);
                markRead(message);
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                int index = indexOf(dataSnapshot.getKey());
                if (index < 0) return;
                consersation.getListMessageData().remove(index);
                // The date headers depend on the row above, so every row is bound again.
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };
        messagesRef.addChildEventListener(messagesListener);
    }

    @Override
    protected void onDestroy() {
        // Detached before the activity goes, so no later callback reaches this screen's views.
        messagesRef.removeEventListener(messagesListener);
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnSend) {
            // Input of only whitespace sends nothing; the field is cleared at once because
            // sendMessage writes asynchronously.
            String content = editWriteMessage.getText().toString().trim();
            if (content.length() > 0) {
                editWriteMessage.setText("");
                sendMessage(roomId, userId, idFriend, content, ConstantsChat.MESSAGE_TYPE_TEXT);
            }
        } else if (view.getId() == R.id.btnBack) {
            onBackPressed();
        }
    }

    @Override
    public void onBackPressed() {
        Intent result = new Intent();
        // Set before super.onBackPressed finishes the activity, so the caller receives the friend
        // id with RESULT_OK.
        result.putExtra("idFriend", idFriend);
        setResult(Activity.RESULT_OK, result);
        super.onBackPressed();
    }

    private static Messages read(DataSnapshot dataSnapshot) {
        Messages message = dataSnapshot.getValue(Messages.class);
        // A stored message without a MessageID takes its key, so indexOf and markRead can rely on
        // a non-null id.
        if (message != null && message.MessageID == null) message.MessageID = dataSnapshot.getKey();
        return message;
    }

    private int indexOf(String messageId) {
        List<Messages> list = consersation.getListMessageData();
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).MessageID.equals(messageId)) return i;
        }
        return -1;
    }

    /**
     * A message from the friend that is shown here gets isRead, and this user's unread badge of
     * the conversation goes back to 0.
     */
    private void markRead(Messages message) {
        // The isRead write below changes the message, so onChildChanged calls this again, and this
        // check stops it there.
        if (message.isRead || !userId.equals(message.ReceiverID)) return;
        messagesRef.child(message.MessageID).child("isRead").setValue(true);
        resetUnread(userId, roomId);
    }

    /**
     * The user's Recents record of the conversation: unread badge back to 0, marked read.
     */
    public static void resetUnread(String userId, String roomId) {
        // Paths are relative to the root, so one updateChildren sets both fields and leaves the
        // rest of the record as it is.
        String node = ConstantsChat.ARG_RECENTS + "/" + userId + "/" + roomId;
        Map<String, Object> updateMap = new HashMap<>();
        updateMap.put(node + "/UnreadBadgeCount", 0L);
        updateMap.put(node + "/isRead", true);
        FirebaseDatabase.getInstance().getReference().updateChildren(updateMap);
    }

    /**
     * Writes a message from userId to friendId into Messages/<roomId> together with both users'
     * Recents/<user>/<roomId> records, in one update; the friend's UnreadBadgeCount goes up by one.
     * Written together, a friend who reads the message on screen resets the badge after the rise.
     */
    public static void sendMessage(final String roomId, final String userId, final String friendId,
                            String content, String messageType) {
        final DatabaseReference root = FirebaseDatabase.getInstance().getReference();
        // push makes a new time-ordered key on the device; nothing is stored until updateChildren
        // runs.
        DatabaseReference messageRef = root.child(ConstantsChat.ARG_MESSAGES).child(roomId).push();
        long now = System.currentTimeMillis();
        Messages message = new Messages(content, now, now, "", roomId, messageRef.getKey(),
                messageType, friendId, userId, false);
        // DateCreated and MessageID are put into the written map explicitly, next to whatever
        // toMap supplies.
        Map<String, Object> values = message.toMap();
        values.put("DateCreated", message.DateCreated);
        values.put("MessageID", message.MessageID);

        final Recents recents = new Recents(content, now, "", roomId, messageType, friendId, userId, false);
        final String friendNode = ConstantsChat.ARG_RECENTS + "/" + friendId + "/" + roomId;
        // The friend's current badge is read once before anything is written; if that read is
        // cancelled, neither the message nor the Recents records are written.
        root.child(friendNode).child("UnreadBadgeCount").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Object count = dataSnapshot.getValue();
                // Example: a stored count of 2 becomes 3, while a missing or non-numeric value
                // counts as 0, so the friend sees 1.
                long unread = count instanceof Number ? ((Number) count).longValue() : 0;
                Map<String, Object> mine = recents.toMap();
                // The sender's own record is written as read, with a badge of 0.
                mine.put("isRead", true);
                mine.put("UnreadBadgeCount", 0L);
                Map<String, Object> friends = recents.toMap();
                friends.put("UnreadBadgeCount", unread + 1);
                Map<String, Object> updateMap = new HashMap<>();
                updateMap.put(ConstantsChat.ARG_RECENTS + "/" + userId + "/" + roomId, mine);
                updateMap.put(friendNode, friends);
                updateMap.put(ConstantsChat.ARG_MESSAGES + "/" + roomId + "/" + message.MessageID, values);
                // One multi-path update, so the message and both Recents records change together
                // or not at all.
                root.updateChildren(updateMap);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }
}
