/*
 * Drives the chat screens under Robolectric against the stub server. Each test signs in on home,
 * seeds a conversation as another user straight through the server's chat API, then clicks through
 * the conversations list into a chat. It checks both what the screens show and what the server
 * holds. Screen helpers (next, child, openChat, joinDropOf, snackbar) follow recorded intents and
 * lay out list rows; server helpers (newChat, say, texts, unread, blocked) all go through layer,
 * which fails the test on any error reply. Tests that cloak a user through joinDropOf take both
 * users' drops away in a finally.
 */
package app.cloak;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.mapbox.mapboxsdk.maps.MapView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.cloak.messenger.ConversationsListActivity;
import app.cloak.messenger.MessagesListActivity;
import app.cloak.model.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Chat: the Messages button, a conversation, blocking and unblocking, the members of a chat. */
public class ChatTest extends AppHost {

    @Test
    public void messagesButtonOpensTheChatWhereTwoUsersExchangeAMessage() throws Exception {
        // signedInHome waits for the chat client to authenticate, so the user id read on the next
        // line is already set.
        HomeActivity home = signedInHome().get();
        String me = OneSignalClass.getLayerClient().getAuthenticatedUserId();
        // Bob is a fresh service user; newChat opens the distinct chat from his side and sends
        // "hello", which reaches me as one unread message.
        String bob = chatUser("chat-bob-6");
        String conv = newChat(bob, me, "hello");

        // The click only records the started intent; next checks that it names
        // ConversationsListActivity and builds that screen from it.
        home.findViewById(R.id.ll_msg_btn).performClick();
        ConversationsListActivity list = next(home, ConversationsListActivity.class).get();
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.conversationsList);
        // Rows arrive asynchronously from the chat client, so the test polls for exactly one row
        // before reading row 0.
        waitFor(() -> rows.getAdapter().getItemCount() == 1);
        View row = child(rows, 0);
        assertEquals(bob, text(row, R.id.txt_conversation_name));
        assertEquals("hello", text(row, R.id.txt_last_message));
        // The badge shows my unread count: Bob's single message, not yet shown on my side.
        assertEquals("1", text(row, R.id.txt_unread));

        // Clicking the row starts the chat screen, which next builds from the recorded intent.
        row.performClick();
        MessagesListActivity chat = next(list, MessagesListActivity.class).get();
        RecyclerView messages = (RecyclerView) chat.findViewById(R.id.messagesList);
        waitFor(() -> messages.getAdapter().getItemCount() == 1);
        assertEquals(bob, text(chat.findViewById(R.id.tool_bar), R.id.title));
        assertEquals("hello", text(child(messages, 0), R.id.txt_message));

