/*
 * Binds a feed of interactions (likes, follows and "uncloaked" events) to a RecyclerView, with
 * header rows and list rows. Each list row shows the other user's name as clickable styled text, a
 * relative time, an avatar loaded by Picasso, and a follow-state icon. The icon comes from the
 * static username lists HomeActivity.list_follow and list_pending. Tapping the icon starts a
 * follow task, which calls the server, updates those shared lists and rebinds every row. Each
 * row's icon is then recomputed from the lists.
 */
package app.cloak.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.cloak.HomeActivity;
import app.cloak.OneSignalClass;
import app.cloak.R;
import app.cloak.UserDetails;
import app.cloak.model.JSONParser;
import app.cloak.model.ModelInteraction;
import app.cloak.model.Utils;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.Interval;
import org.joda.time.Period;
import org.json.JSONObject;

public class InteractionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    Context ctx;
    ArrayList<ModelInteraction> data;
    ProgressBar progressBar;
    /**
     * Holder of the most recently bound list row; onBindViewHolder overwrites it on every bind,
     * and follow.onPostExecute reads it when a response arrives.
     */
    ListHolder listHolder;
    JSONObject jobj;
    JSONParser parser;
    /**
     * Written by follow.doInBackground on a worker thread and read by the same task's
     * onPostExecute on the UI thread; every follow task shares this one field.
     */
    String response_follow;
    private Tracker mTracker;
    /**
     * Holds "u_id", the signed-in user's id, which binding compares against each interaction's
     * user id to spot the user's own rows.
     */
    SharedPreferences prefs;


    //Constructor
    public InteractionAdapter(Context ctx, ArrayList<ModelInteraction> data, ProgressBar progressBar) {
        this.ctx = ctx;
        this.data = data;
        this.progressBar = progressBar;


        // One parser for the adapter, used by every follow task it starts.
        parser = new JSONParser();

        prefs = this.ctx.getSharedPreferences("user_data",Context.MODE_PRIVATE);

        // The application object must be an OneSignalClass, or this cast throws
        // ClassCastException; its tracker receives the follow and unfollow analytics events.
        OneSignalClass application = (OneSignalClass) ctx.getApplicationContext();
        mTracker = application.getDefaultTracker();

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {


        RecyclerView.ViewHolder holder = null;

        // viewType comes from getItemViewType: 0 for "header" items, 1 for the rest.
        if (viewType==0) //Header
        {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.header, parent, false);


            holder = new HeaderHolder(view);


            return holder;
        }
        else //List
        {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list, parent, false);


            holder = new ListHolder(view);


            return holder;
        }

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        // Header rows get no binding here; only list rows are filled in.
        if(holder instanceof ListHolder) {
            listHolder = (ListHolder) holder;
            // the row bound here, so image callbacks update this row and not the last bound one
            final ListHolder rowHolder = listHolder;

            // Both parts stay empty for an interaction_type other than "like", "follow" or
            // "uncloaked", so such a row shows no text.
            String txt1="",txt2="";

            if(data.get(position).interaction_type.equals("like"))
            {
                listHolder.img_post.setVisibility(View.VISIBLE);
                // Capitalizes the first letter, e.g. "alice" becomes "Alice"; an empty username
                // makes substring(0,1) throw StringIndexOutOfBoundsException.
                txt1 = data.get(position).interaction_user_username.substring(0,1).toUpperCase() + data.get(position).interaction_user_username.substring(1);
                txt2 = " "+ctx.getResources().getString(R.string.loved);
            }
            else if(data.get(position).interaction_type.equals("follow"))
            {
                listHolder.img_post.setVisibility(View.VISIBLE);
                txt1 = data.get(position).interaction_user_username.substring(0,1).toUpperCase() + data.get(position).interaction_user_username.substring(1);
                txt2 = " "+ctx.getResources().getString(R.string.followed);
            }

            else if(data.get(position).interaction_type.equals("uncloaked"))
            {

                Log.i("id","mmmm"+prefs.getString("u_id",null)+"ggggg"+data.get(position).interaction_user_id);

                // Needs "u_id" in prefs; if it is missing, getString returns null and equals
                // throws NullPointerException. On the user's own event the name part is dropped,
                // so the row reads as a message to the user.
                if(prefs.getString("u_id",null).equals(data.get(position).interaction_user_id)) {
                    txt1 = "";
                    txt2 = ctx.getResources().getString(R.string.nowcloak);
                    listHolder.img_post.setVisibility(View.INVISIBLE);
                }
                else {
                    txt1 = data.get(position).interaction_user_username.substring(0,1).toUpperCase() + data.get(position).interaction_user_username.substring(1);
                    txt2 = " " + ctx.getResources().getString(R.string.cloak)+ctx.getString(R.string.in) + data.get(position).location;
                    listHolder.img_post.setVisibility(View.VISIBLE);
                }
            }

            SpannableStringBuilder spanTxt = new SpannableStringBuilder(txt1);

            // spanTxt holds only txt1 here, so the range is [0, txt1.length()). With "Alice" it is
            // [0,5), and the clickable, colored and bold spans all cover just the name.
            spanTxt.setSpan(new NonUnderlinedClickableSpan() {
                @Override
                public void onClick(View widget) {

                    Intent i = new Intent(ctx, UserDetails.class);
                    i.putExtra("username",data.get(position).interaction_user_username);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ctx.startActivity(i);

                }
            }, spanTxt.length() - txt1.length(), spanTxt.length(), 0);

            spanTxt.setSpan(new ForegroundColorSpan(Color.parseColor("#4d4d4d")),
                    spanTxt.length() - txt1.length(),
                    spanTxt.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanTxt.setSpan(new StyleSpan(android.graphics.Typeface.BOLD),
                    spanTxt.length() - txt1.length(),
                    spanTxt.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);




            // After appending, length minus txt2.length() gives the start of txt2. For "Alice" + "
            // loved" (6 chars) the range is [5,11), so the action text is clickable too but not
            // bold.
            spanTxt.append(txt2);
            spanTxt.setSpan(new NonUnderlinedClickableSpan() {
                @Override
                public void onClick(View widget) {

                    Intent i = new Intent(ctx, UserDetails.class);
                    i.putExtra("username",data.get(position).interaction_user_username);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ctx.startActivity(i);

                }
            }, spanTxt.length() - txt2.length(), spanTxt.length(), 0);
            spanTxt.setSpan(new ForegroundColorSpan(Color.parseColor("#4d4d4d")),
                    spanTxt.length() - txt2.length(),
                    spanTxt.length(),
                    0);

            // ClickableSpan.onClick only fires when the TextView uses LinkMovementMethod; without
            // it, taps on the name do nothing.
            listHolder.txt_name.setMovementMethod(LinkMovementMethod.getInstance());
            listHolder.txt_name.setText(spanTxt, TextView.BufferType.SPANNABLE);

            // interaction_time_ago is parsed as epoch seconds, and conversion multiplies it by
            // 1000. Non-numeric text throws NumberFormatException.
            listHolder.txt_desc.setText(conversion(Long.parseLong(data.get(position).interaction_time_ago)));

            Log.i("List follow"," "+HomeActivity.list_follow);
            Log.i("List Pending"," "+HomeActivity.list_pending);

            // This block sets the icon's final visibility, overriding the choices made above. The
            // user's own row hides the icon. A username in list_follow gets ic_correct, one in
            // list_pending gets ic_req, and any other gets ic_follow. set_status records that
            // choice for the click handler.
            if(HomeActivity.list_follow.size()<=0 && HomeActivity.list_pending.size()<=0)
            {

                if(prefs.getString("u_id",null).equals(data.get(position).interaction_user_id))
                {
                    listHolder.img_post.setVisibility(View.INVISIBLE);
                }
                else {
                    listHolder.img_post.setVisibility(View.VISIBLE);
                    listHolder.img_post.setImageResource(R.mipmap.ic_follow);
                    // set_status codes used by the click handler: "0" may follow, "1" already
                    // followed, "2" request pending.
                    data.get(position).set_status = "0";
                }
            }
            else if(HomeActivity.list_follow.contains(data.get(position).interaction_user_username))
            {
                listHolder.img_post.setVisibility(View.VISIBLE);
                listHolder.img_post.setImageResource(R.mipmap.ic_correct);
                data.get(position).set_status = "1";
            }
            else if(HomeActivity.list_pending.contains(data.get(position).interaction_user_username))
            {
                listHolder.img_post.setVisibility(View.VISIBLE);
                listHolder.img_post.setImageResource(R.mipmap.ic_req);
                data.get(position).set_status = "2";
            }
            else
            {

                if(prefs.getString("u_id",null).equals(data.get(position).interaction_user_id))
                {
                    listHolder.img_post.setVisibility(View.INVISIBLE);
                }
                else {
                    listHolder.img_post.setVisibility(View.VISIBLE);
                    listHolder.img_post.setImageResource(R.mipmap.ic_follow);
                    data.get(position).set_status = "0";
                }
            }
            // Reads set_status when tapped, not when bound. For user "alice", "0" requests
            // Utils.base_url + "user/alice/follow", "1" requests ".../unfollow", and "2" does
            // nothing while the request is pending.
            listHolder.img_post.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if(data.get(position).set_status.equals("0"))
                    {
                        String follow_url = Utils.base_url + "user/" + data.get(position).interaction_user_username+"/follow";
                        new follow(follow_url,data.get(position).interaction_user_username).execute();
                    }
                    else if(data.get(position).set_status.equals("1"))
                    {
                        String follow_url = Utils.base_url + "user/" + data.get(position).interaction_user_username+"/unfollow";
                        new follow(follow_url,data.get(position).interaction_user_username).execute();
                    }
                    else if(data.get(position).set_status.equals("2"))
                    {

                    }
                }
            });





            // An empty avatar URL loads the bundled default image. Either way, the callback hides
            // rowHolder's spinner on both success and error, so a failed load does not leave it
            // spinning.
            if(data.get(position).interaction_user_avatar_url.equals("")) {
                Picasso.with(ctx).load(R.mipmap.ic_user_default).noFade().rotate(0, 0, 0).
                        into(listHolder.img_icon, new Callback() {
                            @Override
                            public void onSuccess() {
                                rowHolder.progressBar.setVisibility(View.GONE);
                            }

                            @Override
                            public void onError() {
                                rowHolder.progressBar.setVisibility(View.GONE);
                            }
                        });
            }
            else {
                Picasso.with(ctx).load(data.get(position).interaction_user_avatar_url).noFade().rotate(0, 0, 0).
                        into(listHolder.img_icon, new Callback() {
                            @Override
                            public void onSuccess() {
                                rowHolder.progressBar.setVisibility(View.GONE);
                            }

                            @Override
                            public void onError() {
                                rowHolder.progressBar.setVisibility(View.GONE);
                            }
                        });
            }

            // Tapping the row or the avatar opens UserDetails for the same username.
            // FLAG_ACTIVITY_NEW_TASK is required when ctx is not an Activity.
            listHolder.list_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(ctx, UserDetails.class);
                    i.putExtra("username",data.get(position).interaction_user_username);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ctx.startActivity(i);
                }
            });

            listHolder.img_icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(ctx, UserDetails.class);
                    i.putExtra("username",data.get(position).interaction_user_username);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ctx.startActivity(i);
                }
            });



        }
    }

    @Override
    public int getItemCount() {

        return data.size();

    }

    @Override
    public int getItemViewType(int position) {

        // Header items are marked by view_type "header"; header items also count in getItemCount.
        return data.get(position).view_type.equals("header") ? 0 : 1;


    }


    /**
     * Caches the row's views once per inflation so that binding does not repeat the findViewById
     * lookups.
     */
    public class ListHolder extends RecyclerView.ViewHolder {
        ImageView img_icon,img_post;
        TextView txt_name,txt_desc;
        LinearLayout list_layout;
        ProgressBar progressBar,progress1;


        public ListHolder(View itemView) {
            super(itemView);

            img_icon = (ImageView)itemView.findViewById(R.id.img_icon);
            img_post = (ImageView)itemView.findViewById(R.id.img_post);
            txt_name = (TextView)itemView.findViewById(R.id.txt_name);
            txt_desc = (TextView)itemView.findViewById(R.id.txt_desc);
            list_layout = (LinearLayout)itemView.findViewById(R.id.list_layout);
            progressBar = (ProgressBar)itemView.findViewById(R.id.progressBar);
            progress1 = (ProgressBar)itemView.findViewById(R.id.progress1);



        }
    }


    public class HeaderHolder extends RecyclerView.ViewHolder {
        TextView txt_header;

        public HeaderHolder(View itemView) {
            super(itemView);


        }
    }

    //for calculating updated time
    private String conversion(long t) {

        String new_value="";



        Calendar startCalendar = Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault());
        // The server value is in seconds, while Calendar and Joda use milliseconds.
        startCalendar.setTimeInMillis(t * 1000);
        Date startDate = startCalendar.getTime();
        java.sql.Date mStartDate = new java.sql.Date(startDate.getTime());
        Log.i("Server time:  ", mStartDate + "");

        Date endDate = Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault()).getTime();
        java.sql.Date mEndDate = new java.sql.Date(endDate.getTime());
        Log.i("My  time:  ", mEndDate + "");


        // Joda's Interval throws IllegalArgumentException when the end is before the start. A
        // server time later than the device clock therefore lands in the catch and shows "now".
        try {
            //Joda period between the two times
            Period period = new Interval(mStartDate.getTime(), mEndDate.getTime()).toPeriod();
            Log.i("Date difference","Years: "+period.getYears()+
                    "Months: "+period.getMonths()+
                    "Weeks: "+period.getWeeks()+
                    "Days: "+period.getDays()+
                    "Hours: "+period.getHours()+
                    "Mins: "+period.getMinutes()+
                    "Seconds: "+period.getSeconds());


            // Each field is a remainder after the larger units, not a total. For example, 9 days
            // ago gives w=1, d=2.
            int y = period.getYears();
            int m = period.getMonths();
            int w = period.getWeeks();
            int d = period.getDays();
            int h = period.getHours();
            int min = period.getMinutes();
            int s = period.getSeconds();

            // Checks run from years down to seconds and stop at the first nonzero unit. So 1 week
            // 2 days gives "1" + week_ago, and 3 hours 20 minutes gives "3" + hours_ago. The
            // strings are appended right after the number, so any space must be inside the
            // resource.
            if (y > 0) {
                // The year strings are literals, not resources.
                if(y==1)
                    new_value = String.valueOf(y)+ " year ago";
                else
                    new_value = String.valueOf(y)+ " years ago";
            } else if (m > 0) {

                if(m==1)
                    new_value = String.valueOf(m) + ctx.getString(R.string.month_ago);
                else
                    new_value = String.valueOf(m) + ctx.getString(R.string.months_ago);
            } else if (w > 0) {

                if(w==1)
                    new_value = String.valueOf(w) + ctx.getString(R.string.week_ago);
                else
                    new_value = String.valueOf(w) + ctx.getString(R.string.weeks_ago);
            } else if (d > 0) {

                if(d==1)
                    new_value = String.valueOf(d) + ctx.getString(R.string.day_ago);
                else
                    new_value = String.valueOf(d) + ctx.getString(R.string.days_ago);
            } else if (h > 0) {
                if(h==1)
                    new_value = String.valueOf(h) + ctx.getString(R.string.hour_ago);
                else
                    new_value = String.valueOf(h) + ctx.getString(R.string.hours_ago);
            } else if (min > 0) {

                if(min==1)
                    new_value = String.valueOf(min) + ctx.getString(R.string.min_ago);
                else
                    new_value = String.valueOf(min) + ctx.getString(R.string.mins_ago);
            } else if (s>0) {

                if(s==1)
                    new_value = String.valueOf(s) + ctx.getString(R.string.sec_ago);
                else
                    new_value = String.valueOf(s) + ctx.getString(R.string.secs_ago);
            }
            else
            {
                // Reached when every unit is zero, i.e. less than one second has passed.
                new_value = ctx.getString(R.string.now);
            }

        } catch (Exception ex) {
            new_value = ctx.getString(R.string.now);
        }

        return new_value;
    }


    /**
     * Sends one follow or unfollow request for uname. It runs the network call on a background
     * thread and applies the result on the UI thread.
     */
    public class follow extends AsyncTask<Void, Void, Void> {

        String  url,uname;
        public follow(String follow_url,String username) {
            url = follow_url;
            uname = username;
        }

        @Override
        protected Void doInBackground(Void... params) {

            // The request goes to the URL built by the click handler, with an empty second
            // argument. A null or non-JSON reply makes onPostExecute throw inside its try, so the
            // UI stays unchanged.
            response_follow = parser.getJSONdata(url,"");
            Log.i("Follow Response", ":" + response_follow);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);


            try {

                // Only the "success" value is read, compared ignoring case. Any other value, or a
                // reply without that key, leaves the lists and rows unchanged.
                jobj = new JSONObject(response_follow);
                if (jobj.has("success")) {
                    String success = jobj.optString("success");

                    // The shared lists decide icons on the next bind. notifyDataSetChanged rebinds
                    // every row, so each one showing this username picks up the new state.
                    if (success.equalsIgnoreCase("Pending!")) {
                        listHolder.img_post.setImageResource(R.mipmap.ic_req);
                        HomeActivity.list_pending.add(uname);
                        notifyDataSetChanged();

                    } else if (success.equalsIgnoreCase("Followed!")) {

                        // Sends an analytics event whose action and label are both the localized
                        // followed_user text.
                        mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Event")
                                .setAction(ctx.getResources().getString(R.string.followed_user))
                                .setLabel(ctx.getResources().getString(R.string.followed_user))
                                .build());



                        listHolder.img_post.setImageResource(R.mipmap.ic_correct);
                        HomeActivity.list_follow.add(uname);
                        notifyDataSetChanged();
                    } else if (success.equalsIgnoreCase("Unfollowed!")) {
                        mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Event")
                                .setAction(ctx.getResources().getString(R.string.unfollowed_user))
                                .setLabel(ctx.getResources().getString(R.string.unfollowed_user))
                                .build());

                        listHolder.img_post.setImageResource(R.mipmap.ic_follow);
                        // Removes list_follow entries that match uname ignoring case, then
                        // rebinds. The row then falls into the ic_follow branch with set_status
                        // "0".
                        for (int i = 0; i < HomeActivity.list_follow.size(); i++) {
                            if (HomeActivity.list_follow.get(i).equalsIgnoreCase(uname)) {
                                HomeActivity.list_follow.remove(i);
                                notifyDataSetChanged();
                            }
                        }
                    }

                }


            } catch (Exception ex) {

            }
        }
    }

}
