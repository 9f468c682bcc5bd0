/*
 * Renders a scrollable list of users, each row showing an avatar, name, handle with caption, an
 * optional badge from the follower count, and a follow control. Each bind reads the static
 * HomeActivity.list_follow and list_pending to pick the icon and stores the matching code in the
 * row's set_status. Tapping the control reads that code and starts a follow AsyncTask, which
 * fetches the server reply in the background and then, on the main thread, edits those same static
 * lists and calls notifyDataSetChanged so every row is rebound from them.
 */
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
import app.cloak.model.JSONParser;
import app.cloak.model.ModelFollow;
import app.cloak.model.Utils;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONObject;

/* Adapter for a list of users with follow buttons */
public class FollowAdapter extends RecyclerView.Adapter <FollowAdapter.FollowHolder>{

    /**
     * As in FbUserAdapter, every field is shared by all rows. holder and response_follow are
     * overwritten by each created holder or each request.
     */
    Context ctx;
    ProgressBar progres;
    JSONParser parser;
    SharedPreferences prefs;
    FollowHolder holder;
    String response_follow;
    JSONObject jobj;
    ArrayList<ModelFollow> data;
    private Tracker mTracker;

    /**
     * The application context must be a OneSignalClass or the cast throws, so this adapter only
     * works inside that application; the Tracker it supplies is used for follow and unfollow
     * analytics events.
     */
    public FollowAdapter(Context ctx, ArrayList<ModelFollow> data, ProgressBar progres) {
        this.ctx=ctx;
        this.progres=progres;
        this.data=data;
        parser=new JSONParser();
        prefs=this.ctx.getSharedPreferences("user_data", Context.MODE_PRIVATE);

        /* Sending Analytics Code Start Here */
        OneSignalClass application = (OneSignalClass) this.ctx.getApplicationContext();
        mTracker = application.getDefaultTracker();
    }