        ((EditText) chat.findViewById(R.id.edt_message)).setText("hi Bob");
        chat.findViewById(R.id.btn_send).performClick();
        // Polling Bob's view of the chat proves the reply reached the server; both texts then come
        // back in send order.
        waitFor(() -> texts(bob, conv).size() == 2);
        assertEquals(Arrays.asList("hello", "hi Bob"), texts(bob, conv));
        // Only my reply is unread for Bob, because his own "hello" does not count against him.
        assertEquals(1, unread(bob, conv));
        waitFor(() -> messages.getAdapter().getItemCount() == 2);
        // Row 1 is the message just sent, and its sender is my chat user id.
        assertEquals(me, text(child(messages, 1), R.id.txt_sender));
    }

    @Test
    public void unreadIsTheReceiversUntilShownAndABlankMessageIsNotSent() throws Exception {
        HomeActivity home = signedInHome().get();
        String me = OneSignalClass.getLayerClient().getAuthenticatedUserId();
        String bob = chatUser("chat-bob-unread");
        // The two messages from Bob are both unread for me before any screen opens.
        String conv = newChat(bob, me, "one");
        say(bob, conv, "two");

        home.findViewById(R.id.ll_msg_btn).performClick();
        ActivityController<ConversationsListActivity> list = next(home, ConversationsListActivity.class);
        RecyclerView rows = (RecyclerView) list.get().findViewById(R.id.conversationsList);
        waitFor(() -> rows.getAdapter().getItemCount() == 1);
        // The badge counts both unread messages.
        assertEquals("2", text(child(rows, 0), R.id.txt_unread));
        child(rows, 0).performClick();
        MessagesListActivity chat = next(list.get(), MessagesListActivity.class).get();
        RecyclerView messages = (RecyclerView) chat.findViewById(R.id.messagesList);
        waitFor(() -> messages.getAdapter().getItemCount() == 2);
        // Showing the chat with both messages makes the server report nothing unread for me.
        assertEquals(0, unread(me, conv));

        EditText box = (EditText) chat.findViewById(R.id.edt_message);
        // A message of only spaces counts as blank: the send is refused with a snackbar and the
        // server still holds two texts.
        box.setText("   ");
        chat.findViewById(R.id.btn_send).performClick();
        waitFor(() -> "Type a message first".equals(snackbar(chat)));
        assertEquals(2, texts(bob, conv).size());

        box.setText("three");
        chat.findViewById(R.id.btn_send).performClick();
        waitFor(() -> messages.getAdapter().getItemCount() == 3);
        // Pausing and resuming the list controller makes the conversations screen reload, so row 0
        // then shows "three" as its last message.
        list.pause().resume();
        waitFor(() -> text(child(rows, 0), R.id.txt_last_message).equals("three"));
        // My own message leaves me nothing unread, so the badge is hidden rather than showing
        // zero.
        assertEquals(View.GONE, child(rows, 0).findViewById(R.id.txt_unread).getVisibility());
    }

    @Test
    public void blockInTheChatStopsTheJoinAndBlockedUsersUnblocks() throws Exception {
        // otherUser gives Bob's service auth code, which the drops need; chatId turns it into the
        // chat user id that the block list holds.
        String bobCode = otherUser("chat-bob-17");
        String bob = chatId(bobCode);
        ActivityController<HomeActivity> home = signedInHome();
        String me = OneSignalClass.getLayerClient().getAuthenticatedUserId();
        try {
            newChat(bob, me, "hello");
            MessagesListActivity chat = openChat(home.get());
            // The menu item goes straight to onOptionsItemSelected as a fake item, with no
            // inflated menu involved.
            chat.onOptionsItemSelected(new RoboMenuItem(R.id.action_block));
            waitFor(() -> (bob + " is blocked").equals(snackbar(chat)));
            // The server holds exactly one policy for me, and it is sent by Bob.
            assertEquals("[\"" + bob + "\"]", blocked(me));

            // With Bob blocked, joining his drop shows the blocked dialog instead of opening a
            // chat.
            joinDropOf(home, bobCode);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertNotNull("no blocked-user dialog", dialog);
            assertEquals(home.get().getString(R.string.blocked), shadowOf(dialog).getMessage().toString());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The positive button's work is posted to the main looper; idling it records the
            // BlockedUsers start before next reads it.
            shadowOf(Looper.getMainLooper()).idle();
            BlockedUsers screen = next(home.get(), BlockedUsers.class).get();
            RecyclerView rows = (RecyclerView) screen.findViewById(R.id.membersList);
            // txt_no_data is hidden because the screen has one row to show.
            assertEquals(View.GONE, screen.findViewById(R.id.txt_no_data).getVisibility());
            assertEquals(1, rows.getAdapter().getItemCount());
            assertEquals(bob, text(child(rows, 0), R.id.txt_blocked_user));

            child(rows, 0).findViewById(R.id.btn_unblock).performClick();
            // Unblocking removes the row and also the policy on the server.
            waitFor(() -> rows.getAdapter().getItemCount() == 0);
            assertEquals("[]", blocked(me));
        } finally {
            // joinDropOf posted drops for both Bob and me (Utils.token), so both are taken away.
            uncloak(bobCode, Utils.token);
        }
    }

    @Test
    public void joinOnADropReusesTheDistinctChat() throws Exception {
        String bobCode = otherUser("chat-bob-join");
        String bob = chatId(bobCode);
        ActivityController<HomeActivity> home = signedInHome();
        String me = OneSignalClass.getLayerClient().getAuthenticatedUserId();
        try {
            String conv = newChat(bob, me, "hello");
            // Bob already has a distinct chat with me, so the join reuses it rather than starting
            // another.
            joinDropOf(home, bobCode);
            Intent open = shadowOf(home.get()).getNextStartedActivity();
            assertEquals(MessagesListActivity.class.getName(), open.getComponent().getClassName());
            // The extra is a Uri whose string form equals the id that the server returned in
            // newChat.
            assertEquals(conv, open.getParcelableExtra("layer-conversation-id").toString());
            assertEquals(Arrays.asList("hello"), texts(bob, conv));
            // Joining sent no message and made no second conversation.
            assertEquals(1, new JSONObject(layer(me, "GET", "conversations", null)).getJSONArray("conversations").length());
        } finally {
            uncloak(bobCode, Utils.token);
        }
    }

    @Test
    public void membersMenuShowsTheUsersOfTheChat() throws Exception {
        String bobCode = otherUser("chat-bob-20");
        String bob = chatId(bobCode);
        HomeActivity home = signedInHome().get();
        String me = OneSignalClass.getLayerClient().getAuthenticatedUserId();
        newChat(bob, me, "hello");
        MessagesListActivity chat = openChat(home);

        chat.onOptionsItemSelected(new RoboMenuItem(R.id.action_members));
        ShowMembers members = next(chat, ShowMembers.class).get();
        RecyclerView grid = (RecyclerView) members.findViewById(R.id.list);
        // The adapter is set only once the members load, hence the null check before the count.
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 2);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < 2; i++) names.add(text(child(grid, i), R.id.txt_name));
        // The grid shows each chat user id in lower case and in no fixed order, so both lists are
        // sorted before they are compared.
        List<String> users = Arrays.asList(bob.toLowerCase(), me.toLowerCase());
        Collections.sort(names);
        Collections.sort(users);
        assertEquals(users, names);

        child(grid, 0).findViewById(R.id.list_layout).performClick();
        // The member page's intent is read from the application's shadow, not from the members
        // screen's, and carries Bob's service username.
        Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(UserDetails.class.getName(), page.getComponent().getClassName());
        assertEquals(server.usernameOf(bobCode), page.getStringExtra("username"));
    }

    // ---------------------------------------------------------------- helpers

    static ActivityController<HomeActivity> signedInHome() throws Exception {
        // launchHome starts the screen; the chat client signs in later, so the test waits for it.
        ActivityController<HomeActivity> home = launchHome();
        waitFor(() -> OneSignalClass.getLayerClient().isAuthenticated());
        return home;
    }

    /** Home's Messages button, then the first conversation. */
    static MessagesListActivity openChat(HomeActivity home) throws Exception {
        // Fits only tests that seeded a single chat, because it waits for exactly one row.
        home.findViewById(R.id.ll_msg_btn).performClick();
        ConversationsListActivity list = next(home, ConversationsListActivity.class).get();
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.conversationsList);
        waitFor(() -> rows.getAdapter().getItemCount() == 1);
        child(rows, 0).performClick();
        MessagesListActivity chat = next(list, MessagesListActivity.class).get();
        RecyclerView messages = (RecyclerView) chat.findViewById(R.id.messagesList);
        // Waits for at least one message, so the returned chat is already filled.
        waitFor(() -> messages.getAdapter().getItemCount() > 0);
        return chat;
    }

    /**
     * The owner and the app's user cloak here (home shows others' drops only to a cloaked user), home reloads; then
     * taps the owner's marker on the map and the join button on the compass.
     */
    static void joinDropOf(ActivityController<HomeActivity> home, String ownerCode) throws Exception {
        // The owner's drop stands 0.01 degree north of mine, which stands at LAT.
        cloak(ownerCode, LAT + 0.01);
        cloak(Utils.token, LAT);
        // Pausing and resuming makes home reload its feed and put the new drops on the map.
        home.pause().resume();
        String owner = chatId(ownerCode);
        MapView map = (MapView) home.get().findViewById(R.id.mapview);
        // Each marker ImageView is clicked in turn until the compass shows the owner's chat id;
        // the poll repeats while markers are still being added.
        waitFor(() -> {
            for (int i = 0; i < map.getChildCount(); i++) {
                View v = map.getChildAt(i);
                if (v instanceof ImageView && "Marker".contentEquals(v.getContentDescription())) {
                    v.performClick();
                    if (text(home.get().getWindow().getDecorView(), R.id.uname).equals(owner)) return true;
                }
            }
            return false;
        });
        // Draining the recorded intents leaves only what the join starts. Child 1 of circle_layout
        // is then the join button beside the single owner shown.
        while (shadowOf(home.get()).getNextStartedActivity() != null) {
            // screens home started before (a badge): not what the join starts
        }
        ((ViewGroup) home.get().findViewById(R.id.circle_layout)).getChildAt(1).performClick();
    }

    static void cloak(String authCode, double lat) {
        // Posts a drop for that user at lat and the shared LNG, with an empty passcode.
        String reply = call(authCode, "posts/new", "latitude", String.valueOf(lat), "longitude", String.valueOf(LNG),
                "location", "Berlin", "share_type", "0", "passcode", "", "category", "0");
        // The server's reply is the failure message, so a refusal shows its reason.
        assertTrue(reply, reply.contains("success"));
    }

    /** Takes the drops away again, so that other tests see none. */
    static void uncloak(String... authCodes) {
        // Each code gets the same "user/cloaked" call, and an empty argument list does nothing.
        for (String code : authCodes) call(code, "user/cloaked");
    }

    static <T extends Activity> ActivityController<T> next(Activity from, Class<T> screen) {
        // getNextStartedActivity consumes the intent, so each start can be followed only once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // The screen is built from the same intent, with its extras, and taken through setup to a
        // resumed, visible state.
        return Robolectric.buildActivity(screen, intent).setup();
    }

    /** The i-th row of a list, laid out as on a screen. */
    static View child(RecyclerView list, int i) {
        // Robolectric lays out nothing by itself; measuring and laying out at 1080x1920 makes the
        // layout manager bind rows, without which findViewByPosition finds no row.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.getLayoutManager().findViewByPosition(i);
    }

    static String snackbar(Activity activity) {
        TextView t = (TextView) activity.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
        // Gives null when no snackbar is in the window.
        return t == null ? null : t.getText().toString();
    }

    /** A new user of the service; its chat user id (the capitalised username). */
    static String chatUser(String device) {
        return chatId(otherUser(device));
    }

    static String layer(String user, String method, String path, String form) throws Exception {
        // Any reply with an "error" key fails the test with the reply as its message, so callers
        // get only successful replies.
        String reply = server.layer.call(user, method, path, form);
        assertTrue(reply, !new JSONObject(reply).has("error"));
        return reply;
    }

    /** Starts a distinct chat from one user to another as HomeActivity.createConversation does, with a first message. */
    static String newChat(String from, String to, String text) throws Exception {
        // distinct=true asks the server for the one chat between these two users.
        JSONObject reply = new JSONObject(layer(from, "POST", "conversations", "distinct=true&participant=" + to));
        // The id comes back as a path; path keeps its last segment for the REST calls that follow.
        String conv = reply.getJSONObject("conversation").getString("id");
        layer(from, "POST", path(conv) + "/metadata", "merge=false&key=conversationName&value=" + to);
        say(from, conv, text);
        return conv;
    }

    static void say(String from, String conv, String text) throws Exception {
        // The text goes out as Base64 of its UTF-8 bytes, unwrapped, then URL-encoded because
        // Base64 can hold '+', '/' and '='. For example, "hi" becomes "aGk=", then "aGk%3D".
        String data = Base64.encodeToString(text.getBytes("UTF-8"), Base64.NO_WRAP);
        layer(from, "POST", path(conv) + "/messages", "mime=text%2Fplain&data=" + URLEncoder.encode(data, "UTF-8"));
    }

    /** The texts of a chat as one user gets them. */
    static List<String> texts(String user, String conv) throws Exception {
        JSONArray all = new JSONObject(layer(user, "GET", path(conv) + "/messages", null)).getJSONArray("messages");
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            // Only the first part of each message is read and decoded the way say encoded it.
            String data = all.getJSONObject(i).getJSONArray("parts").getJSONObject(0).getString("data");
            texts.add(new String(Base64.decode(data, Base64.NO_WRAP), "UTF-8"));
        }
        return texts;
    }

    static int unread(String user, String conv) throws Exception {
        // unread_count is the count as this user sees it.
        return new JSONObject(layer(user, "GET", path(conv), null)).getJSONObject("conversation").getInt("unread_count");
    }

    /** The ids of the users this chat user blocks, as a JSON array. */
    static String blocked(String user) throws Exception {
        JSONArray policies = new JSONObject(layer(user, "GET", "policies", null)).getJSONArray("policies");
        JSONArray who = new JSONArray();
        // One entry per policy, in the server's order; no policies give "[]".
        for (int i = 0; i < policies.length(); i++) who.put(policies.getJSONObject(i).getString("sent_by_user_id"));
        return who.toString();
    }

    static String path(String conv) {
        // For example, "x/y/c1" gives "conversations/c1"; an id without '/' is kept whole, because
        // lastIndexOf gives -1.
        return "conversations/" + conv.substring(conv.lastIndexOf('/') + 1);
    }
}
