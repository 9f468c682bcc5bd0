/*
 * Shows another user's page and lets the signed-in user follow or unfollow them, with
 * HomeActivity.list_follow and list_pending deciding the follow button's state. showFollowState
 * reads those lists into set_status and the icon on every resume and after every reply. A tap
 * picks the request from set_status, sendFollow checks the network, and the follow task sends the
 * request off the main thread. The task then updates the lists from the reply's success text and
 * calls showFollowState again. Follow and unfollow replies are also sent as tracker events.
 */
package app.cloak;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.cloak.model.JSONParser;
import app.cloak.model.Utils;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import org.json.JSONObject;

/**
 * Another user's page, opened with the extra "username". Shows @username, a follow
 * button and the rows for the user's followers / following (FollowActivity).
 * <p>
 * The button's state comes from HomeActivity.list_follow and list_pending, as in the adapters:
 * set_status "0" follow (ic_follow), "1" following (ic_correct), "2" pending (ic_req). A tap on
 * "0" sends user/USERNAME/follow, on "1" user/USERNAME/unfollow, on "2" nothing. The reply
 * ("Followed!", "Pending!", "Unfollowed!") updates the shared lists and the button.
 */
public class UserDetails extends AppCompatActivity {

    private Toolbar toolbar;
    TextView title, txt_username, txt_follow;
    ImageView img_follow;
    LinearLayout ll_follow, ll_followers, ll_following;
    ProgressBar progress;
    SharedPreferences prefs;
    JSONParser parser;
    private Tracker mTracker;
    /** username is the page's user; the button's state is taken from the shared lists, like the adapters do. */
    String username, set_status, response_follow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_details);
        init();
        onClicks();
    }

    private void init() {
        prefs = getSharedPreferences("user_data", Context.MODE_PRIVATE);
        parser = new JSONParser();
        // getDefaultTracker is synchronized and creates the tracker only on its first call, so
        // later calls get the same one.
        OneSignalClass application = (OneSignalClass) getApplication();
        mTracker = application.getDefaultTracker();

        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        title = (TextView) findViewById(R.id.title);
        setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Toolbar.LayoutParams layoutParams = new Toolbar.LayoutParams(Toolbar.LayoutParams.WRAP_CONTENT, Toolbar.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.LEFT;
        title.setLayoutParams(layoutParams);
        title.setTypeface(Utils.setfontlight(this), Typeface.BOLD);
        title.setText("Profile");
        Drawable upArrow = getResources().getDrawable(R.mipmap.ic_back_arrow);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);

        txt_username = (TextView) findViewById(R.id.txt_username);
        txt_follow = (TextView) findViewById(R.id.txt_follow);
        img_follow = (ImageView) findViewById(R.id.img_follow);
        ll_follow = (LinearLayout) findViewById(R.id.ll_follow);
        ll_followers = (LinearLayout) findViewById(R.id.ll_followers);
        ll_following = (LinearLayout) findViewById(R.id.ll_following);
        progress = (ProgressBar) findViewById(R.id.progress);

        // The username is read once here, and the follow URLs, the list lookups and the list
        // screens all use it.
        username = getIntent().getStringExtra("username");
        // For example, the extra "jo" shows as "@jo".
        txt_username.setText("@" + username);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The lists may have changed on another screen (a follow list, the activity list).
        showFollowState();
    }

    /**
     * Sets the button from the shared lists; the user's own page has no button.
     */
    private void showFollowState() {
        // The name is compared with the stored "uname" ignoring case, so for example "Jo" against
        // "jo" hides the button.
        if (username.equalsIgnoreCase(prefs.getString("uname", ""))) {
            ll_follow.setVisibility(View.GONE);
            // A null set_status matches neither "0" nor "1" in the click handler, so a tap sends
            // nothing.
            set_status = null;
            return;
        }
        ll_follow.setVisibility(View.VISIBLE);
        // StringList.contains ignores case; a name in list_follow wins over list_pending.
        if (HomeActivity.list_follow.contains(username)) {
            img_follow.setImageResource(R.mipmap.ic_correct);
            txt_follow.setText("Following");
            set_status = "1";
        } else if (HomeActivity.list_pending.contains(username)) {
            img_follow.setImageResource(R.mipmap.ic_req);
            txt_follow.setText("Pending");
            set_status = "2";
        } else {
            img_follow.setImageResource(R.mipmap.ic_follow);
            txt_follow.setText("Follow");
            set_status = "0";
        }
    }

    private void onClicks() {
        ll_follow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calling equals on the constant keeps this comparison working when set_status is
                // null.
                if ("0".equals(set_status)) {
                    // For example, the user "jo" gives Utils.base_url + "user/jo/follow".
                    sendFollow(Utils.base_url + "user/" + username + "/follow");
                } else if ("1".equals(set_status)) {
                    sendFollow(Utils.base_url + "user/" + username + "/unfollow");
                }
                // "2": requested already, nothing to send.
            }
        });

        ll_followers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // type picks which list FollowActivity shows and username picks whose list it is.
                startActivity(new Intent(UserDetails.this, FollowActivity.class)
                        .putExtra("type", "Followers").putExtra("username", username));
            }
        });

        ll_following.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(UserDetails.this, FollowActivity.class)
                        .putExtra("type", "Following").putExtra("username", username));
            }
        });
    }

    private void sendFollow(String url) {
        if (!Utils.isNetworkConnected(this)) {
            Utils.conDialog(this);
        } else {
            // The task keeps its own copy of the name, and the list updates use that copy.
            new follow(url, username).execute();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int i = item.getItemId();
        if (i == android.R.id.home) {
            onBackPressed();
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Sends a follow or unfollow request; the button is disabled until the reply comes.
     */
    public class follow extends AsyncTask<Void, Void, Void> {
        String url;
        String uname;

        public follow(String follow_url, String uname) {
            this.url = follow_url;
            this.uname = uname;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Disabling the button stops a second request from going out while one is in flight.
            ll_follow.setEnabled(false);
            progress.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The reply goes into the field response_follow, which onPostExecute reads on the main
            // thread.
            response_follow = parser.getJSONdata(url, "");
            Log.i("Follow Response", ":" + response_follow);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            ll_follow.setEnabled(true);
            progress.setVisibility(View.GONE);
            try {
                // A null or non-JSON reply throws and is caught, so the lists stay as they were.
                JSONObject jobj = new JSONObject(response_follow);
                if (jobj.has("success")) {
                    String success = jobj.optString("success");
                    // The success text is compared ignoring case, and "Pending!" puts the name in
                    // list_pending so the button then shows Pending.
                    if (success.equalsIgnoreCase("Pending!")) {
                        // The contains check keeps the name from being added twice when the same
                        // reply comes again.
                        if (!HomeActivity.list_pending.contains(uname)) {
                            HomeActivity.list_pending.add(uname);
                        }
                    } else if (success.equalsIgnoreCase("Followed!")) {
                        mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Event")
                                .setAction(getResources().getString(R.string.followed_user))
                                .setLabel(getResources().getString(R.string.followed_user))
                                .build());
                        // The contains check keeps the list free of duplicates, so the unfollow
                        // loop below normally finds at most one entry.
                        if (!HomeActivity.list_follow.contains(uname)) {
                            HomeActivity.list_follow.add(uname);
                        }
                    } else if (success.equalsIgnoreCase("Unfollowed!")) {
                        mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Event")
                                .setAction(getResources().getString(R.string.unfollowed_user))
                                .setLabel(getResources().getString(R.string.unfollowed_user))
                                .build());
                        // Every case-insensitive match is removed, walking backwards so no entry
                        // is skipped.
                        for (int i = HomeActivity.list_follow.size() - 1; i >= 0; i--) {
                            // For example, with list_follow ["Jo", "ann", "jo"] and uname "jo",
                            // index 2 is removed, index 1 stays and index 0 is removed, leaving
                            // ["ann"]. list_pending is left as it is.
                            if (HomeActivity.list_follow.get(i).equalsIgnoreCase(uname)) {
                                HomeActivity.list_follow.remove(i);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // This runs after the try, so the button is set from the lists again even when the
            // reply could not be parsed.
            showFollowState();
        }
    }
}
