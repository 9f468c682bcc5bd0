/*
 * Robolectric feature tests of the social screens, plus static helpers that RulesTest also
 * imports. Helpers act on the test server through `call(authCode, endpoint, key, value...)`, which
 * returns the reply's JSON text. They also read the app's "user_data" preferences and its SQLite
 * interaction cache, and use Robolectric shadows to catch screens the app starts. A typical test
 * launches home, makes other accounts with newUser, acts on the server, then opens screens and
 * waits with waitFor for the asynchronous results.
 */
package app.cloak;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import app.cloak.model.DataBaseHelper;
import app.cloak.model.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Activity, follow requests, follow lists, own and other profiles, explore, settings, badges, push. */
public class SocialTest extends AppHost {

    /**
     * Runs before and after each test, so a value left by one test cannot reach the next.
     */
    @Before
    @After
    public void freshProcess() {
        freshStatics();
    }

    /** Statics a new app process starts without. */
    static void freshStatics() {
        // Reset to the values a newly started process has.
        ViewRequestsActivity.accept = false;
        Utils.unread_count = 0;
    }

    // ------------------------------------------------------------------ helpers

    static String newUser() {
        // A fresh random device id per call makes the server create a new account; the returned
        // value is that account's auth code, the first argument `call` takes.
        return otherUser("dev-" + UUID.randomUUID());
    }

    static String nameOf(String code) {
        return server.usernameOf(code);
    }

