/*
 * Renders one conversation's messages as a RecyclerView list of chat bubbles and handles taps and
 * long presses on them. getItemViewType picks one of four layouts from whether the message's
 * receiver is the current user and whether its type is text. onCreateViewHolder inflates that
 * layout, and onBindViewHolder fills the row from the message at the same position, adding a date
 * header when the day differs from the row above. All of these read the same conversation message
 * list, indexed by adapter position. Long-pressing a bubble opens a dialog that forwards the
 * message to the hosting activity or deletes it from the Firebase database, and tapping a photo
 * opens it full screen.
 */
package com.telvalio.app.chat.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.telvalio.app.R;
import com.telvalio.app.chat.adapter.CircleTransform;
import com.telvalio.app.chat.data.Consersation;
import com.telvalio.app.chat.util.ConstantsChat;
import com.telvalio.app.model.Messages;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import hani.momanii.supernova_emoji_library.Helper.EmojiconTextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import me.himanshusoni.chatmessageview.ChatMessageView;

class ListMessageAdapter extends RecyclerView.Adapter<ListMessageAdapter.MyChatViewHolder> {
    /**
     * View-type codes returned by getItemViewType and switched on in onCreateViewHolder; any value
     * other than 0, 1 or 2 falls through to the left image layout.
     */
    private static final int RIGHT_MSG = 0;
    private static final int LEFT_MSG = 1;
    private static final int RIGHT_MSG_IMG = 2;
    private static final int LEFT_MSG_IMG = 3;
    /**
     * Source of the messages: every method reads getListMessageData() at the adapter position, so
     * the list and the adapter's notifications must stay in step.
     */
    private Consersation consersation;
    private Context context;
    String userId = "";
    private HashMap<String, Bitmap> bitmapAvata;
    private HashMap<String, DatabaseReference> bitmapAvataDB;
    private Bitmap bitmapAvataUser;
    /**
     * Compared with each message's SenderID to choose the avatar, whether the read tick is set and
     * which avatar URL goes to the full-screen viewer.
     */
    private String mFriendId;
    private String mFriendName = "";
    /**
     * Avatar URL loaded into rows whose sender is mFriendId.
     */
    private String ImgFriendFriend = "";
    private String imgUser = "";
    /**
     * Compared with each message's ReceiverID to choose between the right and left layouts.
     */
    private String mUserId;
    /**
     * Given the forward result and finished by the long-press dialog; context is used to build
     * that dialog and to start the full-screen image activity.
     */
    private Activity activity;

    public ListMessageAdapter(Activity activity, Context context, Consersation consersation, HashMap<String, Bitmap> bitmapAvata,
                              Bitmap bitmapAvataUser,
                              String mFriendId, String imgFriend, String imgUser, String mUserId, String mFriendName) {
        this.activity = activity;
        this.context = context;
        this.consersation = consersation;
        this.bitmapAvata = bitmapAvata;
        this.bitmapAvataUser = bitmapAvataUser;
        this.bitmapAvataDB = new HashMap<>();
        this.mFriendId = mFriendId;
        this.ImgFriendFriend = imgFriend;
        this.imgUser = imgUser;
        this.mUserId = mUserId;
        this.mFriendName = mFriendName;
    }

