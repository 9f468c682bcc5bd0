/*
 * When a background-data broadcast arrives, the receiver reads the date_time stored on the newest
 * row of the Activity table, and an AsyncTask asks the interactions endpoint for entries newer
 * than it. The task groups the returned entries into buckets keyed by relative-age labels (today,
 * days, weeks or months ago). It then flattens each bucket into a header object plus list objects,
 * and writes every list object as a row of the local "cloak" database. The receiver and the inner
 * task share the outer fields (con, parser, myDbHelper, page, date_time, response), so onReceive
 * must set con, myDbHelper and parser before it starts the task. Every stored row carries the
 * server's date_time, which selectDate reads back on the next broadcast, so each fetch continues
 * from the last one.
 */
package app.cloak.model;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;
import android.view.View;

import app.cloak.HomeActivity;
import app.cloak.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class OneSignalBackgroundDataReceiver extends WakefulBroadcastReceiver
{
    public static boolean isPush = false;
    /**
     * insert writes to this table and selectDate reads from it, so both use the same name; it is
     * public, static and not final, so any code can reassign it.
     */
    public static String TABLE_NAME = "Activity";
    Context con;
    SharedPreferences prefs;
    DataBaseHelper myDbHelper;
    SQLiteDatabase database;
    String DB_NAME = "cloak";
    JSONParser parser;
    String response;
    JSONObject jobj;
    JSONArray jarr;
    /**
     * Server-supplied cursor set in doInBackground and copied into each list row's last_time;
     * selectDate declares its own local of the same name and does not read this field.
     */
    String date_time = "0";
    /**
     * Page number sent with the request; doInBackground replaces it with the server's page plus
     * one, for example page 3 in the response leaves 4 here.
     */
    int page = 1;
    /**
     * Filled in order with one header object per age bucket followed by that bucket's list
     * objects.
     */
    ArrayList<ModelInteraction> data_list = new ArrayList<>();

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Bundle data = intent.getBundleExtra("data");
            con = context;
            prefs = context.getSharedPreferences("user_data", Context.MODE_PRIVATE);
            myDbHelper = new DataBaseHelper(context);
            parser = new JSONParser();
            // selectDate runs here on the receiving thread before the task starts, and its result
            // is fixed in the task's constructor, so the request always uses the timestamp read at
            // this moment.
            new get_interaction(selectDate()).execute();

            // If the intent has no "data" bundle, this line throws; the Throwable catch below logs
            // it, and the task already started above keeps running.
            Log.i("OneSignalExample", "Is Your App Active: " + data.getBoolean("isActive"));

            // Runs on the receiving thread, so the badge view is changed from the thread that
            // delivers broadcasts; if the static view has not been set, the exception is caught
            // below.
            HomeActivity.img_notify.setVisibility(View.VISIBLE);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Writes one list item as a row, opening the database by name and closing it again for every
     * call, so a batch of n items opens and commits n separate transactions.
     */
    public void insert(ModelInteraction modelInteraction) {

        try {
            myDbHelper.createDataBase();
        } catch (IOException ioe) {
            // Wraps the IOException in an Error, which the Exception catch in doInBackground does
            // not absorb, so the error propagates out of the background task.
            throw new Error("Unable to create database");
        }
        // Opens the file by the name "cloak" through the Context rather than through myDbHelper,
        // so DB_NAME must match the database that myDbHelper creates.
        database = con.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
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
        // The column is filled from last_time, the server cursor, rather than from any time value
        // of the item itself; selectDate later reads this column from the last row.
        values.put("date_time", modelInteraction.last_time);

        database.insert(TABLE_NAME, null, values);
        // setTransactionSuccessful must come before endTransaction, or the insert is rolled back
        // when the transaction ends.
        database.setTransactionSuccessful();
        database.endTransaction();
        database.close();


    }

    /**
     * Returns the date_time column of the last row returned by a plain SELECT, or "0" when
     * anything fails.
     */
    public String selectDate() {
        String date_time = "0";
        try {
            myDbHelper.createDataBase();
            SQLiteDatabase db = myDbHelper.getReadableDatabase();
            String selectQuery = "SELECT * FROM " + TABLE_NAME;
            Cursor c = db.rawQuery(selectQuery, null);
            // On an empty table moveToLast returns false and the getString call that follows
            // throws, so the method falls through to the catch and returns "0", which asks the
            // server for everything.
            c.moveToLast();
            date_time = c.getString(c.getColumnIndex("date_time"));
            myDbHelper.close();
            db.close();
            c.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return date_time;
    }

    /**
     * Inner (non-static) task, so it reads and writes the receiver's fields directly; all work
     * happens in doInBackground and both hooks only call super.
     */
    public class get_interaction extends AsyncTask<Void, Void, Void> {

        String get_time;

        public get_interaction(String time) {
            this.get_time = time;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            // Sends the stored timestamp as "date_time" and the current page counter; the trailing
            // empty string is passed through to JSONParser unchanged.
            response = parser.getJSON(Utils.interactions, "date_time", get_time, String.valueOf(page), "");
            Log.i("Interaction Response", ":" + response);
            try {
                jobj = new JSONObject(response);
                if (jobj.has("success")) {
                    JSONObject objct = jobj.getJSONObject("success");
                    page = objct.optInt("page");
                    page = page + 1;
                    jarr = objct.getJSONArray("results");
                    date_time = objct.optString("date_time");
                    // An empty results array inserts nothing, but page and date_time have already
                    // been updated from the response.
                    if (jarr.length() == 0) {

                    } else {
                        // Maps each age label to a JSONArray of item objects; arr is fetched,
                        // appended and put back under the same key, so all items with the same
                        // label share one bucket.
                        JSONObject dateobj = new JSONObject();
                        JSONArray arr = null;
                        for (int i = 0; i < jarr.length(); i++) {
                            JSONObject obj = jarr.getJSONObject(i);


                            String interaction_time_ago = obj.optString("interaction_time_ago");
                            JSONObject tobj = new JSONObject();

                            tobj.put("interaction_user_id", obj.optString("interaction_user_id"));
                            tobj.put("interaction_time_ago", interaction_time_ago);
                            // Names and usernames are lowercased and stripped of CRLF pairs before
                            // storage; captions and other text keep their case.
                            tobj.put("interaction_user_name", obj.optString("interaction_user_name").toLowerCase().replace("\r\n", ""));
                            tobj.put("interaction_user_username", obj.optString("interaction_user_username").toLowerCase().replace("\r\n", ""));
                            tobj.put("interaction_type", obj.optString("interaction_type"));
                            tobj.put("interaction_user_caption", obj.optString("interaction_user_caption"));
                            tobj.put("interaction_user_avatar_url", obj.optString("interaction_user_avatar_url"));
                            tobj.put("interaction_user_status", obj.optString("interaction_user_status"));
                            tobj.put("interaction_user_is_followed", obj.optString("interaction_user_is_followed"));
                            tobj.put("id", obj.optString("id"));
                            tobj.put("nomineename", obj.optString("nomineename").toLowerCase().replace("\r\n", ""));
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
                            tobj.put("user_username", obj.optString("user_username").toLowerCase().replace("\r\n", ""));
                            tobj.put("user_name", obj.optString("user_name").toLowerCase().replace("\r\n", ""));
                            tobj.put("user_caption", obj.optString("user_caption"));
                            tobj.put("user_avatar_url", obj.optString("user_avatar_url"));
                            tobj.put("user_status", obj.optString("user_status"));
                            tobj.put("user_is_followed", obj.optString("user_is_followed"));


                            // interaction_time_ago must be a whole number of seconds; a
                            // non-numeric value throws NumberFormatException, which the outer
                            // catch handles, and the whole batch is then dropped because the
                            // inserts only happen after this loop finishes.
                            long timestamp1 = Long.parseLong(interaction_time_ago);

                            Calendar interactionCal = Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault());
                            // Multiplies by 1000 in long arithmetic, because Calendar expects
                            // milliseconds.
                            interactionCal.setTimeInMillis(1000 * timestamp1);

                            Calendar currentCal = Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault());
                            // These are differences between calendar fields, not elapsed time: an
                            // interaction on January 30 seen on February 2 gives monthDiff 1 and
                            // dayDiff 2 - 30 = -28.
                            int yearDiff = currentCal.get(Calendar.YEAR) - interactionCal.get(Calendar.YEAR);
                            int monthDiff = yearDiff * 12 + currentCal.get(Calendar.MONTH) - interactionCal.get(Calendar.MONTH);
                            int dayDiff = currentCal.get(Calendar.DAY_OF_MONTH) - interactionCal.get(Calendar.DAY_OF_MONTH);
                            int hourDiff = currentCal.get(Calendar.HOUR) - interactionCal.get(Calendar.HOUR);
                            int minuteDiff = currentCal.get(Calendar.MINUTE) - interactionCal.get(Calendar.MINUTE);
                            int secondsDiff = currentCal.get(Calendar.SECOND) - interactionCal.get(Calendar.SECOND);

                            if (monthDiff != 0) {
                                // The weeks label applies only when the day of month has also
                                // advanced by 7 or more: March 20 against January 5 gives
                                // monthDiff 2, dayDiff 15, weekDiff 2, hence "2" plus weeks_ago.
                                if (monthDiff > 0 && dayDiff >= 7) {
                                    int weekDiff = dayDiff / 7;
                                    if (weekDiff == 0) {

                                    } else if (weekDiff == 1) {
                                        String week_text = String.valueOf(weekDiff) + " " + con.getString(R.string.week_ago);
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
                                        String week_text = String.valueOf(weekDiff) + " " + con.getString(R.string.weeks_ago);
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
                                } else if (monthDiff == 1) {

                                    String month_text = String.valueOf(monthDiff) + " " + con.getString(R.string.month_ago);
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
                                    String month_text = String.valueOf(monthDiff) + " " + con.getString(R.string.months_ago);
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


                            } else {
                                // Same month and year: dayDiff 1 uses the singular day_ago string,
                                // any other non-zero value uses days_ago.
                                if (dayDiff != 0) {
                                    if (dayDiff == 1) {
                                        String day_text = String.valueOf(dayDiff) + " " + con.getString(R.string.day_ago);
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
                                        String day_text = String.valueOf(dayDiff) + " " + con.getString(R.string.days_ago);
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
                                } else {
                                    if (dayDiff == 0) {
                                        // The label comes from the string resource, so the bucket
                                        // keys depend on the device's language.
                                        String today_text = con.getString(R.string.today);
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
                            }


                        }
                        Log.i("Date obj", "" + dateobj);
                        System.out.println("dateobj" + dateobj);
                        // Each bucket key becomes a header object, and that bucket's items follow
                        // it in data_list; only the items, never the headers, are written to the
                        // database.
                        Iterator<String> iter = dateobj.keys();
                        while (iter.hasNext()) {
                            String key = iter.next();
                            ModelInteraction modelInteraction = new ModelInteraction();
                            modelInteraction.header_date = key;

                            modelInteraction.view_type = "header";
                            data_list.add(modelInteraction);
                            JSONArray data_arr = dateobj.optJSONArray(key);
                            for (int n = 0; n < data_arr.length(); n++) {
                                ModelInteraction modelInteraction1 = new ModelInteraction();
                                JSONObject iobj = data_arr.optJSONObject(n);
                                modelInteraction1.interaction_user_id = iobj.optString("interaction_user_id");
                                modelInteraction1.interaction_time_ago = iobj.optString("interaction_time_ago");
                                modelInteraction1.interaction_user_name = iobj.optString("interaction_user_name");
                                modelInteraction1.interaction_user_username = iobj.optString("interaction_user_username");
                                modelInteraction1.interaction_type = iobj.optString("interaction_type");
                                modelInteraction1.interaction_user_caption = iobj.optString("interaction_user_caption");
                                modelInteraction1.interaction_user_avatar_url = iobj.optString("interaction_user_avatar_url");
                                modelInteraction1.interaction_user_status = iobj.optString("interaction_user_status");
                                modelInteraction1.interaction_user_is_followed = iobj.optString("interaction_user_is_followed");
                                modelInteraction1.id = iobj.optString("id");
                                modelInteraction1.nomineename = iobj.optString("nomineename");
                                modelInteraction1.type = iobj.optString("type");
                                modelInteraction1.time_ago = iobj.optString("time_ago");
                                modelInteraction1.caption = iobj.optString("caption");
                                modelInteraction1.category = iobj.optString("category");
                                modelInteraction1.background_color = iobj.optString("background_color");
                                modelInteraction1.content = iobj.optString("content");
                                modelInteraction1.likes = iobj.optString("likes");
                                modelInteraction1.liked = iobj.optString("liked");
                                modelInteraction1.commentcount = iobj.optString("commentcount");
                                modelInteraction1.spreads = iobj.optString("spreads");
                                modelInteraction1.total_spreads = iobj.optString("total_spreads");
                                modelInteraction1.location = iobj.optString("location");
                                modelInteraction1.user_username = iobj.optString("user_username");
                                modelInteraction1.user_name = iobj.optString("user_name");
                                modelInteraction1.user_caption = iobj.optString("user_caption");
                                modelInteraction1.user_avatar_url = iobj.optString("user_avatar_url");
                                modelInteraction1.user_status = iobj.optString("user_status");
                                modelInteraction1.user_is_followed = iobj.optString("user_is_followed");
                                modelInteraction1.view_type = "list";
                                // Stores the response's date_time on every item of the batch, so
                                // the next selectDate call returns this value whichever row comes
                                // last.
                                modelInteraction1.last_time = date_time;
                                // Each call opens and commits its own transaction, so a failure
                                // part way through leaves the earlier rows of the batch stored.
                                insert(modelInteraction1);
                            }
                        }

                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }


        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

        }
    }
}
