// Stand-in for the Layer SDK (com.layer.sdk), which is not served here: a small working replacement
// that talks over HTTP to the Layer part of the stub server (system property "layer.url").
package com.layer.sdk;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.layer.sdk.exceptions.LayerConversationException;
import com.layer.sdk.exceptions.LayerException;
import com.layer.sdk.listeners.LayerAuthenticationListener;
import com.layer.sdk.messaging.Conversation;
import com.layer.sdk.messaging.ConversationOptions;
import com.layer.sdk.messaging.Message;
import com.layer.sdk.messaging.MessagePart;
import com.layer.sdk.policy.Policy;
import com.layer.sdk.query.Predicate;
import com.layer.sdk.query.Query;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The messaging client. Every call except authenticate/answerAuthenticationChallenge is a
 * synchronous HTTP request to the service at the system property "layer.url"; the session
 * comes from answering the authentication challenge with an identity token.
 */
public class LayerClient {
    /** Client options (none are needed by this stand-in). */
    public static class Options {
    }

    private final String appId;
    private final String baseUrl;
    private final List<LayerAuthenticationListener> listeners = new CopyOnWriteArrayList<LayerAuthenticationListener>();
    private Handler mainHandler;
    private volatile String sessionToken;
    private volatile String userId;
    private volatile List<Policy> policies = Collections.emptyList();

    private LayerClient(String appId) {
        this.appId = appId;
        String url = System.getProperty("layer.url", "http://layer.example/");
        this.baseUrl = url.endsWith("/") ? url : url + "/";
    }

    /**
     * Context and options are ignored: there is no local store as in the Layer SDK, and every call
     * is an HTTP request.
     */
    public static LayerClient newInstance(Context context, String appId, Options options) {
        return new LayerClient(appId);
    }

    // ---------------------------------------------------------------- authentication

    public LayerClient registerAuthenticationListener(LayerAuthenticationListener listener) {
        if (listener != null && !listeners.contains(listener)) listeners.add(listener);
        return this;
    }

    public LayerClient unregisterAuthenticationListener(LayerAuthenticationListener listener) {
        listeners.remove(listener);
        return this;
    }

