/*
 * Runs a user search from the typed text on a background task and shows the results as a list, or
 * a no-data message when nothing comes back. init finds the views and sets up the toolbar, and
 * onClicks attaches the two triggers, both of which call search. search checks the text and the
 * network before it starts a search_users task. The task collects rows off the main thread, then
 * on the main thread copies them into users and builds a new FbUserAdapter over that list, which
 * onResume later refreshes.
 */
package app.cloak;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.cloak.adapters.FbUserAdapter;
import app.cloak.model.FeedbackModel;
import app.cloak.model.JSONParser;
import app.cloak.model.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Searches users by the typed text (Utils.explore_user, field "search", page "1") and lists them
 * with FbUserAdapter, whose rows carry the follow buttons and open UserDetails. The search runs
 * from the keyboard's search action or the Search button.
 */
public class ExploreActivity extends AppCompatActivity {

    private Toolbar toolbar;
    TextView title, txt_no_data;
    EditText edt_search;
    Button btn_search;
    ProgressBar progress;
    RecyclerView list_recycler;
    JSONParser parser;
    FbUserAdapter adapter;
    /**
     * The list the adapter binds. It is cleared and refilled in onPostExecute but never replaced,
     * so an adapter built over it keeps seeing the same object.
     */
    ArrayList<FeedbackModel> users = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_explore);
        // init must run before onClicks, because onClicks attaches listeners to edt_search and
        // btn_search, which init looks up.
        init();
        onClicks();
    }

    private void init() {
        parser = new JSONParser();

        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        title = (TextView) findViewById(R.id.title);
        // Blanks the default title so only the custom title TextView shows in the toolbar.
        setTitle("");
        setSupportActionBar(toolbar);
        // The toolbar is the action bar only after setSupportActionBar, so the up-arrow setup has
        // to follow that call.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Toolbar.LayoutParams layoutParams = new Toolbar.LayoutParams(Toolbar.LayoutParams.WRAP_CONTENT, Toolbar.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.LEFT;
        title.setLayoutParams(layoutParams);
        title.setTypeface(Utils.setfontlight(this), Typeface.BOLD);
        title.setText("Explore");
        Drawable upArrow = getResources().getDrawable(R.mipmap.ic_back_arrow);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);

        edt_search = (EditText) findViewById(R.id.edt_search);
        btn_search = (Button) findViewById(R.id.btn_search);
        progress = (ProgressBar) findViewById(R.id.progress);
        txt_no_data = (TextView) findViewById(R.id.txt_no_data);
        list_recycler = (RecyclerView) findViewById(R.id.list_recycler);
        // A RecyclerView lays out no rows without a layout manager; this one gives a vertical
        // list.
        list_recycler.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A follow changed on a user's page shows on the rows (they bind from the shared lists).
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private void onClicks() {
        edt_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action runs a search, and returning true consumes it.
                // Any other action returns false, so the default handling goes ahead.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search();
                    return true;
                }
                return false;
            }
        });

        btn_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });
    }

    /**
     * An empty text is not sent (getJSON would drop the field and send only the page).
     */
    private void search() {
        // Trimming makes a text of only spaces count as empty, e.g. "  " becomes "" and the method
        // returns.
        String text = edt_search.getText().toString().trim();
        if (text.length() == 0) {
            return;
        }
        Utils.hidekeyboard(this);
        // With no network, Utils.conDialog is shown and no task starts.
        if (!Utils.isNetworkConnected(this)) {
            Utils.conDialog(this);
        } else {
            // Each search starts its own task and earlier ones are not cancelled, so whichever
            // task finishes last sets the list.
            new search_users(text).execute();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int i = item.getItemId();
        // The toolbar's up arrow arrives as android.R.id.home and acts like back. Any other item
        // returns false so the system can handle it.
        if (i == android.R.id.home) {
            onBackPressed();
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Sends the text and turns the reply's results into FeedbackModel rows holding the fields
     * FbUserAdapter reads.
     */
    public class search_users extends AsyncTask<Void, Void, Void> {
        /**
         * response holds the raw reply. found collects rows in the background and stays apart from
         * users, so the adapter's list is only changed on the main thread.
         */
        String text, response;
        ArrayList<FeedbackModel> found = new ArrayList<>();

        public search_users(String text) {
            this.text = text;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progress.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Only page "1" of the results is requested.
            response = parser.getJSON(Utils.explore_user, "search", text, "1", "");
            Log.i("Explore Response", ":" + response);
            try {
                JSONObject jobj = new JSONObject(response);
                // A reply without "success" leaves found empty, which onPostExecute shows as no
                // data. A null or non-JSON reply throws, is caught below, and ends the same way.
                if (jobj.has("success")) {
                    // The paged shape the follow lists get: {"success":{"page":..,"results":[...]}}.
                    JSONArray jarr = jobj.getJSONObject("success").getJSONArray("results");
                    for (int i = 0; i < jarr.length(); i++) {
                        JSONObject obj = jarr.getJSONObject(i);
                        FeedbackModel model = new FeedbackModel();
                        model.id = obj.optString("id");
                        // optString gives "" for a missing key, so replaceAll always has a string.
                        // Only CRLF pairs are removed, e.g. "Jo\r\nAnn" becomes "JoAnn", and a
                        // lone "\n" stays.
                        model.username = obj.optString("username").replaceAll("\r\n", "");
                        model.name = obj.optString("name").replaceAll("\r\n", "");
                        model.caption = obj.optString("caption").replaceAll("\r\n", "");
                        model.avatar_url = obj.optString("avatar_url");
                        model.is_followed = obj.optString("is_followed");
                        // FbUserAdapter parses followers_count unless it is "null", outside any
                        // try, so anything that is not a number is stored as "null".
                        String count = obj.optString("followers_count");
                        // matches tests the whole string for digits only. For example, "1234" is
                        // kept, while "12.5", "-3", "" and "null" all become "null".
                        model.followers_count = count.matches("\\d+") ? count : "null";
                        found.add(model);
                    }
                }
            } catch (Exception e) {
                // Rows added to found before an exception stay, so a reply broken part way shows
                // the rows parsed up to that point.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // onPostExecute runs on the main thread, so the views and users can be changed here.
            progress.setVisibility(View.GONE);
            // Clearing and refilling keeps the same list object, so onResume's
            // notifyDataSetChanged on the current adapter still matches the data.
            users.clear();
            users.addAll(found);
            if (users.size() > 0) {
                txt_no_data.setVisibility(View.GONE);
                list_recycler.setVisibility(View.VISIBLE);
                // Each search with results builds a new adapter and replaces the old one.
                adapter = new FbUserAdapter(ExploreActivity.this, users, progress);
                list_recycler.setAdapter(adapter);
            } else {
                // An empty result hides the list and shows the no-data text instead.
                txt_no_data.setVisibility(View.VISIBLE);
                list_recycler.setVisibility(View.GONE);
            }
        }
    }
}
