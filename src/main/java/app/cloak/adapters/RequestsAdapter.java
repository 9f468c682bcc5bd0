/*
 * Shows pending follow requests in a RecyclerView, each with an avatar, display name and
 * "@username". The row opens that user's profile, and accept and reject buttons post the decision
 * to the server. The adapter removes the row from its list without waiting for the reply and sets
 * the static ViewRequestsActivity.accept flag. The server response is only logged.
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

import app.cloak.R;
import app.cloak.UserDetails;
import app.cloak.ViewRequestsActivity;
import app.cloak.model.JSONParser;
import app.cloak.model.ModelFollow;
import app.cloak.model.Utils;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class RequestsAdapter extends RecyclerView.Adapter<RequestsAdapter.FollowHolder> {

    Context ctx;
    ArrayList<ModelFollow> data;
    ProgressBar progres;
    String response_follow;
    JSONParser parser;
    SharedPreferences prefs;
    /**
     * The holder created most recently; onBindViewHolder uses its own holder parameter, not this
     * field.
     */
    FollowHolder holder;

    //Constructor
    public RequestsAdapter(Context ctx, ArrayList<ModelFollow> data, ProgressBar progres) {
        this.ctx = ctx;
        this.progres = progres;
        this.data = data;

        parser = new JSONParser();

        prefs = this.ctx.getSharedPreferences("user_data",Context.MODE_PRIVATE);

    }

    @Override
    public FollowHolder onCreateViewHolder(ViewGroup parent, int viewType) {


        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.request_item, parent, false);


        holder = new FollowHolder(v);
        return holder;
    }

    @Override
    public void onBindViewHolder(final FollowHolder holder, final int position) {


        // With no avatar, the spinner is hidden and the default image replaces a recycled row's.
        if(data.get(position).avatar_url.equals("")) {
            holder.progressBar.setVisibility(View.GONE);
            Picasso.with(ctx).load(R.mipmap.ic_user_default).into(holder.img_icon);
        }
        else {
            Picasso.with(ctx).load(data.get(position).avatar_url).noFade().rotate(0, 0, 0).
                    into(holder.img_icon, new Callback() {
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
        // name is shown as given, and the username gets an "@" prefix, e.g. "@alice".
        holder.txt_name.setText(data.get(position).name);

        holder.txt_desc.setText("@"+data.get(position).username);


        holder.list_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent i = new Intent(ctx, UserDetails.class);
                i.putExtra("username",data.get(position).username);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(i);

            }
        });

        // Accept sends status "1" and reject sends "2" for the row's follower_id.
        holder.img_accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The task receives follower_id before the row is removed, so the request carries
                // this row's id.
                new requests(data.get(position).follower_id,"1").execute();

                // Removes the bind-time index and rebinds the whole list, so later rows move up
                // with fresh listeners. With three rows, accepting index 1 makes the old index 2
                // rebind as index 1.
                data.remove(position);
                notifyDataSetChanged();
                // A static flag for ViewRequestsActivity, set whenever a request is answered here.
                ViewRequestsActivity.accept = true;

            }
        });

        holder.img_reject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                new requests(data.get(position).follower_id,"2").execute();
                data.remove(position);
                notifyDataSetChanged();
                ViewRequestsActivity.accept = true;

            }
        });


    }

    @Override
    public int getItemCount() {

        return data.size();
    }




    public class FollowHolder extends RecyclerView.ViewHolder {
        ImageView img_icon;
        TextView txt_name,txt_desc;
        LinearLayout list_layout,ll_follow;
        ProgressBar progressBar;
        ImageView img_accept,img_reject;


        public FollowHolder(View itemView) {
            super(itemView);
            img_icon =(ImageView)itemView.findViewById(R.id.img_icon);
            txt_name=(TextView)itemView.findViewById(R.id.txt_name);
            txt_desc=(TextView)itemView.findViewById(R.id.txt_desc);
            img_accept=(ImageView)itemView.findViewById(R.id.img_accept);
            img_reject=(ImageView)itemView.findViewById(R.id.img_reject);
            progressBar=(ProgressBar)itemView.findViewById(R.id.progressBar);
            list_layout=(LinearLayout)itemView.findViewById(R.id.list_layout);
            ll_follow=(LinearLayout)itemView.findViewById(R.id.ll_follow);

        }
    }

    /**
     * Posts one accept or reject decision. There is no onPostExecute, so the row is already gone
     * whatever the server replies.
     */
    public class requests extends AsyncTask<Void, Void, Void> {

        String id,status;
        public requests(String follow_id, String s) {
            id = follow_id;
            status = s;
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Sends the fields as key/value pairs: follower_id=id and status=status.
            response_follow = parser.postJSON(Utils.accept_req,"follower_id",id,"status",status);
            Log.i("Accept/Reject Response",":"+response_follow);
            return null;
        }
    }
}
