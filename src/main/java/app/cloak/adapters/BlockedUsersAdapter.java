/*
 * Lists the Layer client's policies and lets each one be removed. The constructor reads the policy
 * list once; after each removal the whole list is replaced with the one the client returns, so
 * rows match the client's current state. Removal and re-read run off the main thread in the
 * unblock AsyncTask, and the new list is swapped in and the rows redrawn in onPostExecute on the
 * main thread.
 */
package app.cloak.adapters;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.layer.sdk.LayerClient;
import com.layer.sdk.policy.Policy;

import java.util.List;

import app.cloak.OneSignalClass;
import app.cloak.R;

/**
 * One row per chat block policy of the signed-in user: the blocked user id and an Unblock button
 * that removes the policy and reloads the list.
 */
public class BlockedUsersAdapter extends RecyclerView.Adapter<BlockedUsersAdapter.BlockedHolder> {
    Context ctx;
    List<Policy> policies;

    public BlockedUsersAdapter(Context ctx) {
        this.ctx = ctx;
        // Read on the calling thread, as BlockedUsers itself reads the policy count.
        policies = OneSignalClass.getLayerClient().getPolicies();
    }

    @Override
    public BlockedHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.blocked_user_item, parent, false);
        return new BlockedHolder(v);
    }

    @Override
    public void onBindViewHolder(final BlockedHolder holder, int position) {
        final Policy policy = policies.get(position);
        holder.txt_blocked_user.setText(policy.getSentByUserID());
        // Re-enabled on every bind because holders are reused; a holder whose button an earlier
        // tap disabled would otherwise stay disabled while showing another policy.
        holder.btn_unblock.setEnabled(true);
        holder.btn_unblock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled at once so a second tap cannot start a second removal of the same
                // policy while the first is still running.
                holder.btn_unblock.setEnabled(false);
                new unblock(policy).execute();
            }
        });
    }

    @Override
    public int getItemCount() {
        return policies.size();
    }

    /**
     * Takes the policy of the tapped row and, in doInBackground, removes it and fetches the fresh
     * list without blocking the main thread.
     */
    class unblock extends AsyncTask<Void, Void, List<Policy>> {
        Policy policy;

        unblock(Policy policy) {
            this.policy = policy;
        }

        @Override
        protected List<Policy> doInBackground(Void... params) {
            LayerClient client = OneSignalClass.getLayerClient();
            client.removePolicy(policy);
            return client.getPolicies();
        }

        @Override
        protected void onPostExecute(List<Policy> list) {
            super.onPostExecute(list);
            // The list is replaced whole rather than one row removed, so every position may have
            // shifted and notifyDataSetChanged rebinds all rows, which also re-enables their
            // buttons.
            policies = list;
            notifyDataSetChanged();
        }
    }

    public static class BlockedHolder extends RecyclerView.ViewHolder {
        TextView txt_blocked_user;
        Button btn_unblock;

        public BlockedHolder(View itemView) {
            super(itemView);
            txt_blocked_user = (TextView) itemView.findViewById(R.id.txt_blocked_user);
            btn_unblock = (Button) itemView.findViewById(R.id.btn_unblock);
        }
    }
}
