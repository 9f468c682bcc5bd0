/*
 * Loads the Layer client's conversations on each resume and shows them in a list, with a message
 * in place of the list when there are none. onResume checks the network and starts
 * get_conversations, which stores the signed-in chat user id in me and fetches conversations off
 * the main thread. onPostExecute refills the conversations field, sets the static unread flag on
 * AtlasConversationsAdapter and redraws the rows. The inner adapter reads conversations and me
 * straight from the activity and builds each row with conversationName and messageText.
 */
package app.cloak.messenger;

import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.layer.atlas.adapters.AtlasConversationsAdapter;
import com.layer.sdk.LayerClient;
import com.layer.sdk.exceptions.LayerException;
import com.layer.sdk.messaging.Conversation;
import com.layer.sdk.messaging.Message;
import com.layer.sdk.messaging.MessagePart;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import app.cloak.OneSignalClass;
import app.cloak.R;
import app.cloak.model.Utils;

/**
 * The signed-in user's chat conversations, newest first: name, last message, unread count. A tap
 * opens the conversation in MessagesListActivity.
 */
public class ConversationsListActivity extends AppCompatActivity {
    Toolbar toolbar;
    TextView title, txt_no_data;
    RecyclerView conversationsList;
    ProgressBar progressBar;
    ConversationsAdapter adapter;
    /**
     * Only cleared and refilled, never replaced, because the inner adapter reads this field on
     * every bind.
     */
    List<Conversation> conversations = new ArrayList<Conversation>();
    /**
     * Null until a load passes the authentication check; while null, conversationName excludes no
     * participant and rejects no metadata name.
     */
    String me;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conversations);
        setToolbar();
        txt_no_data = (TextView) findViewById(R.id.txt_no_data);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        conversationsList = (RecyclerView) findViewById(R.id.conversationsList);
        conversationsList.setLayoutManager(new LinearLayoutManager(this));
        // Attached with an empty list; rows appear once get_conversations finishes.
        adapter = new ConversationsAdapter();
        conversationsList.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // With no network, only the dialog appears and the list keeps whatever the last load put
        // in it.
        if (!Utils.isNetworkConnected(this)) {
            Utils.conDialog(this);
        } else {
            // Runs on every resume, so returning from a conversation refreshes unread counts and
            // last messages.
            new get_conversations().execute();
        }
    }

    private void setToolbar() {
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        title = (TextView) findViewById(R.id.title);
        setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Toolbar.LayoutParams layoutParams = new Toolbar.LayoutParams(Toolbar.LayoutParams.WRAP_CONTENT, Toolbar.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.LEFT;
        title.setLayoutParams(layoutParams);
        title.setTypeface(Utils.setfontlight(this), Typeface.BOLD);
        title.setText("Messages");
        Drawable upArrow = getResources().getDrawable(R.mipmap.ic_back_arrow);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The metadata name (the other user, as the creator named it); else the other participants. */
    static String conversationName(Conversation conversation, String me) {
        // Example: with me "Ann", participants Ann, Bob and Cy, and metadata name "Ann", the name
        // equals me and is skipped, so the result is "Bob, Cy"; a metadata name "Bob" is returned
        // as is.
        Object name = conversation.getMetadata() == null ? null : conversation.getMetadata().get("conversationName");
        if (name != null && name.toString().length() > 0 && !name.toString().equals(me)) {
            return name.toString();
        }
        StringBuilder others = new StringBuilder();
        for (String participant : conversation.getParticipants()) {
            if (participant.equals(me)) continue;
            // The separator goes only between names, so one other participant gives just that id,
            // and a conversation holding only me gives "".
            if (others.length() > 0) others.append(", ");
            others.append(participant);
        }
        return others.toString();
    }

    /** The text/plain parts of the message (UTF-8), or null when it has none. */
    static String messageText(Message message) {
        // Stays null until a text/plain part is found, so a message with no text parts returns
        // null rather than "".
        StringBuilder text = null;
        for (MessagePart part : message.getMessageParts()) {
            // All text parts are joined with no separator, in the order getMessageParts returns
            // them.
            if (!"text/plain".equals(part.getMimeType())) continue;
            if (text == null) text = new StringBuilder();
            try {
                text.append(new String(part.getData(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                text.append(new String(part.getData()));
            }
        }
        return text == null ? null : text.toString();
    }

    class get_conversations extends AsyncTask<Void, Void, List<Conversation>> {
        /**
         * Set only on the paths where doInBackground returns null, and shown by onPostExecute as
         * the empty-list text.
         */
        String error;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected List<Conversation> doInBackground(Void... params) {
            LayerClient client = OneSignalClass.getLayerClient();
            if (!client.isAuthenticated()) {
                error = "Chat is not signed in yet";
                return null;
            }
            // Written on the background thread; the adapter reads it on the main thread only after
            // onPostExecute has run.
            me = client.getAuthenticatedUserId();
            try {
                return client.getConversations();
            } catch (LayerException e) {
                error = "Could not load conversations";
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<Conversation> list) {
            super.onPostExecute(list);
            progressBar.setVisibility(View.GONE);
            // Cleared even when the load failed, so a failed refresh shows the error text instead
            // of stale rows.
            conversations.clear();
            if (list != null) {
                conversations.addAll(list);
                // True when any conversation has an unread message; the static flag is written
                // only on success, so a failed load keeps the previous value.
                boolean unread = false;
                for (Conversation conversation : list) {
                    if (conversation.getTotalUnreadMessageCount() > 0) unread = true;
                }
                AtlasConversationsAdapter.count = unread;
            }
            adapter.notifyDataSetChanged();
            if (conversations.isEmpty()) {
                // A null list means the load failed and shows error; a non-null empty list shows
                // the no-conversations text.
                txt_no_data.setText(list == null ? error : "No conversations yet");
                txt_no_data.setVisibility(View.VISIBLE);
            } else {
                txt_no_data.setVisibility(View.GONE);
            }
        }
    }

    class ConversationsAdapter extends RecyclerView.Adapter<ConversationHolder> {
        @Override
        public ConversationHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.conversation_item, parent, false);
            return new ConversationHolder(v);
        }

        @Override
        public void onBindViewHolder(ConversationHolder holder, int position) {
            // Final so the click listener can open the conversation this row was bound with.
            final Conversation conversation = conversations.get(position);
            int unread = conversation.getTotalUnreadMessageCount();
            holder.txt_conversation_name.setText(conversationName(conversation, me));
            // Bold marks unread conversations; NORMAL is set explicitly so a reused holder does
            // not keep an earlier row's bold face.
            holder.txt_conversation_name.setTypeface(Utils.setfontlight(ConversationsListActivity.this),
                    unread > 0 ? Typeface.BOLD : Typeface.NORMAL);
            Message last = conversation.getLastMessage();
            String text = last == null ? null : messageText(last);
            // A conversation with no last message, or one without text parts, shows an empty line.
            holder.txt_last_message.setText(text == null ? "" : text);
            if (unread > 0) {
                // The badge shows only for a count above zero; otherwise it is hidden, so a reused
                // row shows no stale count.
                holder.txt_unread.setText(String.valueOf(unread));
                holder.txt_unread.setVisibility(View.VISIBLE);
            } else {
                holder.txt_unread.setVisibility(View.GONE);
            }
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ConversationsListActivity.this, MessagesListActivity.class);
                    // Only the conversation's id goes into the intent, not the Conversation
                    // object.
                    intent.putExtra("layer-conversation-id", conversation.getId());
                    startActivity(intent);
                }
            });
        }

        @Override
        public int getItemCount() {
            return conversations.size();
        }
    }

    /**
     * A static class holds no reference to the activity; it looks up the three text views once per
     * inflated row.
     */
    static class ConversationHolder extends RecyclerView.ViewHolder {
        TextView txt_conversation_name, txt_last_message, txt_unread;

        ConversationHolder(View itemView) {
            super(itemView);
            txt_conversation_name = (TextView) itemView.findViewById(R.id.txt_conversation_name);
            txt_last_message = (TextView) itemView.findViewById(R.id.txt_last_message);
            txt_unread = (TextView) itemView.findViewById(R.id.txt_unread);
        }
    }
}
