/*
 * Backs the conversations RecyclerView from a shared list of Recents, which a name filter can
 * narrow. Binding fills each row from its Recents and the attached Users. A tap goes through
 * openChat, which works out the other participant and blocks a second open through the static
 * mapMark. It then sends any pending forwarded message, clears the unread count and starts
 * ChatActivity for a result on the owning UserListFrag. setMsgForword must come before the tap it
 * is meant for, and that one tap uses it up.
 */
package com.telvalio.app.chat;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.telvalio.app.R;
import com.telvalio.app.chat.adapter.CircleTransform;
import com.telvalio.app.chat.data.StaticConfig;
import com.telvalio.app.chat.ui.ChatActivity;
import com.telvalio.app.chat.util.ConstantsChat;
import com.telvalio.app.model.Recents;
import com.telvalio.app.model.Users;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Rows of the conversations list: the other party, the last message, its time and the unread
 * badge. A tap opens the chat; after setMsgForword it first sends the forwarded message there.
 */
public class ListFriendsAdapter extends RecyclerView.Adapter<ListFriendsAdapter.ItemRecentViewHolder> {

    /**
     * Friend id to true while that friend's chat, opened from the list, is open; UserListFrag sets
     * false when the chat returns. A marked conversation is not opened twice.
     */
    public static Map<String, Boolean> mapMark;

    private final FragmentActivity activity;
    private final Context context;
    /**
     * The caller's list, read directly while no filter is active, so its changes show after a
     * notify without calling filter.
     */
    private final List<Recents> listRecents;
    /**
     * A snapshot taken by filter; while a query is set, changes to listRecents appear only after
     * filter runs again.
     */
    private final List<Recents> listFiltered = new ArrayList<>();
    private String query = "";
    private final UserListFrag fragment;
    private final String userId;
    private boolean isForword;
    private String forwordContent;
    private String forwordType;

    public ListFriendsAdapter(FragmentActivity activity, Context context, List<Recents> listRecents,
                              UserListFrag fragment, String userId) {
        this.activity = activity;
        this.context = context;
        this.listRecents = listRecents;
        this.fragment = fragment;
        this.userId = userId;
        // Static, and created only when absent, so every adapter instance shares the same marks.
        if (mapMark == null) mapMark = new HashMap<>();
    }

