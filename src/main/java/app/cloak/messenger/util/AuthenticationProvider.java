package app.cloak.messenger.util;

import android.app.Activity;

import com.layer.sdk.LayerClient;
import com.layer.sdk.listeners.LayerAuthenticationListener;

/**
 * Implementations receive Layer authentication events on a background thread.
 */
public interface AuthenticationProvider<Tcredentials>  extends LayerAuthenticationListener.BackgroundThread.Weak {
    /**
     * Returns true if client authentication has credentials available.
     *
     * @return true if authentication has credentials available
     */
    boolean hasCredentials();

    /**
     * Routes the client to the appropriate authentication step.
     *
     * @param layerClient Client to authenticate.
     * @param pushToken   Push token.
     * @param listener    Activity requesting authentication.
     */
    boolean routeLogin(final LayerClient layerClient, final String pushToken, final Activity listener);

    /**
     * Provides the credentials used for authentication.
     *
     * @param credentials Credentials object for authentication.
     */
    AuthenticationProvider<Tcredentials> setCredentials(Tcredentials credentials);

    /**
     * Provide callback for authentication success and error.
     *
     * @param callback Callback implementation to receive authentication success and error.
     */
    AuthenticationProvider<Tcredentials> setCallback(Callback callback);

    /**
     * Reports the result of routeLogin: success carries the chat user id, failure an error message.
     */
    public interface Callback {
        public void onSuccess(AuthenticationProvider provider, String userId);

        public void onError(AuthenticationProvider provider, String errorMsg);
    }
}