    @Override
    public FollowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is still
        // passed so the root's layout params are applied.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item, parent, false);
        holder = new FollowHolder(v);
        return holder;
    }

    @Override
    public void onBindViewHolder(final FollowHolder holder, final int position) {

        // With no avatar_url, the spinner is hidden and the default image replaces whatever a
        // recycled row showed.
        if(data.get(position).avatar_url.equals(""))
        {
            holder.progressBar.setVisibility(View.GONE);
            Picasso.with(ctx).load(R.mipmap.ic_user_default).into(holder.img_icon);
        }
        else
        {
            // The spinner is hidden in both callbacks, so a failed download still stops it and
            // leaves whatever img_icon held.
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
        holder.txt_name.setText(data.get(position).name);
        if(data.get(position).caption.equals(""))
        {
            holder.txt_desc.setText("@"+data.get(position).username);
        }
        else {
            holder.txt_desc.setText("@"+data.get(position).username + " . " + data.get(position).caption);
        }

        // Any parse failure, such as a non-numeric followers_count, is swallowed and leaves the
        // badge hidden.
        holder.txt_unread_count.setVisibility(View.GONE);
        // Each branch parses the string again; thresholds are checked from highest down, so 250000
        // fails the 1000000 and 500000 tests and gets trendsetter_badge, while 9999 shows no
        // badge.
        try
        {
            if (!data.get(position).followers_count.equals("null")) {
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

        }
        catch (Exception e)
        {

        }





        // When both lists are empty the contains checks are skipped and every row except the
        // signed-in user's is set to Follow.
        if(HomeActivity.list_follow.size()<=0 && HomeActivity.list_pending.size()<=0)
        {
            // The comparison ignores case; if "uname" is absent the getString default is null,
            // equalsIgnoreCase returns false and the row shows Follow. INVISIBLE keeps the
            // control's space so rows stay aligned.
            if(data.get(position).username.equalsIgnoreCase(prefs.getString("uname",null)))
            {
                holder.ll_follow.setVisibility(View.INVISIBLE);
            }
            else
            {
                holder.ll_follow.setVisibility(View.VISIBLE);
                holder.img_follow.setImageResource(R.mipmap.ic_follow);
                data.get(position).set_status="0";
            }
        }
        else {
            // contains is case-sensitive, so the username must match the stored entry exactly; a
            // following entry wins over a pending one.
            if(HomeActivity.list_follow.contains(data.get(position).username))
            {
                holder.ll_follow.setVisibility(View.VISIBLE);

                holder.img_follow.setImageResource(R.mipmap.ic_correct);
                data.get(position).set_status="1";
            }
            else if(HomeActivity.list_pending.contains(data.get(position).username))
            {
                holder.ll_follow.setVisibility(View.VISIBLE);

                holder.img_follow.setImageResource(R.mipmap.ic_req);
                data.get(position).set_status="2";
            }
            else
            {
                if(data.get(position).username.equalsIgnoreCase(prefs.getString("uname",null)))
                {
                    holder.ll_follow.setVisibility(View.INVISIBLE);
                }
                else {
                    holder.ll_follow.setVisibility(View.VISIBLE);
                    holder.img_follow.setImageResource(R.mipmap.ic_follow);
                    // set_status is rewritten on every bind, so the click handler always sees the
                    // code for the icon last drawn.
                    data.get(position).set_status = "0";
                }
            }
        }


        holder.list_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent it=new Intent(ctx, UserDetails.class);
                it.putExtra("username",data.get(position).username);
                // The extra carries is_followed from the model, not the set_status computed above.
                it.putExtra("follow",data.get(position).is_followed);
                // Starting an activity from a context that is not an Activity requires
                // FLAG_ACTIVITY_NEW_TASK.
                it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(it);

            }
        });

        holder.ll_follow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Codes are "0" Follow, "1" Following and "2" Pending; "2" does nothing, so a
                // pending request cannot be withdrawn from here.
                if(data.get(position).set_status.equals("0"))
                {
                    // The status flips before the network check and before any reply, so a second
                    // tap on the same row sends the opposite request even if the first never ran.
                    data.get(position).set_status="1";
                    String follow_url= Utils.base_url+"user/"+data.get(position).username+"/follow";

                    if(!Utils.isNetworkConnected(ctx))
                    {
                        Utils.conDialog(ctx);
                    }
                    else
                    {
                        // position is the value captured at bind time; a rebind after the lists
                        // change installs a fresh listener with the current position.
                        new follow(follow_url,data.get(position).username).execute();
                    }
                }
                else if(data.get(position).set_status.equals("1"))
                {
                    data.get(position).set_status="0";
                    String follow_url= Utils.base_url+"user/"+data.get(position).username+"/unfollow";

                    if(!Utils.isNetworkConnected(ctx))
                    {
                        Utils.conDialog(ctx);
                    }
                    else
                    {
                        new follow(follow_url,data.get(position).username).execute();
                    }
                }
                else if(data.get(position).set_status.equals("2"))
                {
                    /* Requested for follow already */
                }

            }
        });

    }


    @Override
    public int getItemCount() {
        // data is held by reference, so changes to the caller's list appear only after a notify
        // call.
        return data.size();
    }


    /**
     * Views are looked up once per inflated row and reused on every bind; img_follow is bound to
     * R.id.txt_follow.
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
            img_follow=(ImageView)itemView.findViewById(R.id.txt_follow);
            progressBar=(ProgressBar)itemView.findViewById(R.id.progressBar);
            list_layout=(LinearLayout)itemView.findViewById(R.id.list_layout);
            ll_follow=(LinearLayout)itemView.findViewById(R.id.ll_follow);
        }
    }

    /* This is the request asynctask for follow user */
    public class follow extends AsyncTask<Void,Void,Void>
    {
        /**
         * Full follow or unfollow endpoint built by the click handler from Utils.base_url and the
         * username.
         */
        String url;
        /**
         * Username used to update the static lists once the reply arrives.
         */
        String uname;
        /**
         * Each instance handles one request, as an AsyncTask can be executed only once.
         */
        public follow(String follow_url,String uname)
        {
            this.url=follow_url;
            this.uname=uname;
        }
        @Override
        protected Void doInBackground(Void... params) {


            // Runs off the main thread; the reply goes into the adapter's shared response_follow
            // field, which onPostExecute reads back on the main thread.
            response_follow=parser.getJSONdata(url,"");
            Log.i("Follow Response",":"+response_follow);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            try
            {
                // An unparseable or null reply throws here and falls into the empty catch, so the
                // icon and lists stay as they were while set_status keeps its flipped value.
                jobj=new JSONObject(response_follow);

                if(jobj.has("success"))
                {
                    // The reply text is matched ignoring case; a reply with no "success" key, or
                    // with any other text, changes nothing.
                    String success=jobj.optString("success");

                    /* On success, update the follow icon and the global follow lists */
                    if(success.equalsIgnoreCase("Pending!"))
                    {
                        // The icon is set on the holder field, the most recently created row, but
                        // notifyDataSetChanged then rebinds every row from the lists, so the list
                        // update decides what each row finally shows.
                        holder.img_follow.setImageResource(R.mipmap.ic_req);
                        HomeActivity.list_pending.add(uname);
                        // After this, binds find the username in list_pending and draw the pending
                        // icon with status "2".
                        notifyDataSetChanged();
                    }
                    else if(success.equalsIgnoreCase("Followed!"))
                    {
                        /* Sending Analytics Code Start Here */
                        mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Event")
                                .setAction(ctx.getResources().getString(R.string.followed_user))
                                .setLabel(ctx.getResources().getString(R.string.followed_user))
                                .build());

                        holder.img_follow.setImageResource(R.mipmap.ic_correct);
                        // Adding to list_follow makes later binds draw the check icon with status
                        // "1" for this user, in this and any other adapter reading the list.
                        HomeActivity.list_follow.add(uname);
                        notifyDataSetChanged();

                    }
                    else if(success.equalsIgnoreCase("UnFollowed!"))
                    {
                        /* Sending Analytics Code Start Here */
                        mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Event")
                                .setAction(ctx.getResources().getString(R.string.unfollowed_user))
                                .setLabel(ctx.getResources().getString(R.string.unfollowed_user))
                                .build());

                        // Removal matches ignoring case and notifies after each match; with no
                        // match nothing is removed and no rebind happens, so rows keep their
                        // current icons.
                        holder.img_follow.setImageResource(R.mipmap.ic_follow);
                        for(int i=0;i<HomeActivity.list_follow.size();i++)
                        {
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