    /**
     * Shows only the conversations whose friend's name contains text, ignoring case; "" shows all.
     */
    public void filter(String text) {
        // Both the query and each name are lower-cased, so contains ignores case; a query of only
        // spaces trims to "" and shows the full list.
        query = text.trim().toLowerCase(Locale.getDefault());
        listFiltered.clear();
        for (Recents recents : listRecents) {
            if (nameOf(recents.users).toLowerCase(Locale.getDefault()).contains(query)) {
                listFiltered.add(recents);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * With isForword, the next tapped conversation gets this message before it opens.
     */
    public void setMsgForword(boolean isForword, String content, String messageType) {
        this.isForword = isForword;
        this.forwordContent = content;
        this.forwordType = messageType;
    }

    private List<Recents> shown() {
        return query.isEmpty() ? listRecents : listFiltered;
    }

    @Override
    public ItemRecentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recent_chat, parent, false);
        return new ItemRecentViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ItemRecentViewHolder holder, int position) {
        final Recents recents = shown().get(position);
        holder.tvName.setText(nameOf(recents.users));
        // Any message type other than text is labelled as a photo.
        holder.tvLastMessage.setText(ConstantsChat.MESSAGE_TYPE_TEXT.equals(recents.MessageType)
                ? recents.Content : "Photo");
        holder.tvTime.setText(timeOf(recents.DateUpdated));
        // A count of 0 or less hides the badge; recycled holders need the GONE branch so that an
        // earlier row's badge does not linger.
        if (recents.UnreadBadgeCount > 0) {
            holder.tvBadge.setText(String.valueOf(recents.UnreadBadgeCount));
            holder.tvBadge.setVisibility(View.VISIBLE);
        } else {
            holder.tvBadge.setVisibility(View.GONE);
        }
        Glide.with(context).load(recents.users == null ? null : recents.users.ImageUrl).asBitmap()
                .diskCacheStrategy(DiskCacheStrategy.NONE).error(R.drawable.default_avata).centerCrop()
                .transform(new CircleTransform(context)).into(holder.imgAvatar);
        // On the inner layout, so that ItemClickSupport's listener on the row does not replace it.
        holder.layoutRecent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openChat(recents);
            }
        });
    }

    @Override
    public int getItemCount() {
        return shown().size();
    }

    /**
     * Example: user u1 in a conversation with ReceiverID u1 and SenderID u2 opens the chat with
     * u2; with ReceiverID u2 the result is also u2.
     */
    private void openChat(Recents recents) {
        // The other participant: ReceiverID, unless that is the current user.
        String friendId = userId.equals(recents.ReceiverID) ? recents.SenderID : recents.ReceiverID;
        // A tap while the friend is still marked does nothing, which keeps two chats with the same
        // friend from being started.
        if (Boolean.TRUE.equals(mapMark.get(friendId))) return;
        mapMark.put(friendId, true);
        if (isForword) {
            // Cleared before sending, so the forwarded message goes only to the first conversation
            // tapped.
            isForword = false;
            ChatActivity.sendMessage(recents.MessageGroupID, userId, friendId, forwordContent, forwordType);
        }

        // A missing user is replaced by an empty Users, so the extras below can still be read.
        Users users = recents.users == null ? new Users() : recents.users;
        Intent chatIntent = new Intent(activity, ChatActivity.class);
        chatIntent.putExtra(StaticConfig.INTENT_KEY_CHAT_FRIEND, nameOf(users));
        chatIntent.putExtra(StaticConfig.INTENT_KEY_CHAT_AVATA, users.ImageUrl);
        chatIntent.putExtra("oneSignalId", users.OneSingleID);
        ArrayList<CharSequence> idFriend = new ArrayList<>();
        idFriend.add(friendId);
        chatIntent.putCharSequenceArrayListExtra(StaticConfig.INTENT_KEY_CHAT_ID, idFriend);
        chatIntent.putExtra(StaticConfig.INTENT_KEY_CHAT_ROOM_ID, recents.MessageGroupID);

        // The badge is reset before the chat opens, so the list shows no unread count even before
        // ChatActivity marks messages read.
        ChatActivity.resetUnread(userId, recents.MessageGroupID);

        // A fresh bitmap map for the chat about to open, so bitmaps from an earlier friend are not
        // reused.
        ChatActivity.bitmapAvataFriend = new HashMap<>();
        // Started from the fragment, so its onActivityResult receives ACTION_START_CHAT and the
        // returned friend id.
        fragment.startActivityForResult(chatIntent, UserListFrag.ACTION_START_CHAT);
    }

    private static String nameOf(Users users) {
        if (users == null || users.FirstName == null) return "";
        // Gives FirstName alone when there is no LastName, and "" without a FirstName even when a
        // LastName exists.
        return users.LastName == null ? users.FirstName : users.FirstName + " " + users.LastName;
    }

    /** Today's messages show their time, older ones their day. */
    private static String timeOf(Object dateUpdated) {
        // Anything other than a stored number, including a missing value, shows no time.
        if (!(dateUpdated instanceof Number)) return "";
        long time = ((Number) dateUpdated).longValue();
        // Formatted in the default locale: today's messages show hour, minute and AM or PM, older
        // ones day and short month, both upper-cased.
        String pattern = DateUtils.isToday(time) ? "h:mm a" : "d MMM";
        return new SimpleDateFormat(pattern).format(new Date(time)).toUpperCase();
    }

    public static class ItemRecentViewHolder extends RecyclerView.ViewHolder {
        View layoutRecent;
        ImageView imgAvatar;
        TextView tvName;
        TextView tvLastMessage;
        TextView tvTime;
        TextView tvBadge;

        ItemRecentViewHolder(View itemView) {
            super(itemView);
            layoutRecent = itemView.findViewById(R.id.layoutRecent);
            imgAvatar = (ImageView) itemView.findViewById(R.id.imgAvatar);
            tvName = (TextView) itemView.findViewById(R.id.tvName);
            tvLastMessage = (TextView) itemView.findViewById(R.id.tvLastMessage);
            tvTime = (TextView) itemView.findViewById(R.id.tvTime);
            tvBadge = (TextView) itemView.findViewById(R.id.tvBadge);
        }
    }
}
