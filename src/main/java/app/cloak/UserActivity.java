/*
 * Displays interaction records cached in the SQLite table named by TABLE_NAME in a RecyclerView,
 * and refreshes them from the server each time the screen resumes. onCreate fills the list from
 * the table at once. onResume then starts two tasks. get_requests fills the static request_list
 * and the list_layout panel. get_interaction downloads a page of results, groups them under
 * relative-time labels, writes each item through insert and rebuilds the adapter from the whole
 * table via GetData. The fields date_time, page, jobj and jarr are shared between the UI thread
 * and both background tasks, and the date_time stored with each row is read back by selectDate as
 * the starting point of the next request. init must run before anything else because every later
 * step uses the views, parser and myDbHelper it assigns.
 */
package app.cloak;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.cloak.adapters.InteractionAdapter;
import app.cloak.fragments.SliderFragment;
import app.cloak.model.CircularImageView;
import app.cloak.model.CustomComparator;
import app.cloak.model.DataBaseHelper;
import app.cloak.model.JSONParser;
import app.cloak.model.ModelFollow;
import app.cloak.model.ModelInteraction;
import app.cloak.model.Utils;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserActivity extends AppCompatActivity {

    private Toolbar toolbar;
    /**
     * Public and static; it is assigned in init and read in onStart, which the activity lifecycle
     * runs after onCreate has called init.
     */
    public static Tracker mTracker;

    LinearLayoutManager layoutManager;
    RecyclerView list_recycler;
    TextView txt_no_data;
    InteractionAdapter adapter;
    /**
     * Table read by GetData and selectDate and written by insert; it is concatenated straight into
     * the SELECT text, so it must be a plain table name.
     */
    public static String TABLE_NAME = "Activity";

    DataBaseHelper myDbHelper;
    JSONParser parser;
    /**
     * These response strings and parsed JSON fields are written from background threads by
     * get_interaction and get_requests; both tasks assign jobj and jarr, so their values only mean
     * something inside the doInBackground that just set them.
     */
    String response, requests_response, avatar_url, status;
    JSONObject jobj, obj;
    /**
     * Static, so it outlives a single activity instance; get_requests only appends to it, and
     * onResume clears it first so the count shown in txt_unread_count comes from one response.
     */
    public static ArrayList<ModelFollow> request_list = new ArrayList<>();
    ArrayList<ModelInteraction> data_list = new ArrayList<>();
    JSONArray jarr;
    SQLiteDatabase database;
    String DB_NAME = "cloak";
    ProgressBar progressBar, progressBar2, progress;
    /**
     * Value sent as date_time with the next interaction request: onResume sets it from selectDate
     * or "0", the scroll listener resets it to "0", and get_interaction overwrites it with the
     * server's date_time, which is then stored with every inserted row.
     */
    String date_time = "0";
    /**
     * Page of interactions to request: 1 after onResume, 2 once the scroll listener fires, and
     * also overwritten by get_requests with the server's page value.
     */
    int page = 1;
    LinearLayout list_layout;
    CircularImageView img_icon;
    TextView txt_unread_count, txt_name, txt_desc;
    Menu newmenu ;

    /**
     * Shows whatever is already cached before any network work, so the list is filled before
     * get_interaction returns. When Utils.isNetworkConnected returns false, only Utils.conDialog
     * is called and the cache is not shown; onClicks runs in both cases.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user);
        init();
        if (!Utils.isNetworkConnected(UserActivity.this)) {
            Utils.conDialog(UserActivity.this);
        } else {
            try {
                data_list.clear();
                data_list = GetData(TABLE_NAME);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (data_list.size() > 0) {
                // The adapter gets a copy of data_list, so later reassignments of data_list do not
                // change what it shows until a new adapter is set.
                adapter = new InteractionAdapter(UserActivity.this, new ArrayList<>(data_list), progressBar);
                list_recycler.setAdapter(adapter);
            } else {
                list_recycler.setVisibility(View.GONE);
                txt_no_data.setVisibility(View.VISIBLE);
            }

            // A positive Utils.unread_count is zeroed locally and the badge views on
            // SliderFragment and HomeActivity are hidden at once; clear_unread then sends its
            // request in the background. Both views are static fields, so those screens must have
            // created them before this runs.
            if (Utils.unread_count > 0) {
                Utils.unread_count = 0;
                SliderFragment.ll_noti2.setVisibility(View.GONE);
                // Called from onCreate, which is already on the UI thread, so runOnUiThread runs
                // the Runnable immediately.
                UserActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        HomeActivity.img_notify.setVisibility(View.GONE);
                    }
                });
                new clear_unread().execute();
            }
        }
        onClicks();
    }

    /**
     * Reports a screen view every time the activity becomes visible, including returns from other
     * screens, through the tracker stored by init.
     */
    @Override
    protected void onStart() {
        super.onStart();
        mTracker.setScreenName("Activity Screen - Android");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }


    /**
     * Wires the toolbar, views, helpers and ad. It must run before onClicks, GetData and any task,
     * because they all dereference the fields it assigns.
     */
    private void init() {
        OneSignalClass application = (OneSignalClass) getApplication();
        mTracker = application.getDefaultTracker();

        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        TextView title = (TextView) findViewById(R.id.title);
        // The default title is blanked, so only the custom title TextView shows in the toolbar,
        // left-aligned by the layout params below.
        setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Toolbar.LayoutParams params = new Toolbar.LayoutParams(Toolbar.LayoutParams.WRAP_CONTENT, Toolbar.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.LEFT;
        title.setLayoutParams(params);
        title.setTypeface(Utils.setfontlight(UserActivity.this),Typeface.BOLD);
        title.setText(R.string.activity);
        // The custom back arrow replaces the default up indicator; taps on it arrive in
        // onOptionsItemSelected as android.R.id.home.
        Drawable upArrow = getResources().getDrawable(R.mipmap.ic_back_arrow);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);


        // One helper and one parser are kept for the activity's life and are shared by GetData,
        // selectDate, insert and all three tasks.
        myDbHelper = new DataBaseHelper(getApplicationContext());
        parser = new JSONParser();
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBar2 = (ProgressBar) findViewById(R.id.progressBar2);
        progress = (ProgressBar) findViewById(R.id.progress);
        txt_no_data = (TextView) findViewById(R.id.txt_no_data);

        list_recycler = (RecyclerView) findViewById(R.id.list_recycler);
        // Kept as a field because the scroll listener asks it for the last completely visible
        // position.
        layoutManager = new LinearLayoutManager(getApplicationContext());
        list_recycler.setLayoutManager(layoutManager);
        list_layout = (LinearLayout) findViewById(R.id.list_layout);
        img_icon = (CircularImageView) findViewById(R.id.img_icon);
        txt_unread_count = (TextView) findViewById(R.id.txt_unread_count);
        txt_name = (TextView) findViewById(R.id.txt_name);
        txt_desc = (TextView) findViewById(R.id.txt_desc);

        // The ad request is sent on every creation, whether or not Utils.isNetworkConnected
        // succeeds.
        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        mAdView.loadAd(adRequest);
    }

    /**
     * Registers the tap on the request panel and the scroll listener that loads the second page.
     * It is called at the end of onCreate, after init has assigned both views.
     */
    private void onClicks() {

        list_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens ViewRequestsActivity; on return, onResume reloads both the requests and
                // the interactions.
                startActivity(new Intent(UserActivity.this, ViewRequestsActivity.class));
            }
        });

        list_recycler.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Loading more starts only after more than 24 rows are present and the last row is
                // completely visible. Only the first qualifying scroll event starts a request.
                if (data_list.size() > 24) {
                    int last_visible = layoutManager.findLastCompletelyVisibleItemPosition();
                    if (last_visible == data_list.size() - 1 && page != 2) {
                        // date_time is reset to "0" and page is set to 2 before the task is built,
                        // because get_interaction captures page in its field initializer. The
                        // guard stays closed until onResume puts page back to 1, or until
                        // get_requests writes some other value into it.
                        date_time = "0";
                        page = 2;
                        new get_interaction(date_time).execute();
                    }
                }
            }
        });
    }

    /**
     * Reads every row of the given table into ModelInteraction objects, sorts them with
     * CustomComparator and reverses the result, so the final order is the opposite of that
     * comparator's order. Any failure, from createDataBase or from a failing column read, is
     * caught and printed, and the list built so far is returned. Callers therefore get an empty,
     * partial or unsorted list rather than an exception, despite the throws clause.
     */
    public ArrayList<ModelInteraction> GetData(String table) throws Exception {

        ArrayList<ModelInteraction> list = new ArrayList<>();
        try {
            myDbHelper.createDataBase();
            SQLiteDatabase db = myDbHelper.getReadableDatabase();
            // The table name goes straight into the SQL text; no selection arguments are used.
            String select = "SELECT * FROM " + table;
            Cursor c = db.rawQuery(select, null);
            list.clear();
            while (c.moveToNext()) {
                ModelInteraction item = new ModelInteraction();
                item.interaction_time_ago = c.getString(c.getColumnIndex("interaction_time_ago"));
                item.interaction_user_id = c.getString(c.getColumnIndex("interaction_user_id"));
                item.interaction_user_name = c.getString(c.getColumnIndex("interaction_user_name"));
                item.interaction_user_username = c.getString(c.getColumnIndex("interaction_user_username"));
                item.interaction_type = c.getString(c.getColumnIndex("interaction_type"));
                item.interaction_user_caption = c.getString(c.getColumnIndex("interaction_user_caption"));
                item.interaction_user_avatar_url = c.getString(c.getColumnIndex("interaction_user_avatar_url"));
                item.interaction_user_status = c.getString(c.getColumnIndex("interaction_user_status"));
                item.interaction_user_is_followed = c.getString(c.getColumnIndex("interaction_user_is_followed"));
                item.id = c.getString(c.getColumnIndex("id"));
                item.nomineename = c.getString(c.getColumnIndex("nomineename"));
                item.time_ago = c.getString(c.getColumnIndex("time_ago"));
                item.caption = c.getString(c.getColumnIndex("caption"));
                item.category = c.getString(c.getColumnIndex("category"));
                item.background_color = c.getString(c.getColumnIndex("background_color"));
                item.content = c.getString(c.getColumnIndex("content"));
                item.likes = c.getString(c.getColumnIndex("likes"));
                item.liked = c.getString(c.getColumnIndex("liked"));
                item.commentcount = c.getString(c.getColumnIndex("commentcount"));
                item.spreads = c.getString(c.getColumnIndex("spreads"));
                item.total_spreads = c.getString(c.getColumnIndex("total_spreads"));
                item.location = c.getString(c.getColumnIndex("location"));
                item.user_username = c.getString(c.getColumnIndex("user_username"));
                item.user_name = c.getString(c.getColumnIndex("user_name"));
                item.user_caption = c.getString(c.getColumnIndex("user_caption"));
                item.user_avatar_url = c.getString(c.getColumnIndex("user_avatar_url"));
                item.user_status = c.getString(c.getColumnIndex("user_status"));
                item.user_is_followed = c.getString(c.getColumnIndex("user_is_followed"));
                item.view_type = c.getString(c.getColumnIndex("view_type"));
                // The date_time column maps to last_time. type and set_status are never read back,
                // because insert does not store them.
                item.last_time = c.getString(c.getColumnIndex("date_time"));
                list.add(item);
            }
            Collections.sort(list, new CustomComparator());
            Collections.reverse(list);
            myDbHelper.close();
            db.close();
            c.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Downloads one page of interactions after the given date_time, groups them under
     * relative-time labels, stores each item with insert and then reloads the list from the table.
     * Network and database work runs in doInBackground, and the views are touched only in
     * onPreExecute and onPostExecute.
     */
    public class get_interaction extends AsyncTask<Void, Void, Void> {

        String get_time;
        // The page is taken when the task is made, so get_requests writing the shared field
        // cannot change it.
        int get_page = page;

        /**
         * time is sent as the date_time parameter; it is "0" when no cached row supplied a value
         * or when the scroll listener starts the load.
         */
        public get_interaction(String time) {
            this.get_time = time;
        }

        /**
         * Only the scroll-triggered load shows progressBar2; the page-1 load from onResume shows
         * no indicator of its own.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (get_page == 2) {
                progressBar2.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // The page is sent as a string. It is 1 for the onResume load and 2 for the
            // scroll-triggered load.
            response = parser.getJSON(Utils.interactions, "date_time", get_time, get_page + "", "");
            Log.i("Interaction Response", ":" + response);
            try {
                // A reply that is not JSON, or whose success member is not an object holding a
                // results array, throws here and is caught at the end. In that case nothing from
                // this reply is inserted, and onPostExecute just reloads the existing table.
                jobj = new JSONObject(response);
                if (jobj.has("success")) {
                    JSONObject objct = jobj.getJSONObject("success");
                    jarr = objct.getJSONArray("results");
                    // The server's date_time replaces the shared field even when results is empty.
                    // optString gives an empty string when the key is missing, and that value is
                    // what each inserted row stores and what selectDate later returns.
                    date_time = objct.optString("date_time");
                    if (jarr.length() != 0) {

                        JSONArray arr = null;
                        // dateobj maps each label text, such as the today string or "3 " plus
                        // days_ago, to a JSONArray of the items filed under it; arr only holds
                        // whichever group was touched last.
                        JSONObject dateobj = new JSONObject();
                        // First pass: each result is copied into tobj, with names and usernames
                        // lower-cased and CRLF pairs removed, and filed under its label. A
                        // non-numeric interaction_time_ago makes Long.parseLong throw, which ends
                        // the whole pass before anything is inserted.
                        for (int i = 0; i < jarr.length(); i++) {
                            JSONObject obj = jarr.getJSONObject(i);
                            String interaction_time_ago = obj.optString("interaction_time_ago");
                            JSONObject tobj = new JSONObject();
                            tobj.put("interaction_user_id", obj.optString("interaction_user_id"));
                            tobj.put("interaction_time_ago", interaction_time_ago);
                            tobj.put("interaction_user_name", (obj.optString("interaction_user_name").toLowerCase()).replace("\r\n", ""));
                            tobj.put("interaction_user_username", (obj.optString("interaction_user_username").toLowerCase()).replace("\r\n", ""));
                            tobj.put("interaction_type", obj.optString("interaction_type"));
                            tobj.put("interaction_user_caption", obj.optString("interaction_user_caption"));
                            tobj.put("interaction_user_avatar_url", obj.optString("interaction_user_avatar_url"));
                            tobj.put("interaction_user_status", obj.optString("interaction_user_status"));
                            tobj.put("interaction_user_is_followed", obj.optString("interaction_user_is_followed"));
                            tobj.put("id", obj.optString("id"));
                            tobj.put("nomineename", (obj.optString("nomineename").toLowerCase()).replace("\r\n", ""));
                            tobj.put("type", obj.optString("type"));
                            tobj.put("time_ago", obj.optString("time_ago"));
                            tobj.put("caption", obj.optString("caption"));
                            tobj.put("category", obj.optString("category"));
                            tobj.put("background_color", obj.optString("background_color"));
                            tobj.put("content", obj.optString("content"));
                            tobj.put("likes", obj.optString("likes"));
                            tobj.put("liked", obj.optString("liked"));
                            tobj.put("commentcount", obj.optString("commentcount"));
                            tobj.put("spreads", obj.optString("spreads"));
                            tobj.put("total_spreads", obj.optString("total_spreads"));
                            tobj.put("location", obj.optString("location"));
                            tobj.put("user_username", (obj.optString("user_username").toLowerCase()).replace("\r\n", ""));
                            tobj.put("user_name", (obj.optString("user_name").toLowerCase()).replace("\r\n", ""));
                            tobj.put("user_caption", obj.optString("user_caption"));
                            tobj.put("user_avatar_url", obj.optString("user_avatar_url"));
                            tobj.put("user_status", obj.optString("user_status"));
                            tobj.put("user_is_followed", obj.optString("user_is_followed"));

                            long now_seconds = System.currentTimeMillis() / 1000;
                            long elapsed_seconds = now_seconds - Long.parseLong(interaction_time_ago);

                            // interaction_time_ago is read as seconds since the epoch and
                            // multiplied by 1000 for the calendar; both calendars use the device's
                            // default time zone and locale.
                            Calendar interaction_calendar = Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault());
                            interaction_calendar.setTimeInMillis(Long.parseLong(interaction_time_ago) * 1000);
                            Calendar now_calendar = Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault());

                            // These are per-field differences between the two calendar dates, not
                            // elapsed durations. For example, an interaction on Jan 31 seen on Feb
                            // 1 gives months = 1 and day = 1 - 31 = -30, so it is grouped as "1
                            // month ago" even though one day has passed. Each year counts as twelve
                            // months.
                            int years = now_calendar.get(Calendar.YEAR) - interaction_calendar.get(Calendar.YEAR);
                            int months = years * 12 + now_calendar.get(Calendar.MONTH) - interaction_calendar.get(Calendar.MONTH);
                            int day = now_calendar.get(Calendar.DATE) - interaction_calendar.get(Calendar.DATE);
                            int hours = now_calendar.get(Calendar.HOUR) - interaction_calendar.get(Calendar.HOUR);
                            int minutes = now_calendar.get(Calendar.MINUTE) - interaction_calendar.get(Calendar.MINUTE);
                            int seconds = now_calendar.get(Calendar.SECOND) - interaction_calendar.get(Calendar.SECOND);

                            // Worked case: an item from March 3 seen on May 5 gives months = 2 and
                            // day = 2. Since day is below 7, it gets the key "2 " plus months_ago.
                            // The same item seen on May 20 gives day = 17, so weeks = 2 and the
                            // key is "2 " plus weeks_ago.
                            if (months != 0) {
                                // When the month is later and the day-of-month difference is at
                                // least 7, the item is put under a week key and not under a month
                                // key. For example, day = 15 gives weeks = 2 and the key "2 weeks
                                // ago".
                                if (months > 0 && day >= 7) {
                                    int weeks = (day / 7);
                                    if (weeks != 0) {
                                        // weeks is at least 1 here because day is at least 7. The
                                        // singular string is used only for exactly 1; for example,
                                        // day = 9 gives "1 " plus week_ago.
                                        if (weeks == 1) {
                                            String week_text = weeks + " " + getResources().getString(R.string.week_ago);
                                            // An existing label reuses its array, so every item
                                            // with the same text lands in one group; putting the
                                            // array back under the same key leaves the content of
                                            // dateobj unchanged.
                                            if (dateobj.has(week_text)) {
                                                arr = dateobj.getJSONArray(week_text);
                                                arr.put(tobj);
                                                dateobj.put(week_text, arr);
                                            } else {
                                                arr = new JSONArray();
                                                arr.put(tobj);
                                                dateobj.put(week_text, arr);
                                            }
                                        } else {
                                            String week_text = weeks + " " + getResources().getString(R.string.weeks_ago);
                                            if (dateobj.has(week_text)) {
                                                arr = dateobj.getJSONArray(week_text);
                                                arr.put(tobj);
                                                dateobj.put(week_text, arr);
                                            } else {
                                                arr = new JSONArray();
                                                arr.put(tobj);
                                                dateobj.put(week_text, arr);
                                            }
                                        }
                                    }
                                } else if (months == 1) {
                                    // Reached for months == 1 whenever day is below 7, negative
                                    // values included.
                                    String month_text = months + " " + getResources().getString(R.string.month_ago);
                                    if (dateobj.has(month_text)) {
                                        arr = dateobj.getJSONArray(month_text);
                                        arr.put(tobj);
                                        dateobj.put(month_text, arr);
                                    } else {
                                        arr = new JSONArray();
                                        arr.put(tobj);
                                        dateobj.put(month_text, arr);
                                    }
                                } else {
                                    // Any other nonzero month difference not taken by the week
                                    // branch lands here; for example, months = 5 with day = 3
                                    // gives "5 " plus months_ago.
                                    String month_text = months + " " + getResources().getString(R.string.months_ago);
                                    if (dateobj.has(month_text)) {
                                        arr = dateobj.getJSONArray(month_text);
                                        arr.put(tobj);
                                        dateobj.put(month_text, arr);
                                    } else {
                                        arr = new JSONArray();
                                        arr.put(tobj);
                                        dateobj.put(month_text, arr);
                                    }
                                }
                            } else if (day != 0) {
                                // Same calendar month but a different date: day = 1 uses day_ago,
                                // and any other nonzero value uses days_ago. For example, the 10th
                                // seen on the 13th gives "3 " plus days_ago.
                                if (day == 1) {
                                    String day_text = day + " " + getResources().getString(R.string.day_ago);
                                    if (dateobj.has(day_text)) {
                                        arr = dateobj.getJSONArray(day_text);
                                        arr.put(tobj);
                                        dateobj.put(day_text, arr);
                                    } else {
                                        arr = new JSONArray();
                                        arr.put(tobj);
                                        dateobj.put(day_text, arr);
                                    }
                                } else {
                                    String day_text = day + " " + getResources().getString(R.string.days_ago);
                                    if (dateobj.has(day_text)) {
                                        arr = dateobj.getJSONArray(day_text);
                                        arr.put(tobj);
                                        dateobj.put(day_text, arr);
                                    } else {
                                        arr = new JSONArray();
                                        arr.put(tobj);
                                        dateobj.put(day_text, arr);
                                    }
                                }
                            } else if (day == 0) {
                                // Same month and same date: the item goes under the today string
                                // whatever the hour difference, because hours, minutes and seconds
                                // never affect the key.
                                String today_text = getResources().getString(R.string.today);
                                if (dateobj.has(today_text)) {
                                    arr = dateobj.getJSONArray(today_text);
                                    arr.put(tobj);
                                    dateobj.put(today_text, arr);
                                } else {
                                    arr = new JSONArray();
                                    arr.put(tobj);
                                    dateobj.put(today_text, arr);
                                }
                            }
                        }

                        Log.i("Date obj", "" + dateobj);
                        System.out.println("dateobj" + dateobj);

                        // Second pass: for each label, a header entry is appended to data_list,
                        // then every item under that label is rebuilt as a list entry and written
                        // to the table. Only list entries are inserted, so the headers never reach
                        // the table that onPostExecute reloads.
                        Iterator<String> iter = dateobj.keys();
                        while (iter.hasNext()) {
                            String key = iter.next();
                            ModelInteraction modelInteraction = new ModelInteraction();
                            modelInteraction.header_date = key;
                            modelInteraction.view_type = "header";
                            data_list.add(modelInteraction);
                            JSONArray data_arr = dateobj.optJSONArray(key);
                            for (int i = 0; i < data_arr.length(); i++) {
                                ModelInteraction item = new ModelInteraction();
                                JSONObject iobj = data_arr.optJSONObject(i);
                                item.interaction_user_id = iobj.optString("interaction_user_id");
                                item.interaction_time_ago = iobj.optString("interaction_time_ago");
                                item.interaction_user_name = iobj.optString("interaction_user_name");
                                item.interaction_user_username = iobj.optString("interaction_user_username");
                                item.interaction_type = iobj.optString("interaction_type");
                                item.interaction_user_caption = iobj.optString("interaction_user_caption");
                                item.interaction_user_avatar_url = iobj.optString("interaction_user_avatar_url");
                                item.interaction_user_status = iobj.optString("interaction_user_status");
                                item.interaction_user_is_followed = iobj.optString("interaction_user_is_followed");
                                item.id = iobj.optString("id");
                                item.nomineename = iobj.optString("nomineename");
                                item.type = iobj.optString("type");
                                item.time_ago = iobj.optString("time_ago");
                                item.caption = iobj.optString("caption");
                                item.category = iobj.optString("category");
                                item.background_color = iobj.optString("background_color");
                                item.content = iobj.optString("content");
                                item.likes = iobj.optString("likes");
                                item.liked = iobj.optString("liked");
                                item.commentcount = iobj.optString("commentcount");
                                item.spreads = iobj.optString("spreads");
                                item.total_spreads = iobj.optString("total_spreads");
                                item.location = iobj.optString("location");
                                item.user_username = iobj.optString("user_username");
                                item.user_name = iobj.optString("user_name");
                                item.user_caption = iobj.optString("user_caption");
                                item.user_avatar_url = iobj.optString("user_avatar_url");
                                item.user_status = iobj.optString("user_status");
                                item.user_is_followed = iobj.optString("user_is_followed");
                                item.view_type = "list";
                                // Every row from this reply stores the same server date_time, the
                                // value selectDate reads back on the next resume.
                                item.last_time = date_time;
                                item.set_status = "0";
                                // insert opens, writes and closes the database once per item, each
                                // in its own transaction.
                                insert(item);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Runs on the UI thread after the background pass. The list is rebuilt from the whole
         * table rather than from this reply alone, so previously cached rows stay visible.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (get_page == 2) {
                progressBar2.setVisibility(View.GONE);
            }
            try {
                data_list.clear();
                data_list = GetData(TABLE_NAME);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // When nothing is cached, the recycler is hidden and the empty-state text is shown
            // instead; once rows are cached, the recycler is shown again.
            if (data_list.size() > 0) {
                list_recycler.setVisibility(View.VISIBLE);
                txt_no_data.setVisibility(View.GONE);
                // A fresh adapter over a copy of the table contents replaces the old one on every
                // completed load.
                adapter = new InteractionAdapter(UserActivity.this, new ArrayList<>(data_list), progressBar);
                list_recycler.setAdapter(adapter);
            } else {
                list_recycler.setVisibility(View.GONE);
                txt_no_data.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Runs after onCreate and on every return to this screen. request_list is cleared before
     * get_requests starts, because that task only appends. The interaction request continues from
     * the date_time of the cached rows, falling back to "0". page is reset to 1 before
     * get_interaction is built, so the new task captures page 1 and the scroll listener can load
     * page 2 again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!Utils.isNetworkConnected(UserActivity.this)) {
            Utils.conDialog(UserActivity.this);
        } else {
            request_list.clear();
            new get_requests().execute();
            try {
                date_time = selectDate();
            } catch (Exception e) {
                date_time = "0";
            }
            page = 1;
            new get_interaction(date_time).execute();
        }
    }

    /**
     * Returns the date_time column of the row the cursor reaches last in an unordered SELECT of
     * the whole table. On an empty table, or when the database cannot be opened, the read throws
     * and the catch returns "0". The local date_time shadows the field, so only the caller changes
     * the field.
     */
    public String selectDate() {
        String date_time;
        try {
            myDbHelper.createDataBase();
            SQLiteDatabase db = myDbHelper.getReadableDatabase();
            String select = "SELECT * FROM " + TABLE_NAME;
            Cursor c = db.rawQuery(select, null);
            c.moveToLast();
            date_time = c.getString(c.getColumnIndex("date_time"));

            myDbHelper.close();
            db.close();
            c.close();
        } catch (Exception e) {
            e.printStackTrace();
            date_time = "0";
        }
        return date_time;
    }

    /**
     * Fetches request records from Utils.get_requests, appends them to the static request_list,
     * and shows their count and the last record's avatar in list_layout. It shares jobj and jarr
     * with get_interaction and writes the shared page field.
     */
    public class get_requests extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown for the length of the request and hidden again in onPostExecute.
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // Always asks for page 1, with no date_time.
            requests_response = parser.getJSON(Utils.get_requests, "", "", "1", "");
            Log.i("Requests Response", ":" + requests_response);
            // Any parsing failure is swallowed silently; records appended before the failure stay
            // in request_list and are shown.
            try {
                jobj = new JSONObject(requests_response);
                if (jobj.has("success")) {
                    JSONObject objct = jobj.getJSONObject("success");
                    // This writes the shared page field; a get_interaction already made keeps its
                    // own page. optInt gives 0 when the key is absent.
                    page = objct.optInt("page");
                    jarr = objct.getJSONArray("results");
                    if (jarr.length() != 0) {
                        for (int i = 0; i < jarr.length(); i++) {
                            // obj is a field, reused for every record of the loop.
                            obj = jarr.getJSONObject(i);
                            ModelFollow modelFollow = new ModelFollow();
                            modelFollow.id = obj.optString("id");
                            modelFollow.follower_id = obj.optString("follower_id");
                            modelFollow.following_id = obj.optString("following_id");
                            modelFollow.date = obj.optString("date");
                            modelFollow.status = obj.optString("status");
                            // replaceAll treats its first argument as a regular expression, which
                            // for a carriage return and line feed pair matches the same text as
                            // the literal replace used in get_interaction.
                            modelFollow.username = (obj.optString("username")).replaceAll("\r\n", "");
                            modelFollow.name = (obj.optString("name")).replaceAll("\r\n", "");
                            modelFollow.avatar_url = obj.optString("avatar_url");
                            // Overwritten on each iteration, so after the loop it holds the avatar
                            // of the last record, the one shown in img_icon.
                            avatar_url = obj.optString("avatar_url");
                            request_list.add(modelFollow);
                        }
                    }
                }
            } catch (Exception e) {

            }
            return null;
        }

        /**
         * After the clear in onResume, a non-empty request_list means the loop ran, so avatar_url
         * has been assigned by the time it is compared below.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            progressBar.setVisibility(View.GONE);
            if (request_list.size() > 0) {
                list_layout.setVisibility(View.VISIBLE);

                // An empty avatar_url loads the bundled default icon; otherwise the URL is loaded.
                // Both callbacks hide the progress spinner, so it is hidden after either a
                // successful or a failed load.
                if (avatar_url.equals("")) {
                    Picasso.with(getApplicationContext()).
                            load(R.mipmap.ic_user_default).
                            noFade().
                            rotate(0, 0, 0).
                            into(img_icon, new com.squareup.picasso.Callback() {
                                @Override
                                public void onSuccess() {
                                    progress.setVisibility(View.GONE);
                                }

                                @Override
                                public void onError() {
                                    progress.setVisibility(View.GONE);
                                }
                            });

                } else {
                    Picasso.with(getApplicationContext()).
                            load(avatar_url).
                            noFade().
                            rotate(0, 0, 0).
                            into(img_icon, new com.squareup.picasso.Callback() {
                                @Override
                                public void onSuccess() {
                                    progress.setVisibility(View.GONE);
                                }

                                @Override
                                public void onError() {
                                    progress.setVisibility(View.GONE);
                                }
                            });
                }

                // Shows the number of records; for example, three results give "3".
                txt_unread_count.setText("" + request_list.size());

            } else {
                list_layout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sends one request to Utils.read in the background. The reply is logged, then parsed and
     * dropped, and a non-JSON reply only prints a stack trace. Nothing on screen depends on it,
     * because onCreate has already zeroed Utils.unread_count and hidden the badges.
     */
    public class clear_unread extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... arg0) {

            String response = parser.getJSONdata(Utils.read, "");
            Log.i("Read count", "" + response);
            try {
                new JSONObject(response);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

    }

    /**
     * Writes one item as a new row of the table named by TABLE_NAME, through a database opened
     * with openOrCreateDatabase under DB_NAME, inside its own transaction, and then closes it. An
     * IOException from createDataBase becomes an Error, which the catch (Exception) in
     * get_interaction does not stop. type and set_status are not written. It is called from
     * get_interaction's background thread once per item.
     */
    public void insert(ModelInteraction modelInteraction) {
        try {
            myDbHelper.createDataBase();
        } catch (IOException ioe) {
            throw new Error("Unable to create database");
        }
        database = openOrCreateDatabase(DB_NAME, MODE_PRIVATE, null);
        database.beginTransaction();
        ContentValues values = new ContentValues();
        values.put("interaction_time_ago", modelInteraction.interaction_time_ago);
        values.put("interaction_user_id", modelInteraction.interaction_user_id);
        values.put("interaction_user_name", modelInteraction.interaction_user_name);
        values.put("interaction_user_username", modelInteraction.interaction_user_username);
        values.put("interaction_type", modelInteraction.interaction_type);
        values.put("interaction_user_caption", modelInteraction.interaction_user_caption);
        values.put("interaction_user_avatar_url", modelInteraction.interaction_user_avatar_url);
        values.put("interaction_user_status", modelInteraction.interaction_user_status);
        values.put("interaction_user_is_followed", modelInteraction.interaction_user_is_followed);
        values.put("id", modelInteraction.id);
        values.put("nomineename", modelInteraction.nomineename);
        values.put("time_ago", modelInteraction.time_ago);
        values.put("caption", modelInteraction.caption);
        values.put("category", modelInteraction.category);
        values.put("background_color", modelInteraction.background_color);
        values.put("content", modelInteraction.content);
        values.put("likes", modelInteraction.likes);
        values.put("liked", modelInteraction.liked);
        values.put("commentcount", modelInteraction.commentcount);
        values.put("spreads", modelInteraction.spreads);
        values.put("total_spreads", modelInteraction.total_spreads);
        values.put("location", modelInteraction.location);
        values.put("user_username", modelInteraction.user_username);
        values.put("user_name", modelInteraction.user_name);
        values.put("user_caption", modelInteraction.user_caption);
        values.put("user_avatar_url", modelInteraction.user_avatar_url);
        values.put("user_status", modelInteraction.user_status);
        values.put("user_is_followed", modelInteraction.user_is_followed);
        values.put("view_type", modelInteraction.view_type);
        values.put("date_time", modelInteraction.last_time);
        database.insert(TABLE_NAME, null, values);
        database.setTransactionSuccessful();
        database.endTransaction();
        database.close();
    }

    /**
     * Inflates menu_main and hides its share action; the menu is kept in newmenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        newmenu = menu;
        getMenuInflater().inflate(R.menu.menu_main, newmenu);
        newmenu.findItem(R.id.action_share).setVisible(false);
        return true;
    }

    /**
     * Only the toolbar's up arrow is handled, as a back press; other items return false so default
     * handling continues.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home :
                onBackPressed();
                return true;
        }
        return false;
    }

    /**
     * finish runs after the default back handling, so the activity closes both on the back key and
     * on the up arrow.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

}
