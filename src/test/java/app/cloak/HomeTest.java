/*
 * Exercises the home screen against the stub server. Each test first stands the device at a
 * latitude of its own with at and seeds users and drops through call. It then launches
 * HomeActivity and polls until the screen shows the expected text, marker or started screen. Users
 * made by registeredDevice and user go into sessions, which the @After method uncloaks. Tests that
 * need failing requests point a Utils URL at a closed local port and restore it in a finally.
 */
package app.cloak;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.layer.sdk.LayerClient;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.onesignal.OneSignal;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import app.cloak.messenger.MessagesListActivity;
import app.cloak.model.DataBaseHelper;
import app.cloak.model.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home screen: start, cloak, uncloak, refresh, a drop's owner, unread messages, a new place, back.
 * Drops stay on the shared stub server, so each test stands at a place of its own (1 degree of
 * latitude apart, more than the feed's radius) and takes its users' drops away afterwards.
 */
public class HomeTest extends AppHost {

    private final List<String> sessions = new ArrayList<>();
    /**
     * Set by at; drop, feed and markerView place and find everything relative to them.
     */
    private double lat, lng;

    /**
     * Runs after each test, pass or fail.
     */
    @After
    public void takeDropsAway() {
        for (String code : sessions) call(code, "user/cloaked");
    }

    // -------------------------------------------------------------- features

    @Test
    public void startRegistersTheDeviceAndShowsTheDropsNearby() throws Exception {
        at(30);
        String me = registeredDevice();
        String friend = user(), friendName = server.usernameOf(friend);
        call(me, "user/" + friendName + "/follow");
        call(friend, "user/" + server.usernameOf(me) + "/follow");
        // My own drop and a friend's 0.01 degree north; only the friend's is counted in the text.
        drop(me, 0, "0");
        drop(friend, 0.01, "0");

        HomeActivity home = launchHome().get();

        // Starting home saved the registered code, made it the session token and loaded my
        // username.
        assertEquals(me, prefs(home).getString("auth_code", null));
        assertEquals(me, Utils.token);
        assertEquals(server.usernameOf(me), HomeActivity.username);
        // The mutual follow appears in the follow list and as a "follow" row in the local Activity
        // table.
        waitFor(() -> HomeActivity.list_follow.contains(friendName));
        waitFor(() -> cached(home, friendName, "follow"));
        waitFor(() -> OneSignalClass.getLayerClient().isAuthenticated());
        // The chat client signs in as the chat id derived from my auth code.
        assertEquals(chatId(me), OneSignalClass.getLayerClient().getAuthenticatedUserId());
        waitForText(home, R.id.txt_drops, "1 drop near you");
        markerView(home, lat + 0.01, lng);
    }

    @Test
    public void cloakHereWithPasscodeForFollowersPostsTheDropWithTheCity() throws Exception {
        at(31);
        HomeActivity home = launchHome().get();
        // Home makes the account itself here, so the code is read back from prefs and added to
        // sessions for cleanup.
        String me = prefs(home).getString("auth_code", null);
        sessions.add(me);

        // Share and passcode are switched before cloaking; the cloak tap then asks for the
        // passcode in a dialog.
        click(home, R.id.ll_cloak_btn);
        click(home, R.id.ll_share);
        click(home, R.id.ll_passcode);
        click(home, R.id.ll_cloak);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edt_passcode)).setText("4321");
        dialog.findViewById(R.id.btn_ok).performClick();

        waitFor(() -> feed(me, lat, lng).length() == 1);
        JSONObject drop = feed(me, lat, lng).getJSONObject(0);
        assertEquals("4321", drop.getString("passcode"));
        assertEquals("Berlin", drop.getString("location"));
        // A stranger's feed at the same place is empty, while mine holds the drop.
        assertEquals(0, feed(user(), lat, lng).length()); // shared with followers only
        waitForText(home, R.id.txt_cloak, "Uncloak");
    }

    @Test
    public void cloakHereWithoutAnAddressStillPostsTheDrop() throws Exception {
        at(46);
        String me = registeredDevice();
        HomeActivity home = launchHome().get();
        // Set after launch and before the cloak tap, so the drop is posted with no address looked
        // up.
        Geocoding.nothing = true;
        click(home, R.id.ll_cloak_btn);
        click(home, R.id.ll_cloak);
        waitFor(() -> feed(me, lat, lng).length() == 1);
        waitForText(home, R.id.txt_cloak, "Uncloak");
    }

    @Test
    public void uncloakAfterConfirmingRemovesTheDrop() throws Exception {
        at(32);
        String me = registeredDevice();
        drop(me, 0, "0");
        HomeActivity home = launchHome().get();
        waitForText(home, R.id.txt_cloak, "Uncloak");

        click(home, R.id.ll_cloak_btn);
        // The uncloak URL points at a closed port, so the first uncloak fails; the finally
        // restores it.
        String cloak = Utils.cloak;
        Utils.cloak = deadServer() + "user/cloaked";
        try {
            click(home, R.id.ll_cloak);
            ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
            // The confirm button's work is posted to the main looper; idling it runs the request
            // and shows the progress dialog.
            shadowOf(Looper.getMainLooper()).idle();
            Dialog progress = ShadowDialog.getLatestDialog();
            // The progress dialog must close after the failure.
            waitFor(() -> !progress.isShowing()); // a failed uncloak leaves the screen usable
        } finally {
            Utils.cloak = cloak;
        }
        // The failed uncloak left the drop, so the label still reads Uncloak.
        waitForText(home, R.id.txt_cloak, "Uncloak");
        click(home, R.id.ll_cloak);
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();

        waitFor(() -> feed(me, lat, lng).length() == 0);
        waitForText(home, R.id.txt_cloak, "Cloak here");
        // Uncloaking also resets the share label to Everyone.
        assertEquals(home.getString(R.string.Everyone), text(home.getWindow().getDecorView(), R.id.txt_share));
    }

    @Test
    public void refreshTitleTapAndSetLocationReloadTheFeed() throws Exception {
        at(33);
        // My own drop is not counted, so the text starts at none.
        drop(registeredDevice(), 0, "0");
        HomeActivity home = launchHome().get();
        waitForText(home, R.id.txt_drops, "No drops near you");

        drop(user(), 0.01, "0");
        // Each of refresh, the title tap and set-location reloads the feed, which holds one more
        // drop each time: 1, 2, then 3.
        click(home, R.id.img_refresh);
        waitForText(home, R.id.txt_drops, "1 drop near you");
        markerView(home, lat + 0.01, lng);

        drop(user(), 0.02, "0");
        click(home, R.id.ll_title);
        waitForText(home, R.id.txt_drops, "2 drops near you");

        drop(user(), 0.03, "0");
        click(home, R.id.img_set_loc);
        waitForText(home, R.id.txt_drops, "3 drops near you");
        // Set-location also recentres the camera on my latitude at zoom 16.
        CameraPosition camera = camera(home);
        assertEquals(16, camera.zoom, 0);
        assertEquals(lat, camera.target.getLatitude(), 1e-9);
    }

    @Test
    public void tapOnADropShowsItsOwnerWhosePageAndChatOpen() throws Exception {
        at(34);
        drop(registeredDevice(), 0, "0");
        String owner = user();
        drop(owner, 0.01, "0");
        HomeActivity home = launchHome().get();
        waitFor(() -> OneSignalClass.getLayerClient().isAuthenticated());

        markerView(home, lat + 0.01, lng).performClick();
        // Clicking the marker shows the owner's chat id on the compass.
        assertEquals(chatId(owner), text(home.getWindow().getDecorView(), R.id.uname));
        home.findViewById(R.id.img_profile).performClick();
        // latestStarted idles the main looper first, so the start posted by the click is recorded.
        Intent page = latestStarted(home);
        assertEquals(UserDetails.class.getName(), page.getComponent().getClassName());
        assertEquals(server.usernameOf(owner), page.getStringExtra("username"));

        join(home);
        // The started chat's participants on the server are exactly me and the owner.
        List<String> members = server.layer.participants(chatOpened(home).toString());
        assertEquals(2, members.size());
        assertTrue(members.containsAll(Arrays.asList(chatId(prefs(home).getString("auth_code", null)), chatId(owner))));
    }

    @Test
    public void ownDropOpensTheProfile() throws Exception {
        at(35);
        drop(registeredDevice(), 0, "0");
        HomeActivity home = launchHome().get();

        // My own marker at the exact place; the profile button then opens my profile instead of a
        // user page.
        markerView(home, lat, lng).performClick();
        home.findViewById(R.id.img_profile).performClick();
        assertEquals(ProfileActivity.class.getName(), latestStarted(home).getComponent().getClassName());
    }

    @Test
    public void unreadChatMessagesTurnTheMessageIconGreen() throws Exception {
        at(36);
        String me = registeredDevice();
        HomeActivity home = launchHome().get();
        waitFor(() -> OneSignalClass.getLayerClient().isAuthenticated());
        // Before any message the icon is built from ic_messages.
        assertEquals(R.mipmap.ic_messages, shadowOf(HomeActivity.img_lock.getDrawable()).getCreatedFromResId());

        String sender = chatId(user());
        String reply = server.layer.call(sender, "POST", "conversations", LayerClient.form("distinct", "true", "participant", chatId(me)));
        // The server returns the id as a URI; its last path segment is the conversation id.
        String id = Uri.parse(new JSONObject(reply).getJSONObject("conversation").getString("id")).getLastPathSegment();
        // java.util.Base64's basic encoder adds no line breaks, so it gives the same text as
        // Android's NO_WRAP.
        server.layer.call(sender, "POST", "conversations/" + id + "/messages",
                LayerClient.form("mime", "text/plain", "data", Base64.getEncoder().encodeToString("hello".getBytes("UTF-8"))));

        // The message reaching me turns the icon into ic_msg_g.
        waitFor(() -> shadowOf(HomeActivity.img_lock.getDrawable()).getCreatedFromResId() == R.mipmap.ic_msg_g);
    }

    @Test
    public void aNewLocationRecentresHomeAndNamesThePlace() throws Exception {
        at(37);
        ActivityController<HomeActivity> home = launchHome();
        // img_location starts the change-location screen; its intent is kept and home is paused as
        // the user leaves it.
        click(home.get(), R.id.img_location);
        Intent intent = latestStarted(home.get());
        home.pause();

        // The device moves to latitude 38 before that screen reads its location, so home later
        // centres on 38.
        at(38); // the user has moved on
        ActivityController<Settings_ChangeLocation> screen = Robolectric.buildActivity(Settings_ChangeLocation.class, intent).create();
        // Clearing the city, between create and start, means the wait below proves the screen
        // resolved a name.
        Utils.city = null;
        screen.start().postCreate(null).resume().visible();
        waitFor(() -> "Berlin".equals(Utils.city));
        screen.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_done));
        // Resuming home picks up the new place: the text names Berlin and the camera sits on
        // latitude 38 at zoom 16.
        home.resume();

        assertEquals("No drops in Berlin", text(home.get().getWindow().getDecorView(), R.id.txt_drops));
        CameraPosition camera = camera(home.get());
        assertEquals(lat, camera.target.getLatitude(), 1e-9);
        assertEquals(16, camera.zoom, 0);
    }

    @Test
    public void backOnHomeClosesEveryOpenScreen() throws Exception {
        at(39);
        HomeActivity first = launchHome().get();
        HomeActivity second = launchHome().get();
        // Back on the second home finishes the first one too.
        second.onBackPressed();
        assertTrue(first.isFinishing());
        assertTrue(second.isFinishing());
    }

    // ------------------------------------------------------------------ rules

    @Test
    public void dropsTextCountsOthersDropsHereAndAtANamedPlace() throws Exception {
        at(40);
        // My own drop here is not counted.
        drop(registeredDevice(), 0, "0"); // one's own drop is not counted
        HomeActivity home = launchHome().get();
        waitForText(home, R.id.txt_drops, "No drops near you");

        // Saved loc, lat and lng name a place one degree north; after a refresh the text counts
        // drops there by that name.
        prefs(home).edit().putString("loc", "Potsdam").putString("lat", String.valueOf(lat + 1)).putString("lng", String.valueOf(lng)).commit();
        refreshUntil(home, "No drops in Potsdam");
        // Drops at 1.01 and 1.02 degrees north fall near the saved place, not near the device.
        drop(user(), 1.01, "0");
        refreshUntil(home, "1 drop in Potsdam");
        drop(user(), 1.02, "0");
        refreshUntil(home, "2 drops in Potsdam");
    }

    @Test
    public void passcodeRefusalsForAnEmptyOrWrongPasscode() throws Exception {
        at(42);
        drop(registeredDevice(), 0, "0");
        drop(user(), 0.01, "2468");
        HomeActivity home = launchHome().get();
        waitFor(() -> OneSignalClass.getLayerClient().isAuthenticated());

        // The marker with the passcode; the loop after it drains earlier starts, such as the
        // welcome badge.
        markerView(home, lat + 0.01, lng).performClick();
        while (latestStarted(home) != null) ; // forget the welcome badge
        join(home);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText passcode = (EditText) dialog.findViewById(R.id.edt_passcode);
        // The listener must be in place before the first OK, or the first snackbar is missed.
        List<String> snackbars = snackbarsIn(dialog);
        // An empty passcode gives pass_length, a wrong one gives correct_pass and keeps the dialog
        // open, and the right one opens the chat.
        dialog.findViewById(R.id.btn_ok).performClick();
        waitFor(() -> snackbars.contains(home.getString(R.string.pass_length)));
        passcode.setText("1357");
        dialog.findViewById(R.id.btn_ok).performClick();
        waitFor(() -> snackbars.contains(home.getString(R.string.correct_pass)));
        assertTrue(dialog.isShowing());
        assertNull(latestStarted(home));
        passcode.setText("2468");
        dialog.findViewById(R.id.btn_ok).performClick();
        assertNotNull(chatOpened(home));
    }

    @Test
    public void aLaterStartSendsTheSavedSession() throws Exception {
        at(44);
        String me = user();
        // An auth code saved before the application's onCreate stands for an earlier session.
        RuntimeEnvironment.getApplication().getSharedPreferences("user_data", 0).edit().putString("auth_code", me).commit();
        RuntimeEnvironment.getApplication().onCreate(); // the app's process starts again
        launchHome();
        // Home loads the username for the saved code rather than registering anew.
        assertEquals(server.usernameOf(me), HomeActivity.username);
    }

    @Test
    public void anErrorReplyClearsTheSavedSession() throws Exception {
        at(43);
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("user_data", 0);
        // A bogus code both saved and set as the token, with a saved place beside it.
        prefs.edit().putString("auth_code", "bogus").putString("loc", "Potsdam").putString("lat", "43.5").putString("lng", "-40").commit();
        String token = Utils.token;
        Utils.token = "bogus";
        try {
            Robolectric.buildActivity(HomeActivity.class).setup();
            // The server's error reply clears the saved code and the saved place.
            waitFor(() -> prefs.getString("auth_code", null) == null);
            assertNull(prefs.getString("loc", null));
        } finally {
            Utils.token = token;
        }
    }

    @Test
    public void anUnreachableServerAnswersNullAndHomeKeepsItsFeed() throws Exception {
        // Taken before at, so the port is found before anything else runs.
        String dead = deadServer();
        at(44);
        HomeActivity home = launchHome().get();
        waitForText(home, R.id.txt_drops, "No drops near you");
        drop(user(), 0.01, "0");
        // Feed, profile and new-post URLs are pointed at the closed port and restored in the
        // finally.
        String profile = Utils.profile, feed = Utils.feed, post = Utils.new_post;
        Utils.profile = dead + "activeuser/profile";
        Utils.feed = dead + "activeuser/feed";
        Utils.new_post = dead + "posts/new";
        // The array lets the lambda record a crash on any background thread; the old default
        // handler comes back in the finally.
        Throwable[] crash = new Throwable[1];
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        try {
            click(home, R.id.img_refresh);
            View drops = home.findViewById(R.id.ll_drops);
            // The drops panel hides while reloading and shows again after the failed request.
            waitFor(() -> drops.getVisibility() == View.GONE);
            waitFor(() -> drops.getVisibility() == View.VISIBLE);
            // The drop post fails against the closed port too.
            click(home, R.id.ll_cloak); // a drop the server cannot take
            // Pending background work runs to its end before the assertions.
            finishBackgroundWork();
        } finally {
            Utils.profile = profile;
            Utils.feed = feed;
            Utils.new_post = post;
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        assertNull(crash[0]);
        // The drop added at 0.01 never showed, because the feed failed, so the old text stays.
        assertEquals("No drops near you", text(home.getWindow().getDecorView(), R.id.txt_drops));
    }

    // ------------------------------------------------------------------ helpers

    /** The address of a server that is not there. */
    private static String deadServer() throws Exception {
        // Port 0 asks the system for a free port; the socket closes on return, so connections to
        // that address are expected to fail.
        try (ServerSocket s = new ServerSocket(0)) {
            return "http://127.0.0.1:" + s.getLocalPort() + "/api/v1/";
        }
    }

    /** Stands the device at latitude n (degrees), longitude -40 (mid-Atlantic, away from the other classes' Berlin). */
    private void at(double n) {
        // Each test uses its own whole-number latitude, so drops of other tests stay beyond the
        // feed's radius.
        lat = n;
        lng = -40;
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    /** This device's account, made on the server before the app starts (so data can be put there first). */
    private String registeredDevice() {
        // A random player id is stored where OneSignal keeps it, so home finds this device.
        String device = "home-" + UUID.randomUUID();
        RuntimeEnvironment.getApplication().getSharedPreferences(OneSignal.PREFS_NAME, 0).edit()
                .putString(OneSignal.KEY_PLAYER_ID, device).commit();
        // The server makes the account for that device and returns its auth code.
        String code = server.auth(device);
        sessions.add(code);
        return code;
    }

    private String user() {
        // A random device name makes each user new.
        String code = otherUser("home-x-" + UUID.randomUUID());
        sessions.add(code);
        return code;
    }

    /** That user drops here, moved north by dLat degrees. */
    private void drop(String code, double dLat, String passcode) {
        // The same lat + dLat sum is used here and in markerView, so marker positions can be
        // matched exactly.
        assertTrue(call(code, "posts/new", "latitude", String.valueOf(lat + dLat), "longitude", String.valueOf(lng),
                "location", "Berlin", "passcode", passcode, "share_type", "0", "category", "1").contains("success"));
    }

    private static JSONArray feed(String code, double lat, double lng) throws Exception {
        // The drops are under success.results of the reply.
        return new JSONObject(call(code, "activeuser/feed", "latitude", String.valueOf(lat), "longitude", String.valueOf(lng),
                "category", "0")).getJSONObject("success").getJSONArray("results");
    }

    private static SharedPreferences prefs(Activity a) {
        return a.getSharedPreferences("user_data", 0);
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    private static void waitForText(Activity a, int id, String expected) throws Exception {
        TextView view = (TextView) a.findViewById(id);
        waitFor(() -> view.getText().toString().equals(expected));
    }

    private void refreshUntil(HomeActivity home, String expected) throws Exception {
        click(home, R.id.img_refresh);
        waitForText(home, R.id.txt_drops, expected);
    }

    /** The view of the marker at that place, once the feed has put it on the map. */
    private static View markerView(HomeActivity home, double lat, double lng) throws Exception {
        View[] found = new View[1];
        waitFor(() -> {
            // Positions are compared exactly; the last matching marker wins.
            for (Marker m : home.markerList) {
                if (m.getPosition().getLatitude() == lat && m.getPosition().getLongitude() == lng) found[0] = home.mapView.getMarkerView(m);
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The join button beside the owner on the compass. */
    private static void join(HomeActivity home) {
        ((ViewGroup) home.findViewById(R.id.circle_layout)).getChildAt(HomeActivity.members_list.size()).performClick();
    }

    private static Uri chatOpened(HomeActivity home) {
        // Consumes the latest start, which must be the chat screen.
        Intent chat = latestStarted(home);
        assertEquals(MessagesListActivity.class.getName(), chat.getComponent().getClassName());
        return chat.getParcelableExtra("layer-conversation-id");
    }

    /** The screen the activity started last (after the main thread has run what a click posted). */
    private static Intent latestStarted(Activity a) {
        // Idling runs work that a click posted, so its start is recorded.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(a).getNextStartedActivity();
    }

    private static CameraPosition camera(HomeActivity home) throws Exception {
        MapboxMap[] map = new MapboxMap[1];
        // The map may be delivered later, so the test polls for it.
        home.mapView.getMapAsync(m -> map[0] = m);
        waitFor(() -> map[0] != null);
        return map[0].getCameraPosition();
    }

    private static boolean cached(HomeActivity home, String actor, String type) {
        // The try closes the cursor; a first row means a matching entry exists.
        try (Cursor c = new DataBaseHelper(home).getReadableDatabase().rawQuery(
                "SELECT 1 FROM Activity WHERE interaction_user_username = ? AND interaction_type = ?", new String[]{actor, type})) {
            return c.moveToFirst();
        }
    }

    /** The messages of the snackbars put into the dialog from now on, as each comes (it stays only a while). */
    private static List<String> snackbarsIn(Dialog dialog) {
        // Each child added to the dialog's content is read as a snackbar; removals are ignored, so
        // the messages outlast the snackbars.
        final List<String> messages = new ArrayList<>();
        ((ViewGroup) dialog.findViewById(android.R.id.content)).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                messages.add(text(child, android.support.design.R.id.snackbar_text));
            }

            // Removal records nothing, so each message stays in the list.
            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });
        return messages;
    }
}