    /** Asks the service for a nonce on a new thread and hands it to the listeners' onAuthenticationChallenge. */
    public void authenticate() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String nonce;
                try {
                    nonce = call("POST", "nonces", "").getString("nonce");
                } catch (Exception e) {
                    dispatchError(e);
                    return;
                }
                dispatch(new Event() {
                    @Override
                    public void to(LayerAuthenticationListener l) {
                        l.onAuthenticationChallenge(LayerClient.this, nonce);
                    }
                });
            }
        }, "layer-authenticate").start();
    }

    /** Hands the identity token to the service on a new thread; then onAuthenticated or onAuthenticationError. */
    public void answerAuthenticationChallenge(final String identityToken) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String user;
                try {
                    if (identityToken == null || identityToken.length() == 0) {
                        throw new LayerException("no identity token");
                    }
                    JSONObject reply = call("POST", "sessions", form("identity_token", identityToken));
                    user = reply.getString("user_id");
                    sessionToken = reply.getString("session_token");
                    userId = user;
                } catch (Exception e) {
                    dispatchError(e);
                    return;
                }
                dispatch(new Event() {
                    @Override
                    public void to(LayerAuthenticationListener l) {
                        l.onAuthenticated(LayerClient.this, user);
                    }
                });
            }
        }, "layer-answer-challenge").start();
    }

    public boolean isAuthenticated() {
        return sessionToken != null;
    }

    /** The signed-in chat user id, or null. */
    public String getAuthenticatedUserId() {
        return isAuthenticated() ? userId : null;
    }

    private interface Event {
        void to(LayerAuthenticationListener l);
    }

    /** BackgroundThread listeners on this thread, the others on the main thread. */
    private void dispatch(final Event event) {
        for (final LayerAuthenticationListener l : listeners) {
            if (l instanceof LayerAuthenticationListener.BackgroundThread) {
                event.to(l);
            } else {
                mainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        event.to(l);
                    }
                });
            }
        }
    }

    private synchronized Handler mainHandler() {
        if (mainHandler == null) mainHandler = new Handler(Looper.getMainLooper());
        return mainHandler;
    }

    private void dispatchError(Exception e) {
        final LayerException error = e instanceof LayerException ? (LayerException) e : new LayerException(String.valueOf(e.getMessage()), e);
        dispatch(new Event() {
            @Override
            public void to(LayerAuthenticationListener l) {
                l.onAuthenticationError(LayerClient.this, error);
            }
        });
    }

    // ---------------------------------------------------------------- policies

    /** The signed-in user's policies; the last known list if the service cannot be reached. */
    public List<Policy> getPolicies() {
        if (!isAuthenticated()) return new ArrayList<Policy>();
        try {
            JSONArray arr = call("GET", "policies", null).getJSONArray("policies");
            List<Policy> list = new ArrayList<Policy>();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject p = arr.getJSONObject(i);
                list.add(new Policy.Builder(Policy.PolicyType.valueOf(p.getString("type")))
                        .sentByUserId(p.getString("sent_by_user_id")).build());
            }
            policies = list;
        } catch (LayerException | JSONException ignored) {
            // keep the last known list
        }
        return new ArrayList<Policy>(policies);
    }

    /** Stores the policy; false if it could not be stored. */
    public boolean addPolicy(Policy policy) {
        if (!isAuthenticated()) return false;
        try {
            call("POST", "policies", policyForm(policy));
            return true;
        } catch (LayerException e) {
            return false;
        }
    }

    /** Removes the policy; false if it could not be removed. */
    public boolean removePolicy(Policy policy) {
        if (!isAuthenticated()) return false;
        try {
            call("DELETE", "policies?" + policyForm(policy), null);
            return true;
        } catch (LayerException e) {
            return false;
        }
    }

    private static String policyForm(Policy policy) {
        return form("type", policy.getPolicyType().name(), "sent_by_user_id", policy.getSentByUserID());
    }

    // ---------------------------------------------------------------- conversations and messages

    /**
     * Creates a conversation of the signed-in user with the participants. For a distinct
     * conversation that already exists between the same users, throws LayerConversationException
     * carrying it.
     */
    public Conversation newConversation(ConversationOptions options, List<String> participants) throws LayerConversationException {
        requireAuthenticated();
        StringBuilder form = new StringBuilder(form("distinct", String.valueOf(options == null || options.isDistinct())));
        for (String p : participants) form.append('&').append(form("participant", p));
        try {
            JSONObject reply = call("POST", "conversations", form.toString());
            Conversation conversation = Conversation.fromJson(this, reply.getJSONObject("conversation"));
            if (!reply.optBoolean("created", true)) {
                throw new LayerConversationException("A distinct conversation with these participants exists", conversation);
            }
            return conversation;
        } catch (JSONException e) {
            throw new LayerException("bad reply: " + e.getMessage(), e);
        }
    }

    /** The signed-in user's conversations, newest first (by last message). */
    public List<Conversation> getConversations() {
        List<Conversation> list = new ArrayList<Conversation>();
        if (!isAuthenticated()) return list;
        try {
            JSONArray arr = call("GET", "conversations", null).getJSONArray("conversations");
            for (int i = 0; i < arr.length(); i++) list.add(Conversation.fromJson(this, arr.getJSONObject(i)));
        } catch (JSONException e) {
            throw new LayerException("bad reply: " + e.getMessage(), e);
        }
        return list;
    }

    /** The conversation with that id, or null when unknown, not the user's, or not signed in. */
    public Conversation getConversation(Uri id) {
        if (id == null || !isAuthenticated()) return null;
        try {
            return Conversation.fromJson(this, call("GET", "conversations/" + id.getLastPathSegment(), null).getJSONObject("conversation"));
        } catch (LayerException | JSONException e) {
            return null;
        }
    }

    /** The conversation's messages, oldest first. */
    public List<Message> getMessages(Conversation conversation) {
        requireAuthenticated();
        return messages(call("GET", "conversations/" + conversation.getId().getLastPathSegment() + "/messages", null));
    }

    private List<Message> messages(JSONObject reply) {
        List<Message> list = new ArrayList<Message>();
        try {
            JSONArray arr = reply.getJSONArray("messages");
            for (int i = 0; i < arr.length(); i++) list.add(Message.fromJson(this, arr.getJSONObject(i)));
        } catch (JSONException e) {
            throw new LayerException("bad reply: " + e.getMessage(), e);
        }
        return list;
    }

    public MessagePart newMessagePart(String mimeType, byte[] data) {
        return new MessagePart(mimeType, data);
    }

    public Message newMessage(List<MessagePart> parts) {
        return new Message(this, parts);
    }

    /**
     * Counts the signed-in user's messages that match the query's predicate, tested here; the
     * result is a list holding one Long. When signed out or the service cannot be reached the
     * count is 0.
     */
    public List<Long> executeQuery(Query query, Query.ResultType resultType) {
        // Only Message queries work here, whereas the Layer SDK also queries conversations. The
        // resultType is ignored, so the result is always a count.
        if (query.getQueryClass() != Message.class) {
            throw new IllegalArgumentException("cannot query " + query.getQueryClass());
        }
        List<Message> all = new ArrayList<Message>();
        try {
            if (isAuthenticated()) all = messages(call("GET", "messages", null));
        } catch (LayerException e) {
            // Like the real SDK's local store, a query does not fail: unreachable means no results.
        }
        Predicate predicate = query.getPredicate();
        long count = 0;
        for (Message item : all) {
            if (predicate == null || predicate.matches(item)) count++;
        }
        List<Long> result = new ArrayList<Long>();
        result.add(count);
        return result;
    }

    private void requireAuthenticated() {
        if (!isAuthenticated()) throw new LayerException("not authenticated");
    }

    // ---------------------------------------------------------------- HTTP (stand-in internal)

    /** application/x-www-form-urlencoded pairs: form(k1, v1, k2, v2, ...). */
    public static String form(String... keysAndValues) {
        StringBuilder sb = new StringBuilder();
        try {
            for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
                if (sb.length() > 0) sb.append('&');
                sb.append(URLEncoder.encode(keysAndValues[i], "UTF-8")).append('=')
                        .append(URLEncoder.encode(keysAndValues[i + 1] == null ? "" : keysAndValues[i + 1], "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }

    /**
     * One request to the service: path relative to layer.url, form body or null; the JSON reply.
     * An error reply or a failed connection throws LayerException; an unknown session signs out.
     */
    public JSONObject call(String method, String path, String form) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(baseUrl + path).openConnection();
            c.setRequestMethod(method);
            c.setConnectTimeout(10000);
            c.setReadTimeout(20000);
            c.setRequestProperty("Accept", "application/json");
            String session = sessionToken;
            if (session != null) c.setRequestProperty("Authorization", "Layer session-token=\"" + session + "\"");
            if (form != null) {
                byte[] body = form.getBytes("UTF-8");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                c.setFixedLengthStreamingMode(body.length);
                OutputStream out = c.getOutputStream();
                out.write(body);
                out.close();
            }
            int code = c.getResponseCode();
            InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
            String text = "";
            if (in != null) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] b = new byte[4096];
                for (int n; (n = in.read(b)) != -1; ) buf.write(b, 0, n);
                in.close();
                text = buf.toString("UTF-8").trim();
            }
            JSONObject reply = text.length() == 0 ? new JSONObject() : new JSONObject(text);
            if (code == 401 && session != null && session.equals(sessionToken)) {
                sessionToken = null;
                userId = null;
            }
            if (code >= 400 || reply.has("error")) {
                throw new LayerException(reply.optString("error", "HTTP " + code));
            }
            return reply;
        } catch (IOException | JSONException e) {
            throw new LayerException("Layer service " + baseUrl + path + ": " + e, e);
        } finally {
            if (c != null) c.disconnect();
        }
    }
}
