/*
 * Lists followers, following, or likers. The "type" extra picks which list, and "username" or "id"
 * gives the target. getData runs on every onResume and on swipe refresh. It sets the title, clears
 * the shared HomeActivity.detail_list, and starts get_details or get_likes. Each task fetches JSON
 * off the main thread into the shared response field. In onPostExecute it parses each result into
 * a ModelFollow, appends it to that same shared list, and attaches a new FollowAdapter. The static
 * progress bar is shown by the tasks and also passed to the adapter.
 */
package app.cloak;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.cloak.adapters.FollowAdapter;
import app.cloak.model.JSONParser;
import app.cloak.model.ModelFollow;
import app.cloak.model.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

public class FollowActivity extends AppCompatActivity {

    Menu newmenu;
    ActionBar actionbar;
    JSONParser parser;
    JSONObject jobj;
    RecyclerView list_recycler;
    /**
     * Because this field is static, it points at the progress bar of the most recently created
     * FollowActivity.
     */
    public static ProgressBar progress;
    public static boolean intent = false;
    FollowAdapter adapter;
    LinearLayoutManager layoutManager;
    private Toolbar toolbar;
    TextView title, txt_no_data;
    String response;
    private SwipeRefreshLayout swipeRefreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_follow);
        init();

        // A pull-to-refresh reloads the list from scratch through getData, which clears the list
        // and starts a new task.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getData();
            }
        });
    }

    private void init() {
        parser = new JSONParser();
        list_recycler = (RecyclerView) findViewById(R.id.list_recycler);
        layoutManager = new LinearLayoutManager(getApplicationContext());
        list_recycler.setLayoutManager(layoutManager);
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        title = (TextView) findViewById(R.id.title);
        txt_no_data = (TextView) findViewById(R.id.txt_no_data);
        setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Toolbar.LayoutParams layoutParams = new Toolbar.LayoutParams(Toolbar.LayoutParams.WRAP_CONTENT, Toolbar.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.LEFT;
        title.setLayoutParams(layoutParams);
        title.setTypeface(Utils.setfontlight(this), Typeface.BOLD);
        Drawable upArrow = getResources().getDrawable(R.mipmap.ic_back_arrow);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);
        progress = (ProgressBar) findViewById(R.id.progress);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);

    }

    /**
     * A null or unrecognised "type" does nothing, leaving the title empty and no task running.
     * With no network, a dialog is shown and the existing list is left as it is.
     */
    public void getData() {
        if (getIntent().getStringExtra("type") != null) {
            if (getIntent().getStringExtra("type").equals("Followers")) {
                title.setText(getResources().getString(R.string.followers));
                if (!Utils.isNetworkConnected(this)) {
                    Utils.conDialog(this);
                } else {
                    // The list is cleared before the task starts, so the appended rows replace
                    // earlier results instead of adding to them.
                    HomeActivity.detail_list.clear();
                    // Builds base_url + "user/" + username + "/followers". The same pattern with
                    // "/following" is used below.
                    new get_details(Utils.base_url + "user/" + getIntent().getStringExtra("username") + "/followers", getResources().getString(R.string.followers)).execute();
                }
            } else if (getIntent().getStringExtra("type").equals("Following")) {
                title.setText(getResources().getString(R.string.following));
                if (!Utils.isNetworkConnected(this)) {
                    Utils.conDialog(this);
                } else {
                    HomeActivity.detail_list.clear();
                    new get_details(Utils.base_url + "user/" + getIntent().getStringExtra("username") + "/following", getResources().getString(R.string.following)).execute();
                }
            } else if (getIntent().getStringExtra("type").equals("Likes")) {
                title.setText(getResources().getString(R.string.Likes));
                if (!Utils.isNetworkConnected(this)) {
                    Utils.conDialog(this);
                } else {
                    HomeActivity.detail_list.clear();
                    // Likes are not path-based. The post "id" extra is sent as a parameter to the
                    // likers endpoint.
                    new get_likes(getIntent().getStringExtra("id")).execute();
                }
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loading in onResume covers both the first display after onCreate and returning from
        // another screen, so the list is refetched each time.
        getData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        newmenu = menu;
        getMenuInflater().inflate(R.menu.menu_main, newmenu);
        // The shared main menu is reused with its share action hidden.
        newmenu.findItem(R.id.action_share).setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result=true;
        int i = item.getItemId();
        if (i == android.R.id.home) {
            onBackPressed();
        } else {
            result=false;
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    public class get_details extends AsyncTask<Void, Void, Void> {
        String url, type;

        public get_details(String url, String type) {
            this.url = url;
            this.type = type;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progress.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The raw reply goes into the activity's shared response field. onPostExecute reads it
            // on the main thread.
            response = parser.getJSON(url, "", "", "1", "");
            Log.i("Details Response", ":" + response);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The swipe spinner and progress bar are cleared before parsing, so both stop even
            // when parsing throws.
            swipeRefreshLayout.setRefreshing(false);
            progress.setVisibility(View.GONE);
            try {
                jobj = new JSONObject(response);
                if (jobj.has("success")) {
                    // If "success" is not an object, sobj is null and the next call throws. A
                    // missing "results" key also throws. Both end in the catch below with the
                    // views unchanged.
                    JSONObject sobj = jobj.optJSONObject("success");
                    JSONArray jarr = sobj.getJSONArray("results");
                    if (jarr != null && (jarr.length() != 0)) {
                        for (int i = 0; i < jarr.length(); i++) {
                            JSONObject obj = jarr.getJSONObject(i);
                            ModelFollow modelFollow = new ModelFollow();
                            // Removes CR-LF pairs, so "a\r\nb" becomes "ab". A lone "\n" is kept.
                            modelFollow.username = obj.optString("username").replaceAll("\r\n", "");
                            modelFollow.name = obj.optString("name").replaceAll("\r\n", "");
                            modelFollow.caption = obj.optString("caption").replaceAll("\r\n", "");
                            modelFollow.avatar_url = obj.optString("avatar_url");
                            modelFollow.is_followed = obj.optString("is_followed");
                            modelFollow.followers_count = obj.optString("followers_count");
                            HomeActivity.detail_list.add(modelFollow);
                            Log.i("List Size", "" + HomeActivity.detail_list.size());
                        }
                        txt_no_data.setVisibility(View.GONE);
                        list_recycler.setVisibility(View.VISIBLE);
                        // A new adapter is attached on every load, built over the shared
                        // detail_list with the static progress bar.
                        adapter = new FollowAdapter(getApplicationContext(), HomeActivity.detail_list, progress);
                        list_recycler.setAdapter(adapter);
                    } else {
                        // No results show the empty-state label; a reply without "success" leaves the
                        // current views untouched.
                        txt_no_data.setVisibility(View.VISIBLE);
                        list_recycler.setVisibility(View.GONE);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Loads the likers of one item by its id. It follows the same flow as get_details, but fills
     * status instead of followers_count.
     */
    public class get_likes extends AsyncTask<Void, Void, Void> {

        String Id;

        public get_likes(String id) {
            Id = id;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progress.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Sends the stored id as the "id" parameter to the likers endpoint and keeps the raw
            // reply in the shared response field.
            response = parser.getJSON(Utils.likers, "id", Id, "1", "");
            Log.i("Likers response", "" + response);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The spinners are reset before parsing, so a failed parse still leaves them stopped.
            swipeRefreshLayout.setRefreshing(false);
            progress.setVisibility(View.GONE);
            try {
                jobj = new JSONObject(response);
                if (jobj.has("success")) {
                    JSONObject sobj = jobj.optJSONObject("success");
                    JSONArray jarr = sobj.getJSONArray("results");
                    if (jarr != null && (jarr.length() != 0)) {
                        for (int i = 0; i < jarr.length(); i++) {
                            JSONObject obj = jarr.getJSONObject(i);
                            ModelFollow modelFollow = new ModelFollow();
                            modelFollow.username = obj.optString("username").replaceAll("\r\n", "");
                            modelFollow.name = obj.optString("name").replaceAll("\r\n", "");
                            modelFollow.caption = obj.optString("caption").replaceAll("\r\n", "");
                            modelFollow.avatar_url = obj.optString("avatar_url");
                            // Likers carry a status value, which the follower and following lists
                            // do not read.
                            modelFollow.status = obj.optString("status");
                            modelFollow.is_followed = obj.optString("is_followed");
                            HomeActivity.detail_list.add(modelFollow);
                        }
                        txt_no_data.setVisibility(View.GONE);
                        list_recycler.setVisibility(View.VISIBLE);
                        adapter = new FollowAdapter(getApplicationContext(), HomeActivity.detail_list, progress);
                        list_recycler.setAdapter(adapter);
                    } else {
                        // An empty results array shows the empty-state label in place of the list.
                        txt_no_data.setVisibility(View.VISIBLE);
                        list_recycler.setVisibility(View.GONE);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

}
