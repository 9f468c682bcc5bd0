package app.cloak.messenger;

import android.app.Activity;

import com.layer.sdk.LayerClient;
import com.layer.sdk.exceptions.LayerException;

import org.json.JSONException;
import org.json.JSONObject;

import app.cloak.messenger.util.AuthenticationProvider;
import app.cloak.messenger.util.Log;
import app.cloak.model.JSONParser;

/**
 * Signs the user in to chat: answers Layer's authentication challenge with an identity token from
 * the token service (JSONParser.get_identityToken) for the chat user id (the capitalised username).
 * Layer calls it on a background thread, so the token request runs there.
 */
public class DemoAuthenticationProvider implements AuthenticationProvider<DemoAuthenticationProvider.Credentials> {
    /**
     * Written by the app and read on Layer's background thread. Every method copies the field to a
     * local once, so the check and the use see the same value.
     */
    private volatile Credentials mCredentials;
    private volatile Callback mCallback;

    @Override
    public boolean hasCredentials() {
        Credentials credentials = mCredentials;
        return credentials != null && credentials.getUserName() != null && credentials.getUserName().length() > 0;
    }

    /**
     * Already signed in: reports success. With credentials: starts authentication (the result comes
     * through the callback). Returns true only when there are no credentials, so the caller has to
     * send the user to a login step first; the error is reported to the callback too.
     */
    @Override
    public boolean routeLogin(LayerClient layerClient, String pushToken, Activity listener) {
        // Checked first, so a signed-in client is never authenticated again.
        if (layerClient != null && layerClient.isAuthenticated()) {
            onAuthenticated(layerClient, layerClient.getAuthenticatedUserId());
            return false;
        }
        // Credentials are only checked for a non-empty user name. The app id and avatar may be
        // null.
        if (layerClient != null && hasCredentials()) {
            layerClient.authenticate();
            return false;
        }
        reportError(layerClient == null ? "No chat client" : "No chat credentials");
        return true;
    }

    @Override
    public AuthenticationProvider<Credentials> setCredentials(Credentials credentials) {
        mCredentials = credentials;
        return this;
    }

    @Override
    public AuthenticationProvider<Credentials> setCallback(Callback callback) {
        mCallback = callback;
        return this;
    }

    @Override
    public void onAuthenticated(LayerClient layerClient, String userId) {
        if (Log.isLoggable(Log.VERBOSE)) {
            Log.v("Authenticated with Layer as " + userId);
        }
        Callback callback = mCallback;
        if (callback != null) callback.onSuccess(this, userId);
    }

    @Override
    public void onDeauthenticated(LayerClient layerClient) {
        if (Log.isLoggable(Log.VERBOSE)) {
            Log.v("Deauthenticated from Layer");
        }
    }

    @Override
    public void onAuthenticationChallenge(LayerClient layerClient, String nonce) {
        Credentials credentials = mCredentials;
        if (credentials == null) {
            reportError("No chat credentials to answer the challenge");
            return;
        }
        String name = credentials.getUserName();
        // The token request runs synchronously on Layer's thread and returns the raw reply, or
        // null.
        String reply = new JSONParser().get_identityToken(credentials.getLayerAppId(), nonce, name, name, name, "",
                credentials.getAvatarUrl());
        String token = null;
        String error = "No identity token from the token service";
        if (reply != null) {
            try {
                JSONObject obj = new JSONObject(reply);
                // A missing key gives null, not "". An "error" field in the reply replaces the
                // default message.
                token = obj.optString("identity_token", null);
                if (obj.has("error")) error = obj.optString("error");
            } catch (JSONException e) {
                error = "Bad reply from the token service: " + reply;
            }
        }
        // An empty token counts as none. The challenge is left unanswered and the callback gets
        // the error.
        if (token == null || token.length() == 0) {
            reportError(error);
            return;
        }
        layerClient.answerAuthenticationChallenge(token);
    }

    @Override
    public void onAuthenticationError(LayerClient layerClient, LayerException e) {
        reportError(e.getMessage());
    }

    private void reportError(String message) {
        if (Log.isLoggable(Log.ERROR)) {
            Log.e("Layer authentication failed: " + message);
        }
        Callback callback = mCallback;
        if (callback != null) callback.onError(this, message);
    }

    /** Who signs in: the Layer app id, the chat user id (capitalised username), the backend id and avatar. */
    public static class Credentials {
        private final String mLayerAppId;
        private final String mUserName;
        private final String mAvatarUrl;

        public Credentials(String layerAppId, String userName, String userId, String avatarUrl) {
            mLayerAppId = layerAppId;
            mUserName = userName;
            mAvatarUrl = avatarUrl;
        }

        public String getLayerAppId() {
            return mLayerAppId;
        }

        public String getUserName() {
            return mUserName;
        }

        public String getAvatarUrl() {
            return mAvatarUrl;
        }
    }
}
