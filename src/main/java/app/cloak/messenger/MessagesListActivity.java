/*
 * Shows one chat conversation and lets the user send to it and block its other participants.
 * onCreate wires the list and the send button, and each onResume starts get_messages, which looks
 * up the conversation, records the signed-in user id in me and refills the shared messages list
 * that MessagesAdapter draws. The send button and the Block item only start send_message or
 * block_user after get_messages has set conversation; until then they show a snackbar instead.
 * send_message ends by starting get_messages again, so a sent message reaches the list only
 * through a full reload.
 */
package app.cloak.messenger;

import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.layer.sdk.LayerClient;
import com.layer.sdk.messaging.Conversation;
import com.layer.sdk.messaging.Message;
import com.layer.sdk.messaging.MessagePart;
import com.layer.sdk.policy.Policy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.cloak.OneSignalClass;
import app.cloak.R;
import app.cloak.ShowMembers;
import app.cloak.model.Utils;

/**
 * One chat conversation (extra "layer-conversation-id", the conversation's Uri): its text messages
 * with their senders, oldest first, marked read when loaded; a box to send a text message. Menu:
 * Members (ShowMembers) and Block (blocks the other participant).
 */
public class MessagesListActivity extends AppCompatActivity {
    Toolbar toolbar;
    TextView title;
    RecyclerView messagesList;
    EditText edt_message;
    Button btn_send;
    /**
     * Read once from the launching intent and used only to look the conversation up; the lookup
     * stops after the first success.
     */
    Uri conversationId;
    /**
     * Null until get_messages finds the conversation; the send button, Members and Block all check
     * it before acting.
     */
    Conversation conversation;
    /**
     * Signed-in chat user id, set on every load. It picks the title and the colour of the user's
     * own messages.
     */
    String me;
    /**
     * Backing list of the adapter, replaced as a whole in get_messages.onPostExecute, which runs
     * on the main thread.
     */
    List<Message> messages = new ArrayList<Message>();
    MessagesAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messages);
        setToolbar();
        conversationId = getIntent().getParcelableExtra("layer-conversation-id");
        messagesList = (RecyclerView) findViewById(R.id.messagesList);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // Stacking from the end keeps a short conversation against the input box at the bottom
        // rather than at the top.
        layoutManager.setStackFromEnd(true);
        messagesList.setLayoutManager(layoutManager);
        adapter = new MessagesAdapter();
        messagesList.setAdapter(adapter);
        edt_message = (EditText) findViewById(R.id.edt_message);
        btn_send = (Button) findViewById(R.id.btn_send);
        btn_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed, so a message of only spaces or line breaks counts as empty and is not
                // sent.
                String text = edt_message.getText().toString().trim();
                if (text.length() == 0) {
                    Snackbar.make(edt_message, "Type a message first", Snackbar.LENGTH_SHORT).show();
                } else if (conversation == null) {
                    Snackbar.make(edt_message, "The conversation is not loaded", Snackbar.LENGTH_SHORT).show();
                } else {
                    // The box is cleared before the send; send_message puts the text back if
                    // sending fails.
                    edt_message.setText("");
                    new send_message(text).execute();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every resume, e.g. after returning from ShowMembers. With no network only the
        // dialog shows and the list keeps its earlier contents.
        if (!Utils.isNetworkConnected(this)) {
            Utils.conDialog(this);
        } else {
            new get_messages().execute();
        }
    }

    private void setToolbar() {
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        title = (TextView) findViewById(R.id.title);
        // The toolbar's own title is blanked so only the custom TextView, filled by get_messages
        // with the conversation name, shows a title.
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
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_messages, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        // Every item handled here returns true, including Members pressed before the conversation
        // is loaded, which does nothing.
        if (i == android.R.id.home) {
            onBackPressed();
        } else if (i == R.id.action_members) {
            if (conversation != null) {
                startActivity(new Intent(this, ShowMembers.class).putExtra("channelUrl", conversation.getId().toString()));
            }
        } else if (i == R.id.action_block) {
            if (conversation == null) {
                Snackbar.make(edt_message, "The conversation is not loaded", Snackbar.LENGTH_SHORT).show();
            } else {
                new block_user().execute();
            }
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /** Loads the conversation (once) and its text messages, and marks the unread ones read. */
    class get_messages extends AsyncTask<Void, Void, List<Message>> {
        /**
         * Set next to each null return, so onPostExecute always has a text to show when the list
         * is null.
         */
        String error;

        @Override
        protected List<Message> doInBackground(Void... params) {
            LayerClient client = OneSignalClass.getLayerClient();
            if (!client.isAuthenticated()) {
                error = "Chat is not signed in yet";
                return null;
            }
            me = client.getAuthenticatedUserId();
            try {
                // The lookup runs only on the first load; later runs reuse the cached conversation
                // and just re-read its messages.
                if (conversation == null) {
                    conversation = client.getConversation(conversationId);
                }
                if (conversation == null) {
                    error = "This conversation could not be found";
                    return null;
                }
                List<Message> shown = new ArrayList<Message>();
                for (Message message : client.getMessages(conversation)) {
                    // Messages for which messageText returns null are skipped before the read
                    // check, so they are neither shown nor marked read.
                    if (ConversationsListActivity.messageText(message) == null) continue;
                    if (message.isUnread()) message.markAsRead();
                    shown.add(message);
                }
                return shown;
            } catch (RuntimeException e) {
                error = "Could not load the messages";
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<Message> list) {
            super.onPostExecute(list);
            // The title is set even when loading the messages failed, as long as the conversation
            // itself was found.
            if (conversation != null) {
                title.setText(ConversationsListActivity.conversationName(conversation, me));
            }
            if (list == null) {
                Snackbar.make(edt_message, error, Snackbar.LENGTH_LONG).show();
                return;
            }
            messages.clear();
            messages.addAll(list);
            adapter.notifyDataSetChanged();
            if (!messages.isEmpty()) {
                // Jumps to the newest message, e.g. index 11 of 12; an empty list skips the
                // scroll, since index -1 is not valid.
                messagesList.scrollToPosition(messages.size() - 1);
            }
        }
    }

    /**
     * Sends one text as a single text/plain part of UTF-8 bytes. It is started only from the send
     * button, after the check that conversation is loaded.
     */
    class send_message extends AsyncTask<Void, Void, Boolean> {
        String text;

        send_message(String text) {
            this.text = text;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                LayerClient client = OneSignalClass.getLayerClient();
                MessagePart part = client.newMessagePart("text/plain", text.getBytes("UTF-8"));
                conversation.send(client.newMessage(Arrays.asList(part)));
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean sent) {
            super.onPostExecute(sent);
            if (!sent) {
                // Puts the unsent text back in the box so the user can retry without retyping.
                edt_message.setText(text);
                Snackbar.make(edt_message, "The message could not be sent", Snackbar.LENGTH_SHORT).show();
            }
            // Reloads whether or not the send worked, so a sent message appears only once
            // get_messages has read it back.
            new get_messages().execute();
        }
    }

    /** Blocks the other participant(s) of the conversation. */
    class block_user extends AsyncTask<Void, Void, String> {
        /**
         * Starts true and is ANDed with each participant's addPolicy result, so a single failure
         * turns the whole snackbar into "Could not block".
         */
        boolean blocked = true;

        @Override
        protected String doInBackground(Void... params) {
            LayerClient client = OneSignalClass.getLayerClient();
            StringBuilder names = new StringBuilder();
            for (String participant : conversation.getParticipants()) {
                // Skips the signed-in user so only the other participants get a BLOCK policy.
                if (participant.equals(client.getAuthenticatedUserId())) continue;
                blocked &= client.addPolicy(new Policy.Builder(Policy.PolicyType.BLOCK).sentByUserId(participant).build());
                // Ids are joined with commas: for participants me, u1 and u2 the text is "u1, u2",
                // and the snackbar then reads "u1, u2 is blocked".
                if (names.length() > 0) names.append(", ");
                names.append(participant);
            }
            return names.toString();
        }

        @Override
        protected void onPostExecute(String names) {
            super.onPostExecute(names);
            Snackbar.make(edt_message, blocked ? names + " is blocked" : "Could not block " + names, Snackbar.LENGTH_LONG).show();
        }
    }

    class MessagesAdapter extends RecyclerView.Adapter<MessageHolder> {
        @Override
        public MessageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.message_item, parent, false);
            return new MessageHolder(v);
        }

        @Override
        public void onBindViewHolder(MessageHolder holder, int position) {
            Message message = messages.get(position);
            // The sender's user id is shown as it is, with no lookup of a display name.
            String sender = message.getSender().getUserId();
            holder.txt_sender.setText(sender);
            // The user's own messages get the green colour, all others grey; me is set by
            // get_messages before it fills the list this reads.
            holder.txt_sender.setTextColor(sender.equals(me) ? 0xFF2BDE8F : 0xFF757575);
            holder.txt_message.setText(ConversationsListActivity.messageText(message));
        }

        @Override
        public int getItemCount() {
            return messages.size();
        }
    }

    static class MessageHolder extends RecyclerView.ViewHolder {
        TextView txt_sender, txt_message;

        MessageHolder(View itemView) {
            super(itemView);
            txt_sender = (TextView) itemView.findViewById(R.id.txt_sender);
            txt_message = (TextView) itemView.findViewById(R.id.txt_message);
        }
    }
}