    @Override
    public MyChatViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each branch inflates with attachToRoot false because RecyclerView adds the row itself;
        // all four build the same holder type, which tolerates most ids a layout lacks.
        if (viewType == RIGHT_MSG) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_message_right, parent, false);
            return (new MyChatViewHolder(view));
        } else if (viewType == LEFT_MSG) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_message_left, parent, false);
            return (new MyChatViewHolder(view));
        } else if (viewType == RIGHT_MSG_IMG) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_message_right_img, parent, false);
            return (new MyChatViewHolder(view));
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_message_left_img, parent, false);
            return (new MyChatViewHolder(view));
        }
    }

    @Override
    public void onBindViewHolder(MyChatViewHolder holder, int position) {
        // Zero stands for no previous message, which setTimeTextVisibility treats as a reason to
        // show the date, so the row at position 0 always gets a header.
        long previousDateCreated = 0;
        if (position >= 1) {
            previousDateCreated = (long) consersation.getListMessageData().get(position - 1).DateCreated;
        }
        Messages message;
        message = consersation.getListMessageData().get(position);
        // Example: rows at 23:50 and 00:10 the next day fall on different days, so the second row
        // shows its date; two rows an hour apart on the same day hide it.
        setTimeTextVisibility((long) (message.DateCreated), previousDateCreated, holder.textViewDate);
        // Only the text type is tested, so photo, video or any other type takes the image path
        // with Content used as the URL.
        if ((message.MessageType).equals(ConstantsChat.MESSAGE_TYPE_TEXT)) {
            String messageContent = message.Content;
            holder.setTxtMessage(messageContent);
        } else {
            // For non-text messages an empty Content (e.g. while uploading) clears the image view,
            // so a recycled row does not keep showing an earlier photo.
            holder.tvIsLocation(View.GONE);
            String urlPhoto = message.Content;
            if (!TextUtils.isEmpty(urlPhoto)) {
                holder.tvIsLocation(View.GONE);
                holder.setIvChatPhoto(urlPhoto);
            } else if (holder.ivChatPhoto != null) {
                Glide.clear(holder.ivChatPhoto);
            }
        }
        holder.setTvTimestamp((long) (message.DateCreated));
        // The friend's avatar is shown on the friend's messages; the user's own messages show
        // the user's avatar and whether the friend has read them.
        if (((message.SenderID).equals(mFriendId))) {
            holder.setIvUser(ImgFriendFriend);
        } else {
            holder.setIvUser(imgUser);
            // imageTick is used without a null check, so the layout of every row whose sender is
            // not mFriendId must contain it.
            if (message.isRead)
                holder.imageTick.setImageResource(R.mipmap.tick_read);
            else
                holder.imageTick.setImageResource(R.mipmap.tick_unread);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // A message whose ReceiverID is mUserId gets a RIGHT type and any other gets LEFT;
        // non-text messages take the _IMG variant. Example: ReceiverID equal to mUserId with type
        // "photo" gives RIGHT_MSG_IMG (2), while a text addressed to the friend gives LEFT_MSG
        // (1).
        return ((consersation.getListMessageData().get(position))
                .ReceiverID).equals(mUserId) ? (!consersation.getListMessageData().get(position).MessageType.equals(ConstantsChat.MESSAGE_TYPE_TEXT)) ? RIGHT_MSG_IMG : RIGHT_MSG : (!consersation.getListMessageData().get(position).MessageType.equals(ConstantsChat.MESSAGE_TYPE_TEXT))
                ? LEFT_MSG_IMG
                : LEFT_MSG;
    }

    @Override
    public int getItemCount() {
        return consersation.getListMessageData().size();
    }

    /**
     * ts1 is the row's own time and ts2 the previous row's. The header shows ts1 as day, short
     * month and year when ts2 is 0 or falls on another calendar day; otherwise it is hidden and
     * emptied, so a recycled row loses its old date.
     */
    private void setTimeTextVisibility(long ts1, long ts2, TextView textView) {
        Date time1 = new Date(ts1);
        Date time2 = new Date(ts2);

        if (ts2 == 0) {
            textView.setVisibility(View.VISIBLE);
            SimpleDateFormat sdf = new SimpleDateFormat("d MMM yyyy");
            textView.setText(sdf.format(time1));
        } else {

            // Days are compared in the device's default time zone, so the same two timestamps can
            // fall on one day on one device and on two days on another.
            Calendar c1 = Calendar.getInstance();
            Calendar c2 = Calendar.getInstance();
            c1.setTimeInMillis(ts1);
            c2.setTimeInMillis(ts2);

            boolean sameDay = c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR) &&
                    c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH) &&
                    c1.get(Calendar.DAY_OF_MONTH) == c2.get(Calendar.DAY_OF_MONTH);
            if (!sameDay) {
                textView.setVisibility(View.VISIBLE);
                SimpleDateFormat sdf = new SimpleDateFormat("d MMM yyyy");
                textView.setText(sdf.format(time1));
            } else {
                textView.setVisibility(View.GONE);
                textView.setText("");
            }
        }
    }

    /**
     * Holds one row's views and acts as the click and long-click listener for the bubble, the text
     * and the photo. Views that the inflated layout lacks stay null, and each setter returns early
     * for them.
     */
    public class MyChatViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        TextView tvTimestamp;
        ImageView ivChatPhoto;
        TextView tvLocation;
        ImageView ivUser;
        EmojiconTextView txtMessage;
        TextView textViewDate;
        ImageView mainView;
        ChatMessageView contentMessageChat;
        ImageView imageTick;
        RelativeLayout rlMainItemMessage;

        public MyChatViewHolder(View itemView) {
            super(itemView);
            rlMainItemMessage = (RelativeLayout) itemView.findViewById(R.id.rlMainItemMessage);
            mainView = (ImageView) itemView.findViewById(R.id.mainView);
            contentMessageChat = (ChatMessageView) itemView.findViewById(R.id.contentMessageChat);
            textViewDate = (TextView) itemView.findViewById(R.id.textView);
            tvTimestamp = (TextView) itemView.findViewById(R.id.timestamp);
            txtMessage = (EmojiconTextView) itemView.findViewById(R.id.txtMessage);
            tvLocation = (TextView) itemView.findViewById(R.id.tvLocation);
            ivChatPhoto = (ImageView) itemView.findViewById(R.id.img_chat);
            ivUser = (ImageView) itemView.findViewById(R.id.ivUserChat);
            imageTick = (ImageView) itemView.findViewById(R.id.imageTick);
            // contentMessageChat is used without a null check, so every one of the four layouts
            // must contain it.
            contentMessageChat.setOnLongClickListener(this);
        }

        @Override
        public boolean onLongClick(View view) {
            // The message is taken at long-click time, and both dialog actions use it later, even
            // if the list changes while the dialog is open. A row that is being rebound or removed
            // has no position: the press is ignored.
            final int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) return false;
            final Messages message = consersation.getListMessageData().get(position);
            final Dialog dialog = new Dialog(context, R.style.DialogSlideAnim);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_chat_option);
            // Not cancelable, so back presses and taps outside do not close it; one of the three
            // buttons must.
            dialog.setCancelable(false);
            View.OnClickListener forwardListener = new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.dismiss();
                    // Forward hands MessageType, Content and idFriend back to the calling activity as an OK
                    // result and closes it. The message is not sent from here.
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("MessageType", message.MessageType);
                    returnIntent.putExtra("Content", message.Content);
                    returnIntent.putExtra("idFriend", mFriendId);
                    activity.setResult(Activity.RESULT_OK, returnIntent);
                    activity.finish();
                }
            };
            View.OnClickListener deleteListener = new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.dismiss();
                    String messageGroupID = message.MessageGroupID;
                    String messageID = message.MessageID;
                    FirebaseDatabase database = FirebaseDatabase.getInstance();
                    DatabaseReference myRef = database.getReference();
                    // Removes the node at Messages/<MessageGroupID>/<MessageID> from the database
                    // root; nothing is removed from the local list here.
                    myRef.child(ConstantsChat.ARG_MESSAGES + "/" + messageGroupID).child(messageID).removeValue();
                }
            };
            View.OnClickListener closeListener = new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.dismiss();
                }
            };

            dialog.findViewById(R.id.tvDelete).setOnClickListener(deleteListener);
            dialog.findViewById(R.id.tvForward).setOnClickListener(forwardListener);
            dialog.findViewById(R.id.okBtn).setOnClickListener(closeListener);
            dialog.show();
            return true;
        }

        @Override
        public void onClick(View view) {
            int position = getAdapterPosition();
            // A row that is being rebound or removed has no position: the tap is ignored
            if (position == RecyclerView.NO_POSITION) return;
            // Only non-text rows react. The viewer always gets the friend's name, but it gets the
            // avatar of whoever sent the photo.
            if (!consersation.getListMessageData().get(position).MessageType.equals(ConstantsChat.MESSAGE_TYPE_TEXT))
                if (consersation.getListMessageData().get(position).SenderID.equals(mFriendId))
                    clickImageChat(view, position, mFriendName, ImgFriendFriend, consersation.getListMessageData().get(position).Content);
                else
                    clickImageChat(view, position, mFriendName, imgUser, consersation.getListMessageData().get(position).Content);
        }

        public void clickImageChat(View view, int position, String nameUser, String urlPhotoUser, String urlPhotoClick) {
            // Passes the name, the sender's avatar URL and the tapped photo's URL as extras for
            // the full-screen screen.
            Intent intent = new Intent(context, FullScreenImageActivity.class);
            intent.putExtra("nameUser", nameUser);
            intent.putExtra("urlPhotoUser", urlPhotoUser);
            intent.putExtra("urlPhotoClick", urlPhotoClick);
            context.startActivity(intent);
        }

        public void setDateMessage(String date) {
            if (textViewDate == null) return;
            textViewDate.setText(date);
        }

        public void setTxtMessage(String message) {
            if (txtMessage == null) {
                return;
            }
            txtMessage.setText(message);
            // Long-pressing the text opens the same dialog as long-pressing the bubble.
            txtMessage.setOnLongClickListener(this);
        }

        public void setIvUser(String url) {
            if (ivUser == null) {
                return;
            }
            // Loads without disk cache, scaled to 40 by 40 pixels, center-cropped and cut to a
            // circle; a failed load shows default_avata.
            Glide.with(ivUser.getContext()).load(url).asBitmap().diskCacheStrategy(DiskCacheStrategy.NONE).error(R.drawable.default_avata).centerCrop().transform(new CircleTransform(ivUser.getContext())).override(40, 40).into(ivUser);
        }

        public void setTvTimestamp(long timestamp) {
            if (tvTimestamp == null) return;
            Date date = new Date(timestamp);
            // Hour without a leading zero plus the AM/PM marker, upper-cased, using the default
            // locale and time zone: a message at 14:05 shows 2:05 PM.
            String str = new SimpleDateFormat("h:mm a").format(date);
            tvTimestamp.setText(str.toUpperCase());
        }

        public void setIvChatPhoto(String url) {
            if (ivChatPhoto == null) return;
            // Scaled to fit within 250 by 250 pixels, with no disk cache.
            Glide.with(ivChatPhoto.getContext()).load(url).asBitmap().
                    diskCacheStrategy(DiskCacheStrategy.NONE).
                    override(250, 250).fitCenter().into(ivChatPhoto);
            // Registering here makes a tap on the photo reach onClick, which opens it full screen,
            // and makes a long press open the message dialog.
            ivChatPhoto.setOnClickListener(this);
            ivChatPhoto.setOnLongClickListener(this);
        }


        /**
         * Image rows call this with GONE, so any location label in a recycled row stays hidden.
         */
        public void tvIsLocation(int visibility) {
            if (tvLocation == null) return;
            tvLocation.setVisibility(visibility);
        }
    }
}
