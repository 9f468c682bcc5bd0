// Stand-in for the Layer SDK (com.layer.sdk), which is not served here: a small working replacement
// that talks over HTTP to the Layer part of the stub server (system property "layer.url").
package com.layer.sdk.messaging;

import android.net.Uri;

import com.layer.sdk.LayerClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A conversation as the service described it when loaded (participants, metadata, last message and
 * the signed-in user's unread count). putMetadata and send are HTTP calls.
 */
public class Conversation {
    private final LayerClient client;
    private final Uri id;
    private final List<String> participants;
    private Metadata metadata;
    private Message lastMessage;
    private int unreadCount;

    private Conversation(LayerClient client, Uri id, List<String> participants) {
        this.client = client;
        this.id = id;
        this.participants = participants;
    }

    /** A conversation as the service describes it (stand-in internal). */
    public static Conversation fromJson(LayerClient client, JSONObject json) throws JSONException {
        List<String> participants = new ArrayList<String>();
        JSONArray arr = json.getJSONArray("participants");
        for (int i = 0; i < arr.length(); i++) participants.add(arr.getString(i));
        Conversation c = new Conversation(client, Uri.parse(json.getString("id")),
                Collections.unmodifiableList(participants));
        c.update(json);
        return c;
    }

    private void update(JSONObject json) throws JSONException {
        Metadata m = Metadata.newInstance();
        JSONObject meta = json.optJSONObject("metadata");
        if (meta != null) {
            Iterator<String> keys = meta.keys();
            while (keys.hasNext()) {
                String k = keys.next();
                m.put(k, meta.getString(k));
            }
        }
        metadata = m;
        JSONObject last = json.optJSONObject("last_message");
        lastMessage = last == null ? null : Message.fromJson(client, last);
        unreadCount = json.optInt("unread_count");
    }

    private String path() {
        return "conversations/" + id.getLastPathSegment();
    }

    public Uri getId() {
        return id;
    }

    /** User ids of all participants, the signed-in user included. */
    public List<String> getParticipants() {
        return participants;
    }

    public Metadata getMetadata() {
        return metadata;
    }

    /** Stores metadata with the service in place of its present keys (the service does not merge). */
    public void putMetadata(Metadata metadata, boolean merge) {
        StringBuilder form = new StringBuilder(LayerClient.form("merge", String.valueOf(merge)));
        for (String key : metadata.keySet()) {
            Object value = metadata.get(key);
            form.append('&').append(LayerClient.form("key", key, "value", value == null ? "" : value.toString()));
        }
        try {
            update(client.call("POST", path() + "/metadata", form.toString()).getJSONObject("conversation"));
        } catch (JSONException e) {
            throw new com.layer.sdk.exceptions.LayerException("bad reply: " + e.getMessage(), e);
        }
    }

    /** Stores the message in this conversation, sent by the signed-in user. */
    public void send(Message message) {
        if (message.isSent()) throw new IllegalStateException("message already sent");
        try {
            message.update(client.call("POST", path() + "/messages", message.partsForm()).getJSONObject("message"));
        } catch (JSONException e) {
            throw new com.layer.sdk.exceptions.LayerException("bad reply: " + e.getMessage(), e);
        }
        lastMessage = message;
    }

    /** The newest message (as of loading or the last send), or null. */
    public Message getLastMessage() {
        return lastMessage;
    }

    /** Messages in this conversation unread by the signed-in user, as of loading. */
    public Integer getTotalUnreadMessageCount() {
        return unreadCount;
    }
}
