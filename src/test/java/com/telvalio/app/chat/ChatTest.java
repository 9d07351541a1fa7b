/*
 * Tests the chat feature: the conversation list on the main screen, the new-chat picker, the chat
 * screen and the notification entry point. Before each test a user named Me signs in with a new
 * number. Partners are made with user(), which also writes their Users name, and messages are
 * seeded with ChatActivity.sendMessage under the room id that room() builds. The screens are
 * driven through clicks and started-activity intents, and results are checked both on the views
 * and in the database through value() and stored(). Updates arrive asynchronously, so the tests
 * wait on conditions with waitFor and settle rather than asserting at once.
 */
package com.telvalio.app.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;
import com.telvalio.app.JobTest;
import com.telvalio.app.R;
import com.telvalio.app.activity.MainActivity;
import com.telvalio.app.chat.data.StaticConfig;
import com.telvalio.app.chat.ui.AddChatFriendActivity;
import com.telvalio.app.chat.ui.ChatActivity;
import com.telvalio.app.chat.ui.FullScreenImageActivity;
import com.telvalio.app.rest.model.Friend;
import com.telvalio.app.utils.UrlUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ChatTest extends JobTest {

    /**
     * The signed-in user's id as text, the form that room() and the database paths take.
     */
    String me;
    /**
     * The intent that openChat started, kept so that a test can hand the chat's result back to
     * main under the same request.
     */
    Intent chatIntent;
    /**
     * The main screen built by the latest openList or openChat; tests read its started activities
     * and deliver results to it.
     */
    MainActivity main;

    @Before
    public void signInMe() throws Exception {
        // Runs before each test, so every test starts signed in as a new Me.
        me = String.valueOf(signIn("Me", newNumber()));
    }

    /** A user whose own device has written the Users record. */
    private String user(String name) throws Exception {
        String id = String.valueOf(register(name, newNumber()));
        // Writes FirstName under Users/<id> as that user's own device would; the tests later
        // expect this value as the row name.
        FirebaseDatabase.getInstance().getReference().child("Users/" + id)
                .updateChildren(Collections.<String, Object>singletonMap("FirstName", name));
        return id;
    }

    private static String room(String a, String b) {
        // Orders the two ids numerically so that both sides get the same room: room("12", "3") and
        // room("3", "12") both give "3_12", where a string comparison would put "12" first.
        return Integer.parseInt(a) < Integer.parseInt(b) ? a + "_" + b : b + "_" + a;
    }

    private RecyclerView openList() {
        // Builds a new main screen on each call and opens the chat tab; settle lets the tab switch
        // run before the list is looked up.
        main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        main.findViewById(R.id.btnChat).performClick();
        settle();
        return (RecyclerView) main.findViewById(R.id.recycler_view_all_user_listing);
    }

    /**
     * Finds the row by its position among the attached children, not by adapter position, so the
     * row must already be laid out.
     */
    private static String text(RecyclerView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void newChatWithACachedFriendOpensTheSharedRoom() throws Exception {
        String ann = user("Ann");
        befriend(Integer.parseInt(me), Integer.parseInt(ann));
        // This is the same preferences file the app keeps its friend and contact caches in.
        SharedPreferences prefs = app.getSharedPreferences("Find me", Context.MODE_PRIVATE);
        main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        // The map screen caches the friends and the contact list
        waitFor(() -> prefs.contains("getAllFriend") && prefs.contains("getContactList"));
        main.findViewById(R.id.btnChat).performClick();
        settle();
        main.findViewById(R.id.ingAdd).performClick();
        // The add button starts the picker; its intent is kept so it can be passed back as the
        // request when the result is delivered.
        Intent add = shadowOf(main).getNextStartedActivity();
        AddChatFriendActivity picker = Robolectric.buildActivity(AddChatFriendActivity.class, add).setup().get();
        // Advances the main looper 500 ms so that delayed work posted by the picker runs before
        // its list is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        ListView friends = (ListView) picker.findViewById(R.id.list);
        assertEquals(1, friends.getAdapter().getCount());
        // Builds the single row and clicks it; the pick finishes the picker with a result.
        friends.getAdapter().getView(0, null, friends).performClick();
        assertTrue(picker.isFinishing());

        // Hands the picker's result to main as the answer to the add request; main reacts by
        // starting the chat.
        shadowOf(main).receiveResult(add, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // The expected room is room(me, ann), the id these tests use for every conversation
        // between the two users.
        assertEquals(room(me, ann), chat.getStringExtra(StaticConfig.INTENT_KEY_CHAT_ROOM_ID));
        assertEquals(ann, chat.getCharSequenceArrayListExtra(StaticConfig.INTENT_KEY_CHAT_ID).get(0));
    }

    /** The new-chat picker of this user, once it has read this cached friend list. */
    private AddChatFriendActivity picker(String user, String allFriend) {
        // The user id and both caches are written with commit, so they are stored before the
        // picker is built and reads them; the contact list holds one contact and no friends.
        app.getSharedPreferences("Find me", Context.MODE_PRIVATE).edit().putString("userId", user).putString("getAllFriend", allFriend)
                .putString("getContactList", "{\"contacts\":[{\"contact_name\":\"Ann\"}],\"friends\":[],\"requestedByMe\":[]}").commit();
        AddChatFriendActivity picker = Robolectric.buildActivity(AddChatFriendActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return picker;
    }

    private String pickedRoom(String user, String friend) {
        // Caches one friend with the given id; the room is read from groupId in the result that
        // the click sets.
        AddChatFriendActivity picker = picker(user, "[{\"id\":\"" + friend + "\",\"user_name\":\"F\"}]");
        ListView friends = (ListView) picker.findViewById(R.id.list);
        friends.getAdapter().getView(0, null, friends).performClick();
        return shadowOf(picker).getResultIntent().getStringExtra("groupId");
    }

    @Test
    public void pairsWithTheSameDigitsGetTwoRooms() {
        // Plain concatenation would give "1234" for both pairs, yet the two rooms must differ.
        assertNotEquals(pickedRoom("1", "234"), pickedRoom("12", "34"));
    }

    @Test
    public void pickerWithAFriendCacheThatIsNoListShowsNone() {
        // The friend cache "{}" is a JSON object rather than an array, and it must give an empty
        // list.
        ListView friends = (ListView) picker(me, "{}").findViewById(R.id.list);
        assertEquals(0, friends.getAdapter().getCount());
    }

    @Test
    public void inviteTheServerRefusesIsNotShownAsSent() {
        // A user the server does not know: it answers 404
        AddChatFriendActivity picker = picker("99999", "[]");
        // Calls the picker's callback directly, with position 0 and a friend that has only a
        // mobile number.
        Friend ann = new Friend();
        ann.setMobileNumber("9876543210");
        picker.onMethodCallback(0, ann);
        // finishCalls lets the refused request and its callback complete before the test checks
        // that nothing reports success.
        finishCalls();
        // After the 404 there is no toast and no started activity.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(picker).getNextStartedActivity());
    }

    @Test
    public void listShownAgainHasEachConversationOnce() throws Exception {
        String ann = user("Ann");
        ChatActivity.sendMessage(room(me, ann), ann, me, "from Ann", "text");
        openList();
        // Leaving for settings and pressing back shows the list a second time, and that second
        // showing must not gain duplicate rows.
        main.findViewById(R.id.btnSettings).performClick();
        settle();
        main.onBackPressed();
        settle();
        // The list view is looked up again after coming back instead of reusing a reference from
        // before.
        RecyclerView list = (RecyclerView) main.findViewById(R.id.recycler_view_all_user_listing);
        String bob = user("Bob");
        ChatActivity.sendMessage(room(me, bob), bob, me, "from Bob", "text");
        // Waits for a second row and for a name in the first row, because a row's name can be
        // filled in after the row appears.
        waitFor(() -> list.getChildCount() > 1 && text(list, 0, R.id.tvName).length() > 0);
        settle();
        assertEquals(Arrays.asList("Bob", "Ann"), Arrays.asList(text(list, 0, R.id.tvName), text(list, 1, R.id.tvName)));
        // Exactly two rows: showing the list again must not repeat Ann's conversation.
        assertEquals(2, list.getChildCount());
    }

    @Test
    public void listShowsConversationsNewestFirstAndFilters() throws Exception {
        String ann = user("Ann"), bob = user("Bob");
        ChatActivity.sendMessage(room(me, ann), ann, me, "from Ann", "text");
        // Keeps the two sends at least 5 ms apart, so Bob's message is strictly the later one, as
        // the newest-first order needs.
        Thread.sleep(5);
        ChatActivity.sendMessage(room(me, bob), bob, me, "from Bob", "text");
        RecyclerView list = openList();
        // Waits for both rows and for a name in the second, the last row in view.
        waitFor(() -> list.getChildCount() == 2 && text(list, 1, R.id.tvName).length() > 0);
        assertEquals("Bob", text(list, 0, R.id.tvName));
        assertEquals("from Bob", text(list, 0, R.id.tvLastMessage));
        assertEquals("Ann", text(list, 1, R.id.tvName));
        String cleo = user("Cleo");
        // A new message while the list is shown moves Cleo's conversation to the top.
        ChatActivity.sendMessage(room(me, cleo), cleo, me, "from Cleo", "text");
        waitFor(() -> list.getChildCount() == 3 && text(list, 0, R.id.tvName).length() > 0);
        assertEquals("Cleo", text(list, 0, R.id.tvName));

        ((EditText) main.findViewById(R.id.edtSearch)).setText("an");
        // The filter "an" matches Ann but neither Bob nor Cleo.
        waitFor(() -> list.getChildCount() == 1);
        assertEquals("Ann", text(list, 0, R.id.tvName));
        // Dan also matches "an", so his new conversation joins the filtered list, ahead of Ann as
        // the newest.
        String dan = user("Dan");
        ChatActivity.sendMessage(room(me, dan), dan, me, "from Dan", "text");
        waitFor(() -> list.getChildCount() != 1);
        assertEquals(Arrays.asList("Dan", "Ann"), Arrays.asList(text(list, 0, R.id.tvName), text(list, 1, R.id.tvName)));
    }

    /** Opens the list from the bar and taps the conversation with this friend. */
    private ChatActivity openChat(String name, int conversations) {
        RecyclerView list = openList();
        // Waits for the expected number of rows and for a name in the last one, so that tap can
        // match rows by name.
        waitFor(() -> list.getChildCount() == conversations && text(list, conversations - 1, R.id.tvName).length() > 0);
        tap(list, name);
        // The intent is stored in the field so that a later step can return the chat's result to
        // main under it.
        chatIntent = shadowOf(main).getNextStartedActivity();
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, chatIntent).setup().get();
        // The chat screen loads its messages after setup; a first row means a seeded message is in
        // view.
        waitFor(() -> messages(chat).getChildCount() > 0);
        return chat;
    }

    private static void tap(RecyclerView list, String name) {
        // Clicks every row whose name matches, not only the first; with no match, nothing is
        // clicked.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list, i, R.id.tvName).equals(name)) {
                list.getChildAt(i).findViewById(R.id.layoutRecent).performClick();
            }
        }
    }

    private static RecyclerView messages(ChatActivity chat) {
        return (RecyclerView) chat.findViewById(R.id.recyclerChat);
    }

    /** The message of the room with this content, as stored. */
    private static Map<String, Object> stored(String room, String content) {
        // Reads the room as a map of message maps keyed by message id; returns the first message
        // whose Content matches, or null when the room is empty or nothing matches.
        Map<String, Map<String, Object>> all = (Map<String, Map<String, Object>>) value("Messages/" + room);
        for (Map<String, Object> m : all == null ? Collections.<Map<String, Object>>emptyList() : all.values()) {
            if (content.equals(m.get("Content"))) return m;
        }
        return null;
    }

    private static void longPress(ChatActivity chat, int row, int option) {
        // Long-pressing the bubble opens the options dialog; the option is then clicked in the
        // most recent dialog.
        messages(chat).getChildAt(row).findViewById(R.id.contentMessageChat).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(option).performClick();
    }

    @Test
    public void chatSendsAndReceivesLiveAndMarksRead() throws Exception {
        String ann = user("Ann"), room = room(me, ann);
        ChatActivity.sendMessage(room, ann, me, "hello", "text");
        ChatActivity chat = openChat("Ann", 1);
        // Opening the chat must mark Ann's message as read in the database.
        waitFor(() -> Boolean.TRUE.equals(stored(room, "hello").get("isRead")));

        ((EditText) chat.findViewById(R.id.editWriteMessage)).setText("hi Ann");
        chat.findViewById(R.id.btnSend).performClick();
        waitFor(() -> messages(chat).getChildCount() == 2);
        assertEquals("hi Ann", ((TextView) messages(chat).getChildAt(1).findViewById(R.id.txtMessage)).getText().toString());
        // Ann's received message shows no tick, and my own sent message shows the unread tick.
        assertNull(tick(chat, 0));
        assertEquals(R.mipmap.tick_unread, shadowOf(tick(chat, 1)).getCreatedFromResId());
        // A send updates the Recents entry of both members; the test waits on Ann's copy, then
        // checks mine.
        waitFor(() -> "hi Ann".equals(value("Recents/" + ann + "/" + room + "/Content")));
        assertEquals("hi Ann", value("Recents/" + me + "/" + room + "/Content"));

        // A message that arrives while the chat is open is shown live, marked read, and leaves my
        // unread badge at zero.
        ChatActivity.sendMessage(room, ann, me, "live", "text");
        waitFor(() -> messages(chat).getChildCount() == 3);
        waitFor(() -> Boolean.TRUE.equals(stored(room, "live").get("isRead")));
        settle();
        assertEquals(0L, value("Recents/" + me + "/" + room + "/UnreadBadgeCount"));
    }

    private static Drawable tick(ChatActivity chat, int row) {
        return ((ImageView) messages(chat).getChildAt(row).findViewById(R.id.imageTick)).getDrawable();
    }

    @Test
    public void blankMessageIsNotSent() throws Exception {
        String ann = user("Ann"), room = room(me, ann);
        ChatActivity.sendMessage(room, ann, me, "hello", "text");
        ChatActivity chat = openChat("Ann", 1);
        ((EditText) chat.findViewById(R.id.editWriteMessage)).setText("   ");
        // A text of only spaces counts as blank: there is no new row, one message is still stored,
        // and Recents keeps the last real content.
        chat.findViewById(R.id.btnSend).performClick();
        settle();
        assertEquals(1, messages(chat).getChildCount());
        assertEquals(1, ((Map<?, ?>) value("Messages/" + room)).size());
        assertEquals("hello", value("Recents/" + ann + "/" + room + "/Content"));
    }

    @Test
    public void deleteRemovesTheMessage() throws Exception {
        String ann = user("Ann"), room = room(me, ann);
        ChatActivity.sendMessage(room, ann, me, "oops", "text");
        ChatActivity chat = openChat("Ann", 1);
        // Delete from the options dialog must clear both the row and the stored message.
        longPress(chat, 0, R.id.tvDelete);
        waitFor(() -> messages(chat).getChildCount() == 0);
        assertNull(stored(room, "oops"));
    }

    /** Ann deletes her message on her side: its node under Messages goes. */
    private static void annDeletes(String room, String content) {
        // The message must already be stored; otherwise stored returns null and the MessageID
        // lookup fails.
        FirebaseDatabase.getInstance().getReference().child("Messages/" + room + "/" + stored(room, content).get("MessageID")).removeValue();
    }

    @Test
    public void dialogActsOnThePressedMessageWhenAnEarlierOneGoes() throws Exception {
        String ann = user("Ann"), room = room(me, ann);
        for (String content : Arrays.asList("one", "two", "three")) {
            ChatActivity.sendMessage(room, ann, me, content, "text");
        }
        ChatActivity chat = openChat("Ann", 1);
        waitFor(() -> messages(chat).getChildCount() == 3);
        // Long-presses "two" at row 1, then removes "one", so "two" moves to row 0 while the
        // dialog stays open.
        messages(chat).getChildAt(1).findViewById(R.id.contentMessageChat).performLongClick();
        annDeletes(room, "one");
        waitFor(() -> messages(chat).getChildCount() == 2);
        // Delete must remove "two", the message that was pressed, and not "three", which now sits
        // at the pressed row.
        ShadowDialog.getLatestDialog().findViewById(R.id.tvDelete).performClick();
        waitFor(() -> messages(chat).getChildCount() == 1);
        assertNull(stored(room, "two"));
        assertEquals("three", ((TextView) messages(chat).getChildAt(0).findViewById(R.id.txtMessage)).getText().toString());
    }

    @Test
    public void rowBeingReboundIgnoresTapAndLongPress() throws Exception {
        String ann = user("Ann"), room = room(me, ann);
        ChatActivity.sendMessage(room, ann, me, "one", "text");
        // The second message is a photo, whose image row reacts to taps.
        ChatActivity.sendMessage(room, ann, me, UrlUtils.BASE_URL + "images/photo.png", "photo");
        ChatActivity chat = openChat("Ann", 1);
        waitFor(() -> messages(chat).getChildCount() == 2);
        // Keeps the photo row's view from before the removal.
        View photo = messages(chat).getChildAt(1);
        annDeletes(room, "one");
        // The removal reaches the list; the rows are laid out again on a later frame
        while (messages(chat).getAdapter().getItemCount() == 2) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // A tap on the stale photo row starts nothing.
        photo.findViewById(R.id.img_chat).performClick();
        assertNull(shadowOf(chat).getNextStartedActivity());
        // No option dialog while the row stands for no message
        assertFalse(photo.findViewById(R.id.contentMessageChat).performLongClick());
    }

    @Test
    public void forwardSendsToTheNextConversationTapped() throws Exception {
        String ann = user("Ann"), bob = user("Bob");
        // Bob's room gets the earlier message, so Ann's conversation comes first and Bob's second;
        // the sleep keeps their times apart.
        ChatActivity.sendMessage(room(me, bob), bob, me, "earlier", "text");
        Thread.sleep(5);
        ChatActivity.sendMessage(room(me, ann), ann, me, "pass it on", "text");
        // openChat waits for two rows here, one for each conversation.
        ChatActivity chat = openChat("Ann", 2);
        // Forward finishes the chat with a result, which main acts on next.
        longPress(chat, 0, R.id.tvForward);
        assertTrue(chat.isFinishing());
        // Returns that result to main under the intent that opened the chat, as the system would.
        shadowOf(main).receiveResult(chatIntent, Activity.RESULT_OK, shadowOf(chat).getResultIntent());

        // The next conversation tapped receives the forwarded message, sent by me, and main then
        // opens that room.
        tap((RecyclerView) main.findViewById(R.id.recycler_view_all_user_listing), "Bob");
        waitFor(() -> stored(room(me, bob), "pass it on") != null);
        assertEquals(me, stored(room(me, bob), "pass it on").get("SenderID"));
        assertEquals(room(me, bob), shadowOf(main).getNextStartedActivity().getStringExtra(StaticConfig.INTENT_KEY_CHAT_ROOM_ID));
    }

    @Test
    public void photoOpensFullScreen() throws Exception {
        String ann = user("Ann"), photo = UrlUtils.BASE_URL + "images/photo.png";
        // A photo message carries the image URL as its content.
        ChatActivity.sendMessage(room(me, ann), ann, me, photo, "photo");
        ChatActivity chat = openChat("Ann", 1);
        messages(chat).getChildAt(0).findViewById(R.id.img_chat).performClick();
        Intent full = shadowOf(chat).getNextStartedActivity();
        // The full-screen view gets the URL as urlPhotoClick and shows the friend's name as its
        // title.
        assertEquals(photo, full.getStringExtra("urlPhotoClick"));
        FullScreenImageActivity shown = Robolectric.buildActivity(FullScreenImageActivity.class, full).setup().get();
        assertEquals("Ann", ((TextView) shown.findViewById(R.id.titleTxt)).getText().toString());
    }

    @Test
    public void notificationPayloadOpensTheChat() throws Exception {
        String ann = user("Ann"), room = room(me, ann);
        ChatActivity.sendMessage(room, ann, me, "ping", "text");
        // Ann's message raises my unread badge for the room to 1 before the notification is
        // opened.
        waitFor(() -> Long.valueOf(1).equals(value("Recents/" + me + "/" + room + "/UnreadBadgeCount")));
        // The payload goes to main in the chat_payload extra; it carries the room, the friend's id
        // and the friend's name.
        String payload = new JSONObject().put("type", "chat").put("MessageGroupID", room).put("userId", ann)
                .put("SenderID", ann).put("nameFriend", "Ann").put("ImgFriendFriend", "").put("OneSingleID", "").toString();
        main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("chat_payload", payload)).setup().get();
        settle();
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(room, chat.getStringExtra(StaticConfig.INTENT_KEY_CHAT_ROOM_ID));
        // Opening the chat from the notification resets the badge to 0.
        assertEquals(0L, value("Recents/" + me + "/" + room + "/UnreadBadgeCount"));
    }
}
