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
    String date_time = "0";
    int page = 1;
    ArrayList<ModelInteraction> data_list = new ArrayList<>();

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Bundle data = intent.getBundleExtra("data");
            con = context;
            prefs = context.getSharedPreferences("user_data", 0);
            myDbHelper = new DataBaseHelper(context);
            parser = new JSONParser();
            new get_interaction(selectDate()).execute();

            Log.i("OneSignalExample", "Is Your App Active: " + data.getBoolean("isActive"));

            HomeActivity.img_notify.setVisibility(View.VISIBLE);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public void insert(ModelInteraction modelInteraction) {

        try {
            myDbHelper.createDataBase();
        } catch (IOException ioe) {
            throw new Error("Unable to create database");
        }
        database = con.openOrCreateDatabase("" + DB_NAME, Context.MODE_PRIVATE, null);
        database.beginTransaction();
        ContentValues macValue = new ContentValues();


        macValue.put("interaction_time_ago", modelInteraction.interaction_time_ago);
        macValue.put("interaction_user_id", modelInteraction.interaction_user_id);
        macValue.put("interaction_user_name", modelInteraction.interaction_user_name);
        macValue.put("interaction_user_username", modelInteraction.interaction_user_username);
        macValue.put("interaction_type", modelInteraction.interaction_type);
        macValue.put("interaction_user_caption", modelInteraction.interaction_user_caption);
        macValue.put("interaction_user_avatar_url", modelInteraction.interaction_user_avatar_url);
        macValue.put("interaction_user_status", modelInteraction.interaction_user_status);
        macValue.put("interaction_user_is_followed", modelInteraction.interaction_user_is_followed);
        macValue.put("id", modelInteraction.id);
        macValue.put("nomineename", modelInteraction.nomineename);

        macValue.put("time_ago", modelInteraction.time_ago);
        macValue.put("caption", modelInteraction.caption);
        macValue.put("category", modelInteraction.category);
        macValue.put("background_color", modelInteraction.background_color);
        macValue.put("content", modelInteraction.content);
        macValue.put("likes", modelInteraction.likes);
        macValue.put("liked", modelInteraction.liked);
        macValue.put("commentcount", modelInteraction.commentcount);
        macValue.put("spreads", modelInteraction.spreads);
        macValue.put("total_spreads", modelInteraction.total_spreads);
        macValue.put("location", modelInteraction.location);
        macValue.put("user_username", modelInteraction.user_username);
        macValue.put("user_name", modelInteraction.user_name);
        macValue.put("user_caption", modelInteraction.user_caption);
        macValue.put("user_avatar_url", modelInteraction.user_avatar_url);
        macValue.put("user_status", modelInteraction.user_status);
        macValue.put("user_is_followed", modelInteraction.user_is_followed);
        macValue.put("view_type", modelInteraction.view_type);
        macValue.put("date_time", modelInteraction.last_time);

        database.insert(TABLE_NAME, null, macValue);
        database.setTransactionSuccessful();
        database.endTransaction();
        database.close();


    }

    public String selectDate() {
        String date_time = "0";
        try {
            myDbHelper.createDataBase();
            SQLiteDatabase db = myDbHelper.getReadableDatabase();
            String selectQuery = "SELECT * FROM " + TABLE_NAME;
            Cursor c = db.rawQuery(selectQuery, null);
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
                    if (jarr.length() == 0) {

                    } else {
                        JSONObject dateobj = new JSONObject();
                        JSONArray arr = null;
                        for (int i = 0; i < jarr.length(); i++) {
                            JSONObject obj = jarr.getJSONObject(i);


                            String interaction_time_ago = obj.optString("interaction_time_ago");
                            JSONObject tobj = new JSONObject();

                            tobj.put("interaction_user_id", obj.optString("interaction_user_id"));
                            tobj.put("interaction_time_ago", interaction_time_ago);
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


                            long timestamp1 = System.currentTimeMillis() / 1000;
                            timestamp1 = Long.parseLong(interaction_time_ago);

                            Calendar c2 = Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault());
                            c2.setTimeInMillis(1000 * timestamp1);

                            Calendar currentCal = Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault());
                            int yearDiff = currentCal.get(Calendar.YEAR) - c2.get(Calendar.YEAR);
                            int monthDiff = yearDiff * 12 + currentCal.get(Calendar.MONTH) - c2.get(Calendar.MONTH);
                            int dayDiff = currentCal.get(Calendar.DAY_OF_MONTH) - c2.get(Calendar.DAY_OF_MONTH);
                            int hourDiff = currentCal.get(Calendar.HOUR) - c2.get(Calendar.HOUR);
                            int minuteDiff = currentCal.get(Calendar.MINUTE) - c2.get(Calendar.MINUTE);
                            int secondsDiff = currentCal.get(Calendar.SECOND) - c2.get(Calendar.SECOND);

                            if (monthDiff != 0) {
                                if (monthDiff > 0 && !(dayDiff < 7)) {
                                        int weekDiff = dayDiff / 7;
                                        if (weekDiff == 0) {

                                        } else if (weekDiff == 1) {
                                            String x = String.valueOf(weekDiff) + " " + con.getString(R.string.week_ago);
                                            if (dateobj.has(x)) {
                                                arr = dateobj.getJSONArray(x);
                                                arr.put(tobj);
                                                dateobj.put(x, arr);

                                            } else {
                                                arr = new JSONArray();
                                                arr.put(tobj);
                                                dateobj.put(x, arr);
                                            }

                                        } else {
                                            String y = String.valueOf(weekDiff) + " " + con.getString(R.string.weeks_ago);
                                            if (dateobj.has(y)) {
                                                arr = dateobj.getJSONArray(y);
                                                arr.put(tobj);
                                                dateobj.put(y, arr);

                                            } else {
                                                arr = new JSONArray();
                                                arr.put(tobj);
                                                dateobj.put(y, arr);
                                            }

                                        }
                                } else if (monthDiff == 1) {

                                    String z = String.valueOf(monthDiff) + " " + con.getString(R.string.month_ago);
                                    if (dateobj.has(z)) {
                                        arr = dateobj.getJSONArray(z);
                                        arr.put(tobj);
                                        dateobj.put(z, arr);

                                    } else {
                                        arr = new JSONArray();
                                        arr.put(tobj);
                                        dateobj.put(z, arr);
                                    }

                                } else {
                                    String u = String.valueOf(monthDiff) + " " + con.getString(R.string.months_ago);
                                    if (dateobj.has(u)) {
                                        arr = dateobj.getJSONArray(u);
                                        arr.put(tobj);
                                        dateobj.put(u, arr);

                                    } else {
                                        arr = new JSONArray();
                                        arr.put(tobj);
                                        dateobj.put(u, arr);
                                    }

                                }


                            } else {
                                if (dayDiff != 0) {
                                    if (dayDiff == 1) {
                                        String u1 = String.valueOf(dayDiff) + " " + con.getString(R.string.day_ago);
                                        if (dateobj.has(u1)) {
                                            arr = dateobj.getJSONArray(u1);
                                            arr.put(tobj);
                                            dateobj.put(u1, arr);

                                        } else {
                                            arr = new JSONArray();
                                            arr.put(tobj);
                                            dateobj.put(u1, arr);
                                        }

                                    } else {
                                        String v = String.valueOf(dayDiff) + " " + con.getString(R.string.days_ago);
                                        if (dateobj.has(v)) {
                                            arr = dateobj.getJSONArray(v);
                                            arr.put(tobj);
                                            dateobj.put(v, arr);

                                        } else {
                                            arr = new JSONArray();
                                            arr.put(tobj);
                                            dateobj.put(v, arr);
                                        }

                                    }
                                } else {
                                    if (dayDiff == 0) {
                                        String w = con.getString(R.string.today);
                                        if (dateobj.has(w)) {
                                            arr = dateobj.getJSONArray(w);
                                            arr.put(tobj);
                                            dateobj.put(w, arr);

                                        } else {
                                            arr = new JSONArray();
                                            arr.put(tobj);
                                            dateobj.put(w, arr);
                                        }

                                    }

                                }
                            }


                        }
                        Log.i("Date obj", "" + dateobj);
                        System.out.println("dateobj" + dateobj);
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
                                modelInteraction1.last_time = date_time;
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
