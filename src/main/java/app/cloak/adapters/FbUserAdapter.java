package app.cloak.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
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
import app.cloak.model.FeedbackModel;
import app.cloak.model.JSONParser;
import app.cloak.model.Utils;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONObject;

/* This Adapter is to display a list of users with follow buttons */
public class FbUserAdapter extends RecyclerView.Adapter <FbUserAdapter.FollowHolder>{

    /**
     * Every field here is shared by all rows. holder and response_follow are overwritten by each
     * created holder or each request.
     */
    Context ctx;
    ProgressBar progres;
    JSONParser parser;
    SharedPreferences prefs;
    FollowHolder holder;
    String response_follow;
    JSONObject jobj;
    ArrayList<FeedbackModel> data;
    private Tracker mTracker;

    /* Constructor of FbUserAdapter */
    public FbUserAdapter(Context ctx, ArrayList<FeedbackModel> data, ProgressBar progres) {

        // The context must belong to this app: its application object is cast to OneSignalClass
        // below, and any other type throws ClassCastException.
        this.ctx=ctx;
        this.progres=progres;
        this.data=data;
        parser=new JSONParser();
        // Reads the "user_data" preferences file, where "uname" is compared against each row to
        // hide the follow button on the user's own entry.
        prefs=this.ctx.getSharedPreferences("user_data", Context.MODE_PRIVATE);
        OneSignalClass application = (OneSignalClass) this.ctx.getApplicationContext();
        mTracker = application.getDefaultTracker();
    }

