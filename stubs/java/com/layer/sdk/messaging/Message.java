// Stand-in for the Layer SDK (com.layer.sdk), which is not served here: a small working replacement
// that talks over HTTP to the Layer part of the stub server (system property "layer.url").
package com.layer.sdk.messaging;

import android.net.Uri;
import android.util.Base64;

import com.layer.sdk.LayerClient;
import com.layer.sdk.query.Queryable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A message: made by LayerClient.newMessage, stored by Conversation.send, read back from the
 * service. It is unread for each participant except its sender until that participant marks it read.
 */
public class Message implements Queryable {
    /** Properties a query predicate can test. */
    public enum Property implements Queryable.Property {
        IS_UNREAD {
            @Override
            public Object valueIn(Queryable item) {
                return ((Message) item).isUnread();
            }
        }
    }

    private final LayerClient client;
    private final List<MessagePart> parts;
    private Uri id;
    private Actor sender;
    private boolean unread;

    /** An unsent message (LayerClient.newMessage). */
    public Message(LayerClient client, List<MessagePart> parts) {
        this.client = client;
        this.parts = Collections.unmodifiableList(new ArrayList<MessagePart>(parts));
    }

    /** A message as the service describes it (stand-in internal). */
    public static Message fromJson(LayerClient client, JSONObject json) throws JSONException {
        List<MessagePart> parts = new ArrayList<MessagePart>();
        JSONArray arr = json.getJSONArray("parts");
        for (int i = 0; i < arr.length(); i++) {
            JSONObject p = arr.getJSONObject(i);
            parts.add(new MessagePart(p.getString("mime"), Base64.decode(p.getString("data"), Base64.NO_WRAP)));
        }
        Message m = new Message(client, parts);
        m.update(json);
        return m;
    }

    void update(JSONObject json) throws JSONException {
        id = Uri.parse(json.getString("id"));
        sender = new Actor(json.getString("sender"));
        unread = json.optBoolean("is_unread", false);
    }

    /** Form fields of the parts (mime, data in base64), for sending. */
    String partsForm() {
        StringBuilder form = new StringBuilder();
        for (MessagePart part : parts) {
            if (form.length() > 0) form.append('&');
            form.append(LayerClient.form("mime", part.getMimeType(), "data", Base64.encodeToString(part.getData(), Base64.NO_WRAP)));
        }
        return form.toString();
    }

    public boolean isSent() {
        return id != null;
    }

    /** Null until sent. */
    public Actor getSender() {
        return sender;
    }

    public List<MessagePart> getMessageParts() {
        return parts;
    }

    /** Unread by the signed-in user (as of when this message was loaded). */
    public boolean isUnread() {
        return unread;
    }

    /** Marks this message read for the signed-in user (an HTTP call). */
    public void markAsRead() {
        if (id == null || !unread) return;
        client.call("POST", "messages/" + id.getLastPathSegment() + "/read", "");
        unread = false;
    }
}