    /**
     * The auth code of the account the app is logged in with, or null when none is saved.
     */
    static String myCode() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("user_data", 0).getString("auth_code", null);
    }

    static String pref(String key) {
        return RuntimeEnvironment.getApplication().getSharedPreferences("user_data", 0).getString(key, null);
    }

    static JSONObject profile(String code) throws Exception {
        return new JSONObject(call(code, "activeuser/profile")).getJSONObject("success");
    }

    /** "followers" or "pending" of the session's user/myfollows holds that username. */
    static boolean follows(String code, String list, String user) throws Exception {
        // The quotes around the name make the match exact within the array's JSON text: "ann" does
        // not match "anna".
        return new JSONObject(call(code, "user/myfollows")).getJSONObject("success").getJSONArray(list).toString().contains("\"" + user + "\"");
    }

    static void follow(String code, String user) {
        // The user behind `code` follows `user`; the username goes into the endpoint path.
        call(code, "user/" + user + "/follow");
    }

    static String capitalised(String user) {
        // For example "anna" becomes "Anna"; an empty string throws.
        return user.substring(0, 1).toUpperCase() + user.substring(1);
    }

    /** Rows of the interaction cache (table Activity of database cloak) for one actor. */
    static int cached(String actor) {
        // Opens its own helper each time and closes both the cursor and the database, so no handle
        // stays open between calls.
        SQLiteDatabase db = new DataBaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
        Cursor c = db.rawQuery("SELECT * FROM Activity WHERE interaction_user_username = ?", new String[]{actor});
        int n = c.getCount();
        c.close();
        db.close();
        return n;
    }

    /** Lays a list out as a screen of that height shows it and returns its row views. */
    static List<View> rows(RecyclerView list, int height) {
        // The list is given a 480 px wide box of the given height; only rows that fit are bound as
        // children, so callers pick a height to match what they need to see.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, height);
        List<View> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) out.add(list.getChildAt(i));
        return out;
    }

    /** The row whose text view `id` reads `text` (fails when there is none). */
    static View row(RecyclerView list, int id, String text) {
        // Lays the list out 4000 px high so every row is a child, and returns the first match.
        for (View r : rows(list, 4000)) if (text(r, id).equals(text)) return r;
        throw new IllegalStateException("no row " + text);
    }

    static int count(RecyclerView list) {
        // -1 before an adapter is attached, so a wait for a count, even 0, cannot pass before the
        // list is set up.
        return list.getAdapter() == null ? -1 : list.getAdapter().getItemCount();
    }

    static int res(ImageView v) {
        // The drawable's resource id, as recorded by its Robolectric shadow.
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    static int icon(RecyclerView list, String user, int iconId) {
        // Rows are found by their "@username" line.
        return res((ImageView) row(list, R.id.txt_desc, "@" + user).findViewById(iconId));
    }

    static void tap(RecyclerView list, String user, int id) {
        row(list, R.id.txt_desc, "@" + user).findViewById(id).performClick();
    }

    /** Waits for the app to start that screen; returns its intent. */
    static Intent started(Class<?> cls) throws Exception {
        // A one-element array, because the lambda cannot assign to a local variable.
        final Intent[] found = new Intent[1];
        waitFor(() -> {
            // Drains every intent the app has started and keeps the last one for `cls`. Intents
            // for other screens are dropped, so a later call will not see them.
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                if (i.getComponent().getClassName().equals(cls.getName())) found[0] = i;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Opens the screen the app has just started. */
    static <T extends Activity> T openStarted(Class<T> cls) throws Exception {
        // Built from the very intent the app started, so its extras reach the screen.
        return Robolectric.buildActivity(cls, started(cls)).setup().get();
    }

    /** Opens a screen with the intent extras the app puts. */
    static <T extends Activity> T open(Class<T> cls, String... extras) {
        Intent i = new Intent();
        // Extras come as key/value pairs, all strings; an odd count throws.
        for (int k = 0; k < extras.length; k += 2) i.putExtra(extras[k], extras[k + 1]);
        return Robolectric.buildActivity(cls, i).setup().get();
    }

    static View root(Activity a) {
        return a.getWindow().getDecorView();
    }

    /** A text view reading exactly that text is on screen (a snackbar's message). */
    static boolean shows(View v, String text) {
        // A depth-first search of the whole view tree, stopping at the first exact match.
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
        }
        return false;
    }

    /** Push data arrives: OneSignal's background broadcast. */
    static void push() {
        Bundle data = new Bundle();
        // The payload bundle that travels with the broadcast as its "data" extra.
        data.putBoolean("isActive", true);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.onesignal.BackgroundBroadcast.RECEIVE").putExtra("data", data));
    }

    static void slider(HomeActivity home, int row) {
        // Opens the slider first, because its rows are tapped through it.
        home.findViewById(R.id.ll_toggle).performClick();
        home.findViewById(row).performClick();
    }

    // -------------------------------------------------------------- features

    @Test
    public void activityShowsCachedAndNewInteractionsAndClearsUnread() throws Exception {
        ActivityController<HomeActivity> hc = launchHome();
        String a = HomeActivity.username, me = myCode();
        String b = newUser(), c = newUser(), bn = nameOf(b), cn = nameOf(c);
        // Private for just one follow, so b's follow is a request; after the switch back, c's
        // follow takes effect at once.
        call(me, "user/update_usertype", "usertype", "1");
        follow(b, a); // a request, and an interaction
        call(me, "user/update_usertype", "usertype", "0");
        // On resume home fetches, which counts b's request as unread and caches b's interaction.
        hc.pause().resume(); // back on home: the unread count, and the interaction goes to the cache
        waitFor(() -> Utils.unread_count == 1 && cached(bn) == 1);
        follow(c, a); // a new one
        slider(hc.get(), R.id.ll_activity);
        // Created only, so the check below sees what the screen shows from the cache before any
        // fetch.
        ActivityController<UserActivity> ac = Robolectric.buildActivity(UserActivity.class, started(UserActivity.class)).create();
        UserActivity act = ac.get();
        RecyclerView list = (RecyclerView) act.findViewById(R.id.list_recycler);
        assertEquals(1, count(list)); // the cached row first
        assertEquals(View.GONE, HomeActivity.img_notify.getVisibility());
        // Starting the screen runs the fetch: c's row is added, the request badge reads 1, and the
        // server's unread count drops to "0".
        ac.start().resume().visible();
        waitFor(() -> count(list) == 2 && text(root(act), R.id.txt_unread_count).equals("1")
                && call(me, "activeuser/get_unread_count").contains("\"0\""));
        String line = capitalised(cn) + " started following you";
        View row = row(list, R.id.txt_name, line);
        // A fresh row reads either "Just now" or "N sec(s) ago".
        assertTrue(text(row, R.id.txt_desc).matches("\\d+ secs? ago|Just now"));
        assertEquals(R.mipmap.ic_follow, res((ImageView) row.findViewById(R.id.img_post)));
        // The follow icon on the row follows c back.
        row.findViewById(R.id.img_post).performClick();
        // The row is looked up again because the list may rebind it after the change.
        waitFor(() -> follows(me, "followers", cn) && res((ImageView) row(list, R.id.txt_name, line).findViewById(R.id.img_post)) == R.mipmap.ic_correct);
        row(list, R.id.txt_name, line).performClick();
        assertEquals(cn, started(UserDetails.class).getStringExtra("username"));
        TextView name = (TextView) row(list, R.id.txt_name, line).findViewById(R.id.txt_name);
        ((Spanned) name.getText()).getSpans(0, 1, ClickableSpan.class)[0].onClick(name); // the bold username
        assertEquals(cn, started(UserDetails.class).getStringExtra("username"));
    }

    @Test
    public void followRequestsAreAcceptedOrRejected() throws Exception {
        launchHome();
        String a = HomeActivity.username, me = myCode();
        String b = newUser(), c = newUser(), bn = nameOf(b), cn = nameOf(c);
        // Private, so both follows wait as requests and the badge reads 2.
        call(me, "user/update_usertype", "usertype", "1");
        follow(b, a);
        follow(c, a);
        UserActivity act = open(UserActivity.class);
        waitFor(() -> text(root(act), R.id.txt_unread_count).equals("2"));
        act.findViewById(R.id.list_layout).performClick();
        ViewRequestsActivity req = openStarted(ViewRequestsActivity.class);
        RecyclerView list = (RecyclerView) req.findViewById(R.id.list_recycler);
        tap(list, bn, R.id.img_accept);
        tap(list, cn, R.id.img_reject);
        waitFor(() -> follows(b, "followers", a) && call(me, "activeuser/pendingrequest").contains("\"results\":[]"));
        // Rejecting leaves c neither a follower nor pending.
        assertFalse(follows(c, "followers", a) || follows(c, "pending", a));
        // The empty state shows once the last request is handled.
        assertEquals(View.VISIBLE, req.findViewById(R.id.txt_no_data).getVisibility());
    }

    @Test
    public void followListsFollowUnfollowRequestRefreshAndShowEmpty() throws Exception {
        launchHome();
        String a = HomeActivity.username, me = myCode();
        String b = newUser(), d = newUser(), bn = nameOf(b), dn = nameOf(d);
        // d is private, so following d only sends a request.
        call(d, "user/update_usertype", "usertype", "1");
        follow(b, a);
        follow(d, a);
        FollowActivity f = open(FollowActivity.class, "type", "Followers", "username", a);
        RecyclerView list = (RecyclerView) f.findViewById(R.id.list_recycler);
        waitFor(() -> count(list) == 2);
        tap(list, bn, R.id.ll_follow);
        waitFor(() -> follows(me, "followers", bn) && icon(list, bn, R.id.txt_follow) == R.mipmap.ic_correct);
        tap(list, bn, R.id.ll_follow);
        waitFor(() -> !follows(me, "followers", bn) && icon(list, bn, R.id.txt_follow) == R.mipmap.ic_follow);
        tap(list, dn, R.id.ll_follow);
        waitFor(() -> follows(me, "pending", dn) && icon(list, dn, R.id.txt_follow) == R.mipmap.ic_req);
        // A second tap while pending must leave the request in place, as the check after the
        // refresh shows.
        tap(list, dn, R.id.ll_follow); // pending: nothing to send
        follow(newUser(), a);
        // The pull is simulated by calling the private listener of SwipeRefreshLayout, reached by
        // reflection under its field name.
        java.lang.reflect.Field pull = android.support.v4.widget.SwipeRefreshLayout.class.getDeclaredField("mListener");
        pull.setAccessible(true);
        ((android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener) pull.get(f.findViewById(R.id.swipe_refresh_layout))).onRefresh();
        waitFor(() -> count(list) == 3);
        assertTrue(follows(me, "pending", dn));

        // No one is followed by a, so this list shows its empty state.
        FollowActivity following = open(FollowActivity.class, "type", "Following", "username", a);
        waitFor(() -> following.findViewById(R.id.txt_no_data).getVisibility() == View.VISIBLE);
        FollowActivity likes = open(FollowActivity.class, "type", "Likes", "id", "1");
        waitFor(() -> likes.findViewById(R.id.txt_no_data).getVisibility() == View.VISIBLE);
        assertEquals("Likes", text(root(likes), R.id.title));
    }

    @Test
    public void ownProfileEditsNameAndAboutAndOpensFollowLists() throws Exception {
        HomeActivity home = launchHome().get();
        String a = HomeActivity.username, me = myCode();
        slider(home, R.id.ll_profile);
        ActivityController<ProfileActivity> pc = Robolectric.buildActivity(ProfileActivity.class, started(ProfileActivity.class)).setup();
        ProfileActivity p = pc.get();
        assertEquals("@" + a, text(root(p), R.id.txt_username));
        p.findViewById(R.id.ll_name).performClick();
        Settings_Change_Name n = openStarted(Settings_Change_Name.class);
        ((EditText) n.findViewById(R.id.edt_change_name)).setText("Anna Berg");
        // The counter shows length over 50: "Anna Berg" has 9 characters.
        assertEquals("9/50", text(root(n), R.id.txt_value));
        n.onOptionsItemSelected(new RoboMenuItem(R.id.action_done));
        waitFor(() -> n.isFinishing() && profile(me).getString("name").equals("Anna Berg"));
        p.findViewById(R.id.ll_name).performClick();
        Settings_Change_Name same = openStarted(Settings_Change_Name.class);
        // Saving an unchanged name still finishes the screen and keeps the value.
        same.onOptionsItemSelected(new RoboMenuItem(R.id.action_done)); // Done on the name as it stands
        waitFor(same::isFinishing);
        assertEquals("Anna Berg", profile(me).getString("name"));
        p.findViewById(R.id.ll_about).performClick();
        CaptionActivity cap = openStarted(CaptionActivity.class);
        ((EditText) cap.findViewById(R.id.edt_caption)).setText("Hello there");
        // "Hello there" has 11 characters.
        assertEquals("11/50", text(root(cap), R.id.txt_value));
        cap.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        waitFor(() -> cap.isFinishing() && profile(me).getString("aboutme").equals("Hello there"));
        // On resume the profile shows the new name and about text.
        pc.pause().resume();
        assertEquals("Anna Berg", text(root(p), R.id.txt_name));
        assertEquals("Hello there", text(root(p), R.id.txt_about));
        p.findViewById(R.id.ll_followers).performClick();
        Intent i = started(FollowActivity.class);
        assertEquals("Followers", i.getStringExtra("type"));
        assertEquals(a, i.getStringExtra("username"));
        p.findViewById(R.id.ll_following).performClick();
        assertEquals("Following", started(FollowActivity.class).getStringExtra("type"));

        ActivityController<CaptionActivity> left = Robolectric.buildActivity(CaptionActivity.class).setup();
        ((EditText) left.get().findViewById(R.id.edt_caption)).setText("Bye");
        left.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        // The save must still reach the server after the screen is gone.
        left.pause().stop().destroy(); // closed before the server replied
        waitFor(() -> profile(me).getString("aboutme").equals("Bye"));
        finishBackgroundWork();
    }

    @Test
    public void userPageFollowsUnfollowsAndRequests() throws Exception {
        launchHome();
        String me = myCode();
        String b = newUser(), c = newUser(), bn = nameOf(b), cn = nameOf(c);
        call(c, "user/update_usertype", "usertype", "1");
        // The follow extra "0" sets the starting state, so the button reads "Follow".
        UserDetails u = open(UserDetails.class, "username", bn, "follow", "0");
        assertEquals("Follow", text(root(u), R.id.txt_follow));
        u.findViewById(R.id.ll_follow).performClick();
        waitFor(() -> follows(me, "followers", bn) && text(root(u), R.id.txt_follow).equals("Following"));
        u.findViewById(R.id.ll_follow).performClick();
        waitFor(() -> !follows(me, "followers", bn) && text(root(u), R.id.txt_follow).equals("Follow"));
        UserDetails v = open(UserDetails.class, "username", cn, "follow", "0");
        v.findViewById(R.id.ll_follow).performClick();
        waitFor(() -> follows(me, "pending", cn) && text(root(v), R.id.txt_follow).equals("Pending"));
        v.findViewById(R.id.ll_follow).performClick(); // pending: nothing to send
        // No progress shows, because no request goes out.
        assertEquals(View.GONE, v.findViewById(R.id.progress).getVisibility());
        u.findViewById(R.id.ll_followers).performClick();
        Intent i = started(FollowActivity.class);
        assertEquals("Followers", i.getStringExtra("type"));
        assertEquals(bn, i.getStringExtra("username"));
        u.findViewById(R.id.ll_following).performClick();
        assertEquals("Following", started(FollowActivity.class).getStringExtra("type"));
    }

    @Test
    public void exploreFindsUsersToFollow() throws Exception {
        HomeActivity home = launchHome().get();
        // The search uses the exact username, so the row is easy to find.
        String me = myCode(), bn = nameOf(newUser());
        slider(home, R.id.ll_explore);
        ExploreActivity e = openStarted(ExploreActivity.class);
        ((EditText) e.findViewById(R.id.edt_search)).setText(bn);
        e.findViewById(R.id.btn_search).performClick();
        RecyclerView list = (RecyclerView) e.findViewById(R.id.list_recycler);
        waitFor(() -> icon(list, bn, R.id.txt_follow) == R.mipmap.ic_follow);
        tap(list, bn, R.id.ll_follow);
        waitFor(() -> follows(me, "followers", bn) && icon(list, bn, R.id.txt_follow) == R.mipmap.ic_correct);
        tap(list, bn, R.id.list_layout);
        assertEquals(bn, started(UserDetails.class).getStringExtra("username"));
    }

    @Test
    public void settingsSwitchesReachTheServerAndRowsOpenTheirScreens() throws Exception {
        HomeActivity home = launchHome().get();
        String me = myCode();
        slider(home, R.id.ll_settings);
        SettingsActivity s = openStarted(SettingsActivity.class);
        SwitchCompat priv = (SwitchCompat) s.findViewById(R.id.switch_private);
        SwitchCompat cloaked = (SwitchCompat) s.findViewById(R.id.switch_cloaked);
        SwitchCompat foll = (SwitchCompat) s.findViewById(R.id.switch_follow);
        assertFalse(priv.isChecked());
        // A new account starts public, with both notification switches on.
        assertTrue(cloaked.isChecked() && foll.isChecked());
        priv.performClick();
        cloaked.performClick();
        foll.performClick();
        // The preferences are polled until all three updates have been saved, before the server
        // profile is checked.
        waitFor(() -> "1".equals(pref("usertype")) && "0".equals(pref("cloaked_notifi")) && "0".equals(pref("follow_notifi")));
        JSONObject p = profile(me);
        assertEquals("1", p.getString("prv_pub_type"));
        assertEquals("0", p.getString("cloaked_notifi"));
        assertEquals("0", p.getString("follow_notifi"));
        s.findViewById(R.id.ll_location).performClick();
        started(Settings_ChangeLocation.class);
        s.findViewById(R.id.ll_blocked).performClick();
        started(BlockedUsers.class);
    }

    @Test
    public void badgesWelcomeANewAccountAndMarkMilestones() throws Exception {
        launchHome();
        String a = HomeActivity.username;
        // A new account gets a welcome dialog, marked by info_badge "yes".
        Intent welcome = started(FollowerDialogs.class);
        assertEquals("yes", welcome.getStringExtra("info_badge"));
        FollowerDialogs d = Robolectric.buildActivity(FollowerDialogs.class, welcome).setup().get();
        assertEquals(a, text(root(d), R.id.txt_name));
        assertTrue(text(root(d), R.id.txt_badge).contains("Initiator"));
        d.findViewById(R.id.img_badge).performClick();
        ViewPager pager = (ViewPager) openStarted(CustomDialogClass.class).findViewById(R.id.pager);
        pager.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(160, View.MeasureSpec.EXACTLY));
        pager.layout(0, 0, 320, 160);
        // The badge pager shows one page, the Initiator image.
        assertEquals(1, pager.getAdapter().getCount());
        assertEquals(R.mipmap.initiator_badge, res((ImageView) pager.getChildAt(0).findViewById(R.id.img_pager)));

        // A follower offset that puts the account past 100,000.
        server.setFollowersOffset(a, 100001); // past the second tier
        Robolectric.buildActivity(HomeActivity.class).setup(); // the app opened again
        FollowerDialogs m = Robolectric.buildActivity(FollowerDialogs.class, started(FollowerDialogs.class)).setup().get();
        // The pattern accepts either 100,000 or 100,001 as the shown count.
        assertTrue(text(root(m), R.id.txt_badge).matches("You reached 100,00[01] followers: Trendsetter badge"));
        assertEquals(R.mipmap.trendsetter_badge, res((ImageView) m.findViewById(R.id.img_badge)));
    }

    @Test
    public void pushShowsTheDotAndCachesNewInteractions() throws Exception {
        launchHome();
        String b = newUser(), bn = nameOf(b);
        follow(b, HomeActivity.username);
        assertEquals(View.GONE, HomeActivity.img_notify.getVisibility());
        push();
        waitFor(() -> HomeActivity.img_notify.getVisibility() == View.VISIBLE && cached(bn) > 0);
        // After the pause, a second insert of the same interaction would show up as a count of 2.
        Thread.sleep(300);
        assertEquals(1, cached(bn));
    }
}
