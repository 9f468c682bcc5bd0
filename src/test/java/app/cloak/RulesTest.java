/*
 * Robolectric tests of the rules behind the social screens, run against the test server that the
 * AppHost base class reaches through `server` and `call`. They check how cached interactions are
 * labelled and ordered, and that the interaction cache holds each row once across midnight, across
 * month boundaries and across the three fetch paths. They also cover case-insensitive follow-state
 * lookup, follower badge tiers, refusal of empty text, and paging of the activity list. Helpers
 * come from SocialTest by static import. Tests that move the default time zone put it back in a
 * finally block.
 */
package app.cloak;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import app.cloak.model.ModelInteraction;

import static app.cloak.SocialTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the social screens rest on: relative times and date groups of interactions, the cache, follow states, badge tiers, empty fields. */
public class RulesTest extends AppHost {

    /**
     * Runs both before and after each test, so statics changed by one test are reset before the
     * next and before the class ends.
     */
    @Before
    @After
    public void freshProcess() {
        freshStatics();
    }

    @Test
    public void interactionCacheRoundTripAndRelativeTimes() throws Exception {
        launchHome();
        ActivityController<UserActivity> first = Robolectric.buildActivity(UserActivity.class).setup();
        UserActivity act = first.get();
        // The empty-state view must be up before the cache is read, so the first selectDate sees
        // the untouched cache.
        waitFor(() -> act.findViewById(R.id.txt_no_data).getVisibility() == View.VISIBLE);
        assertEquals("0", act.selectDate()); // nothing cached yet
        // Interaction times are epoch seconds, so `now` and the m, h and d steps are in seconds.
        long now = System.currentTimeMillis() / 1000, m = 60, h = 3600, d = 86400;
        // Each offset pairs by index with the label in `shown`: -m is a minute ahead and reads
        // "Just now", 5*m+10 = 310 s reads "5 mins ago", and 8*d+2*h reads "1 week ago".
        long[] ago = {-m, 70, 5 * m + 10, h + 30, 3 * h + 30, d + 2 * h, 3 * d + 2 * h, 8 * d + 2 * h, 15 * d + 2 * h, 40 * d, 100 * d};
        String[] shown = {"Just now", "1 min ago", "5 mins ago", "1 hour ago", "3 hours ago", "1 day ago", "3 days ago",
                "1 week ago", "2 weeks ago", "1 month ago", "3 months ago"};
        // The permutation ends with index 5, which is why selectDate then returns "t5".
        int[] order = {4, 9, 0, 6, 2, 10, 1, 8, 3, 7, 5}; // stored in no particular order
        for (int i : order) {
            ModelInteraction mi = new ModelInteraction();
            // Stored as the decimal string of the epoch second, the form the cache and the row
            // labels read back.
            mi.interaction_time_ago = String.valueOf(now - ago[i]);
            mi.interaction_type = "follow";
            mi.interaction_user_username = "someone" + i;
            mi.interaction_user_id = "x" + i;
            mi.interaction_user_avatar_url = "";
            mi.view_type = "list";
            // A distinct last_time per row, so the value selectDate returns identifies exactly
            // which row it came from.
            mi.last_time = "t" + i;
            act.insert(mi);
        }
        assertEquals("t5", act.selectDate()); // the last row stored
        first.pause().resume(); // the screen that showed none shows the rows it now has
        waitFor(() -> act.findViewById(R.id.list_recycler).getVisibility() == View.VISIBLE
                && act.findViewById(R.id.txt_no_data).getVisibility() == View.GONE);
        // A second screen reads the same cache; laying it out 4000 px high binds all eleven rows
        // at once.
        RecyclerView list = (RecyclerView) open(UserActivity.class).findViewById(R.id.list_recycler);
        List<View> rows = rows(list, 4000);
        // Row i must hold index i: the rows come back ordered newest first by time, not in
        // insertion order, with the username capitalised.
        for (int i = 0; i < ago.length; i++) {
            assertEquals("Someone" + i + " started following you", text(rows.get(i), R.id.txt_name));
            assertEquals(shown[i], text(rows.get(i), R.id.txt_desc));
        }
    }

