/*
 * Binds a list of ModelFollow entries to member rows. Each bind picks an avatar (the default image
 * or a Picasso load), a display text (name, or username when the name is empty), and a click
 * listener that starts UserDetails with the member's username and follow flag. The adapter keeps a
 * reference to the caller's list, so a caller that changes the list must notify the adapter.
 */
package app.cloak.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.cloak.R;
import app.cloak.UserDetails;
import app.cloak.model.CircularImageView;
import app.cloak.model.ModelFollow;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Grid of a chat's members: avatar and name. A tap opens the member's page.
 */
public class CategoriesAdapter extends RecyclerView.Adapter<CategoriesAdapter.MemberHolder> {

    Context ctx;
    ArrayList<ModelFollow> data;

    public CategoriesAdapter(Context ctx, ArrayList<ModelFollow> data) {
        this.ctx = ctx;
        this.data = data;
    }

    @Override
    public MemberHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.member_item, parent, false);
        return new MemberHolder(v);
    }

    @Override
    public void onBindViewHolder(MemberHolder holder, int position) {
        // Final so the click listener built below can read it; each listener keeps the model of
        // the row it was bound with.
        final ModelFollow model = data.get(position);

        // Picasso throws on an empty path, so members without an avatar get the default image.
        if (model.avatar_url == null || model.avatar_url.equals("")) {
            // Set explicitly on every bind, so a reused holder does not keep an earlier member's
            // picture.
            holder.img_icon.setImageResource(R.mipmap.ic_user_default);
        } else {
            // The placeholder shows the default image until the load finishes, so the view is
            // never blank.
            Picasso.with(ctx)
                    .load(model.avatar_url)
                    .placeholder(R.mipmap.ic_user_default)
                    .into(holder.img_icon);
        }

        // The name is shown when there is one, else the username.
        if (model.name != null && !model.name.equals("")) {
            holder.txt_name.setText(model.name);
        } else {
            holder.txt_name.setText(model.username);
        }

        // A new listener replaces the old one on each bind, so a reused row opens the member it
        // now shows.
        holder.list_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ctx is the application context, so the activity needs a new task.
                Intent it = new Intent(ctx, UserDetails.class);
                it.putExtra("username", model.username);
                // is_followed is read when the row is tapped, so the value passed is the one the
                // model holds at that moment.
                it.putExtra("follow", model.is_followed);
                it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(it);
            }
        });
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Looks up the three views once per inflated row, so binding does not repeat findViewById.
     */
    public class MemberHolder extends RecyclerView.ViewHolder {
        CircularImageView img_icon;
        TextView txt_name;
        LinearLayout list_layout;

        public MemberHolder(View itemView) {
            super(itemView);
            img_icon = (CircularImageView) itemView.findViewById(R.id.img_icon);
            txt_name = (TextView) itemView.findViewById(R.id.txt_name);
            list_layout = (LinearLayout) itemView.findViewById(R.id.list_layout);
        }
    }
}