    /**
     * Every row uses the same R.layout.item, so viewType is ignored.
     */
    @Override
    public FollowHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        /* Inflate the Layout */
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item, parent, false);
        // Keeps the newest holder in the adapter field. The follow task later updates its icon
        // from this field.
        holder = new FollowHolder(v);
        return holder;
    }

    /**
     * Decides the avatar, name line, follower badge and follow button for one row. Each row's
     * set_status is recomputed here from the global follow lists.
     */
    @Override
    public void onBindViewHolder(final FollowHolder holder, final int position) {

        // An empty avatar_url means the user has no profile picture, so the bundled default is
        // loaded. A null avatar_url throws here.
        if(data.get(position).avatar_url.equals(""))
        {
            /* Load Default image if no profile image is set */
            Picasso.with(ctx)
                    .load(R.mipmap.ic_user_default)
                    .noFade()
                    .rotate(0, 0, 0)
                    .into(holder.img_icon, new Callback() {
                        @Override
                        public void onSuccess() {

                            // The spinner is hidden on both success and error, so a failed load
                            // never leaves it spinning.
                            holder.progressBar.setVisibility(View.GONE);
                        }

                        @Override
                        public void onError() {

                            holder.progressBar.setVisibility(View.GONE);

                        }
                    });
        }
        else {
            /* If profile image is set for user then it loads here using picasso caching library */
            Picasso.with(ctx)
                    .load(data.get(position).avatar_url)
                    .noFade()
                    .rotate(0, 0, 0)
                    .into(holder.img_icon, new Callback() {
                        @Override
                        public void onSuccess() {

                            holder.progressBar.setVisibility(View.GONE);
                        }

                        @Override
                        public void onError() {

                            holder.progressBar.setVisibility(View.GONE);

                        }
                    });
        }

        /* Set the text to user's full name */
        holder.txt_name.setText(data.get(position).name);

        /* Set user's username and caption */
        if(data.get(position).caption.equals(""))
        {
            // With no caption the line is just the handle, for example "@anna". With a caption it
            // becomes "@anna . hello".
            holder.txt_desc.setText("@"+data.get(position).username);
        }
        else {
            holder.txt_desc.setText("@"+data.get(position).username + " . " + data.get(position).caption);
        }

        /* Set the badge for user's based on the user's follower's count */
        holder.txt_unread_count.setVisibility(View.GONE);
        if (!data.get(position).followers_count.equals("null")) {
            // Tiers run from the highest threshold down, so the first match wins. For example,
            // 250000 gets the trendsetter badge and 9999 gets none.
            if(Integer.parseInt(data.get(position).followers_count) >= 1000000){
                holder.txt_unread_count.setVisibility(View.VISIBLE);
                holder.txt_unread_count.setBackgroundResource(R.mipmap.platinum_badge);
            }else if(Integer.parseInt(data.get(position).followers_count) >= 500000){
                holder.txt_unread_count.setVisibility(View.VISIBLE);
                holder.txt_unread_count.setBackgroundResource(R.mipmap.superstart_badge);
            }else if(Integer.parseInt(data.get(position).followers_count) >= 100000){
                holder.txt_unread_count.setVisibility(View.VISIBLE);
                holder.txt_unread_count.setBackgroundResource(R.mipmap.trendsetter_badge);
            }else if(Integer.parseInt(data.get(position).followers_count) >= 10000){
                holder.txt_unread_count.setVisibility(View.VISIBLE);
                holder.txt_unread_count.setBackgroundResource(R.mipmap.initiator_badge);
            }

        }


        /* Set the Follow,UnFollow and Pending icons
        *  set_status 0 for Follow
        *  set_status 1 for Already Followed
        *  set_status 2 for Pending
        * */

        /* Check if current user not followed and not request for any user then set the follow image */
        if(HomeActivity.list_follow.size()<=0 && HomeActivity.list_pending.size()<=0)
        {
            // If "uname" is missing from prefs, the lookup returns null and equals(null) is false,
            // so the button stays visible. The comparison is case-sensitive here.
            if(data.get(position).username.equals(prefs.getString("uname",null)))
            {
                holder.ll_follow.setVisibility(View.GONE);
            }
            else
            {
                holder.ll_follow.setVisibility(View.VISIBLE);
                holder.img_follow.setImageResource(R.mipmap.ic_follow);
                // set_status is what the follow button's click handler reads: "0" follow, "1"
                // followed, "2" pending.
                data.get(position).set_status="0";
            }
        }
        else
        {
            /* Check if current user is already followed any user then set the following image */
            if(HomeActivity.list_follow.contains(data.get(position).username))
            {
                holder.ll_follow.setVisibility(View.VISIBLE);

                holder.img_follow.setImageResource(R.mipmap.ic_correct);
                data.get(position).set_status="1";
            }

            /* Check if current user is already requested for follow a user then set the pending request icon */
            else if(HomeActivity.list_pending.contains(data.get(position).username))
            {
                holder.ll_follow.setVisibility(View.VISIBLE);

                holder.img_follow.setImageResource(R.mipmap.ic_req);
                data.get(position).set_status="2";
            }
            else
            {
                if(data.get(position).username.equals(prefs.getString("uname",null)))
                {
                    holder.ll_follow.setVisibility(View.GONE);
                }
                else {
                    holder.ll_follow.setVisibility(View.VISIBLE);
                    holder.img_follow.setImageResource(R.mipmap.ic_follow);
                    data.get(position).set_status = "0";
                }
            }
        }

        /* Go to user profile if any user is tapped. */
        holder.list_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // FLAG_ACTIVITY_NEW_TASK is required whenever ctx is not an Activity context.
                Intent it=new Intent(ctx, UserDetails.class);
                it.putExtra("username",data.get(position).username);
                it.putExtra("follow",data.get(position).is_followed);
                it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(it);

            }
        });

        /* Tapping the follow icon sends a follow or unfollow request depending on the current status */
        holder.ll_follow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Status "0" sends a follow request and status "1" sends an unfollow request.
                // Status "2" does nothing, so a pending request cannot be withdrawn from this
                // list.
                if(data.get(position).set_status.equals("0"))
                {
                    // Builds a URL of the form base_url + "user/<username>/follow". The username
                    // is inserted as-is, with no encoding.
                    String follow_url= Utils.base_url+"user/"+data.get(position).username+"/follow";
                    new follow(follow_url,data.get(position).username).execute();
                }
                else if(data.get(position).set_status.equals("1"))
                {
                    String follow_url= Utils.base_url+"user/"+data.get(position).username+"/unfollow";
                    new follow(follow_url,data.get(position).username).execute();
                }
                else if(data.get(position).set_status.equals("2"))
                {
                    /* Requested for follow already that's it */
                }
            }
        });

    }


    @Override
    public int getItemCount() {
        return data.size();
    }


    /**
     * Caches the views of R.layout.item so that binding does not repeat findViewById.
     */
    public class FollowHolder extends RecyclerView.ViewHolder {

        ImageView img_icon,img_follow;
        TextView txt_name,txt_desc,txt_unread_count;
        ProgressBar progressBar;
        LinearLayout list_layout,ll_follow;

        public FollowHolder(View itemView) {
            super(itemView);

            img_icon= (ImageView) itemView.findViewById(R.id.img_icon);
            txt_name=(TextView)itemView.findViewById(R.id.txt_name);
            txt_desc=(TextView)itemView.findViewById(R.id.txt_desc);
            txt_unread_count=(TextView)itemView.findViewById(R.id.txt_unread_count);
            // The follow icon's view id is R.id.txt_follow even though the view is an ImageView.
            img_follow=(ImageView)itemView.findViewById(R.id.txt_follow);
            progressBar=(ProgressBar)itemView.findViewById(R.id.progressBar);
            list_layout=(LinearLayout)itemView.findViewById(R.id.list_layout);
            ll_follow=(LinearLayout)itemView.findViewById(R.id.ll_follow);
        }
    }

    /* This is request AsyncTask for follow user */
    public class follow extends AsyncTask<Void,Void,Void>
    {
        String url;
        String uname;

        /* Constructor for follow user */
        public follow(String follow_url,String uname)
        {
            this.url=follow_url;
            this.uname=uname;
        }

        @Override
        protected Void doInBackground(Void... params) {

            /* Here JSONParser class used to get the JSONData */
            response_follow =parser.getJSONdata(url,"");

            /* Log the follow response */
            Log.i("Follow Response", ":" + response_follow);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // A null or non-JSON response throws and is caught below, so nothing in the UI
            // changes.
            try {
                jobj = new JSONObject(response_follow);

                /* Check if success or failed in the reponse */
                if(jobj.has("success"))
                {
                    // The success text decides the new state. Matching ignores case, so "pending!"
                    // also counts.
                    String success=jobj.optString("success");

                    /* Display the Pending icon here, if it is for private user */
                    if(success.equalsIgnoreCase("Pending!"))
                    {
                        // The "Pending!" reply means the account needs approval. Adding the name
                        // to list_pending makes the next bind show the pending icon and set status
                        // "2".
                        holder.img_follow.setImageResource(R.mipmap.ic_req);

                        /* Adds the requested uname in the global array list */
                        HomeActivity.list_pending.add(uname);

                        /* Notify follow adapter that array list is updated to get the changes here */
                        notifyDataSetChanged();
                    }

                    /* Display the Followed icon here, if it is for public user */
                    else if(success.equalsIgnoreCase("Followed!"))
                    {
                        /* Sending Analytics Code Start Here */
                        mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Event")
                                .setAction(ctx.getResources().getString(R.string.followed_user))
                                .setLabel(ctx.getResources().getString(R.string.followed_user))
                                .build());

                        holder.img_follow.setImageResource(R.mipmap.ic_correct);
                        // After this add, notifyDataSetChanged rebinds every row, and this user's
                        // row gets status "1" from list_follow.
                        HomeActivity.list_follow.add(uname);
                        notifyDataSetChanged();

                    }

                    /* Display the Follow icon again after unfollowing */
                    else if(success.equalsIgnoreCase("Unfollowed!"))
                    {
                        /* Sending Analytics Code Start Here */
                        mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Event")
                                .setAction(ctx.getResources().getString(R.string.unfollowed_user))
                                .setLabel(ctx.getResources().getString(R.string.unfollowed_user))
                                .build());

                        holder.img_follow.setImageResource(R.mipmap.ic_follow);

                        /* Remove the followed username from the array list and update your following array list */
                        for(int i=0;i<HomeActivity.list_follow.size();i++)
                        {
                            // Removes every entry matching uname regardless of case, and refreshes
                            // the adapter after each removal.
                            if(HomeActivity.list_follow.get(i).equalsIgnoreCase(uname))
                            {
                                HomeActivity.list_follow.remove(i);
                                notifyDataSetChanged();
                            }
                        }
                    }
                }
            }
            catch (Exception e)
            {

            }
        }
    }

}