    @Test
    public void interactionsEitherSideOfMidnightAreEachCachedOnce() throws Exception {
        launchHome();
        String a = HomeActivity.username, me = myCode();
        TimeZone zone = TimeZone.getDefault();
        try {
            // Four followers: the odd ones follow just after a midnight and the even ones just
            // before it, on the day before.
            String[] n = new String[4];
            for (int i = 0; i < 4; i++) {
                String code = newUser();
                n[i] = nameOf(code);
                follow(code, a);
                // The server's own time for this follow, which later follows always exceed.
                long stamp = stamp(me, n[i]); // later follows get later times
                if (i % 2 == 0) continue;
                // For odd i the default zone is shifted so this follow's second is local midnight,
                // which puts follow i-1 on the previous day.
                midnightAt(stamp); // the one before falls on the day before
                while (System.currentTimeMillis() / 1000 <= stamp) Thread.sleep(50); // the device is past midnight too
                // After the second follow, the activity screen fetches and caches the first pair;
                // the wait for two rows proves both arrived.
                if (i == 1) { // the activity screen's fetch
                    RecyclerView list = (RecyclerView) open(UserActivity.class).findViewById(R.id.list_recycler);
                    waitFor(() -> count(list) == 2);
                }
            }
            push(); // the push fetch
            waitFor(() -> cached(n[2]) > 0 && cached(n[3]) > 0);
            // Gives a late duplicate insert time to land before each user is counted; the cache
            // already holds n[0] and n[1], so the push fetch must not add them again.
            Thread.sleep(300);
            for (String user : n) assertEquals(user, 1, cached(user));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void interactionsOfEarlierMonthsAndInterleavedDaysAreEachCachedOnce() throws Exception {
        ActivityController<HomeActivity> hc = launchHome();
        String a = HomeActivity.username;
        TimeZone zone = TimeZone.getDefault();
        try {
            // served newest first: today, 3 days ago, today again, and a month and two weeks ago
            long[] ago = {0, 3 * 86400, 0, 45 * 86400};
            String[] n = new String[4];
            for (int i = 0; i < 4; i++) {
                String code = newUser();
                n[i] = nameOf(code);
                follow(code, a);
                server.backdate(n[i], ago[i]);
            }
            // the device's calendar stands on the 20th, so 45 days back is the month before, two weeks further
            int today = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.DAY_OF_MONTH);
            TimeZone.setDefault(new SimpleTimeZone((20 - today) * 86400000, "the 20th"));

            open(UserActivity.class); // the activity screen's fetch
            cachedOnce(n);
            // The cache is emptied between fetch paths, so the push fetch has to insert all four
            // rows itself and each count starts from zero.
            hc.get().deleteDataBase("Activity");
            push(); // the push fetch
            cachedOnce(n);
            // No clearing this time: home's fetch meets rows the push already cached and must not
            // duplicate them.
            launchHome(); // home's fetch on a start
            cachedOnce(n);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /** Waits until the fetch has cached those users' interactions; each is there once. */
    static void cachedOnce(String[] users) throws Exception {
        // A total of at least one row per user shows the fetch has landed; a duplicate that hides
        // a missing user is caught by the per-user check below.
        waitFor(() -> {
            int rows = 0;
            for (String user : users) rows += cached(user);
            return rows >= users.length;
        });
        // The pause and the looper idle let any late second insert reach the table before
        // counting.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        for (String user : users) assertEquals(user, 1, cached(user));
    }

    static long stamp(String code, String actor) throws Exception {
        // date_time "0" asks for the interactions from the start; the matching row's
        // interaction_time_ago is read as epoch seconds.
        JSONArray r = new JSONObject(call(code, "activeuser/interactionsnew", "date_time", "0")).getJSONObject("success").getJSONArray("results");
        for (int i = 0; i < r.length(); i++) {
            if (r.getJSONObject(i).getString("interaction_user_username").equals(actor)) return r.getJSONObject(i).getLong("interaction_time_ago");
        }
        // Throws when the server has no interaction by that actor.
        throw new AssertionError("no interaction of " + actor);
    }

    /** A time zone in which that second is midnight. */
    static void midnightAt(long second) {
        // Shifting the zone by minus the time of day puts that second at 00:00 local. At 18:00 UTC
        // the offset is -64,800,000 ms, below -12 h, so a day is added: +21,600,000 (UTC+6), and
        // 18:00+6 h is midnight. The result always lies within ±12 h, so the int cast cannot
        // overflow.
        long day = 86400000L, offset = -((second * 1000) % day);
        if (offset < -day / 2) offset += day;
        TimeZone.setDefault(new SimpleTimeZone((int) offset, "midnight"));
    }

    @Test
    public void followStateLooksNamesUpIgnoringCase() throws Exception {
        ActivityController<HomeActivity> hc = launchHome();
        String a = HomeActivity.username, me = myCode();
        String b = newUser(), c = newUser(), bn = nameOf(b), cn = nameOf(c);
        // c becomes private, so following c leaves a pending request, while following b takes
        // effect at once.
        call(c, "user/update_usertype", "usertype", "1");
        follow(me, bn);
        follow(me, cn);
        hc.pause().resume(); // home reloads its follow lists
        waitFor(() -> HomeActivity.list_follow.size() == 1 && HomeActivity.list_pending.size() == 1);
        // a page opened by a chat user id: the capitalised username
        assertEquals("Following", text(root(open(UserDetails.class, "username", capitalised(bn))), R.id.txt_follow));
        // The capitalised name must still match the lower-case entries in home's lists.
        assertEquals("Pending", text(root(open(UserDetails.class, "username", capitalised(cn))), R.id.txt_follow));
        // On one's own page the follow control is hidden.
        assertEquals(View.GONE, open(UserDetails.class, "username", capitalised(a)).findViewById(R.id.ll_follow).getVisibility());
    }

    @Test
    public void rowsShowTheirOwnBadgeTierAndFollowState() throws Exception {
        launchHome();
        // A unique name word, so the explore search returns exactly these five users.
        String a = HomeActivity.username, me = myCode(), word = "tier" + System.nanoTime();
        // 9,999 is one below the lowest tier; each other count sits exactly on a tier's edge,
        // paired by index with `badge`, where 0 means no badge.
        int[] followers = {9999, 10000, 100000, 500000, 1000000};
        int[] badge = {0, R.mipmap.initiator_badge, R.mipmap.trendsetter_badge, R.mipmap.superstart_badge, R.mipmap.platinum_badge};
        String[] n = new String[5];
        for (int i = 0; i < 5; i++) {
            String code = newUser();
            n[i] = nameOf(code);
            server.setFollowersOffset(n[i], followers[i]);
            call(code, "activeuser/update_profile_field", "field", "name", "value", word + i);
            follow(code, a);
        }
        // Only n[4] is followed, so tapping its row must pass "1" and tapping n[0] must pass "0".
        follow(me, n[4]);
        RecyclerView follows = (RecyclerView) open(FollowActivity.class, "type", "Followers", "username", a).findViewById(R.id.list_recycler);
        ExploreActivity e = open(ExploreActivity.class);
        ((EditText) e.findViewById(R.id.edt_search)).setText(word);
        e.findViewById(R.id.btn_search).performClick();
        RecyclerView found = (RecyclerView) e.findViewById(R.id.list_recycler);
        waitFor(() -> count(follows) == 5 && count(found) == 5);
        for (RecyclerView list : new RecyclerView[]{follows, found}) {
            for (int i = 0; i < 5; i++) {
                TextView t = (TextView) row(list, R.id.txt_desc, "@" + n[i]).findViewById(R.id.txt_unread_count);
                assertEquals(n[i], badge[i] == 0 ? View.GONE : View.VISIBLE, t.getVisibility());
                if (badge[i] != 0) assertEquals(badge[i], shadowOf(t.getBackground()).getCreatedFromResId());
            }
            // a row recycled for a user below the tiers shows no badge
            RecyclerView.ViewHolder held = list.getChildViewHolder(row(list, R.id.txt_desc, "@" + n[1]));
            list.getAdapter().bindViewHolder(held, list.getChildViewHolder(row(list, R.id.txt_desc, "@" + n[0])).getAdapterPosition());
            assertEquals(View.GONE, held.itemView.findViewById(R.id.txt_unread_count).getVisibility());
            // a tapped row hands on its own user's follow state
            tap(list, n[0], R.id.list_layout);
            assertEquals("0", started(UserDetails.class).getStringExtra("follow"));
            tap(list, n[4], R.id.list_layout);
            assertEquals("1", started(UserDetails.class).getStringExtra("follow"));
        }
    }

    @Test
    public void emptyNameOrAboutIsRefused() throws Exception {
        launchHome();
        Settings_Change_Name name = open(Settings_Change_Name.class);
        ((EditText) name.findViewById(R.id.edt_change_name)).setText("");
        name.onOptionsItemSelected(new RoboMenuItem(R.id.action_done));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shows(root(name), "Please enter your name"));
        assertFalse(name.isFinishing());
        assertTrue(ShadowDialog.getLatestDialog() == null); // no "updating..." progress
        CaptionActivity about = open(CaptionActivity.class);
        ((EditText) about.findViewById(R.id.edt_caption)).setText("");
        about.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shows(root(about), "Please write something about yourself"));
        assertFalse(about.isFinishing());
        assertEquals(View.GONE, about.findViewById(R.id.progress).getVisibility());
    }

    @Test
    public void activityLoadsTheNextPageAtTheBottom() throws Exception {
        launchHome();
        // 31 followers give 31 interactions: a first page of 30 and one on page 2.
        for (int i = 0; i < 31; i++) follow(newUser(), HomeActivity.username);
        RecyclerView list = (RecyclerView) open(UserActivity.class).findViewById(R.id.list_recycler);
        waitFor(() -> count(list) == 30); // one page
        // Laid out at the top of the list, with no scroll to the end.
        rows(list, 470);
        // Time for any wrongly started fetch to land before the count is checked.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(30, count(list)); // the top of the list asks for nothing
        list.scrollToPosition(29);
        // Laying out at the last row of page 1 triggers the page-2 load.
        rows(list, 470);
        waitFor(() -> count(list) == 31);
        list.scrollToPosition(30); // at the bottom again: page 2 is not asked for twice
        rows(list, 470);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(31, count(list));
    }
}
