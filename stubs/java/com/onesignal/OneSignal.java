// Stand-in for OneSignal's push SDK: init remembers the app context; idsAvailable gives a push player id made once and kept.
package com.onesignal;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class OneSignal {

    /** SharedPreferences file and key the player id is kept under. */
    public static final String PREFS_NAME = "onesignal";
    public static final String KEY_PLAYER_ID = "player_id";

    private static Context appContext;
    /** The id used when init was never called (made once per process). */
    private static String unsavedPlayerId;

    private OneSignal() {
    }

    public interface IdsAvailableHandler {
        void idsAvailable(String userId, String registrationId);
    }

    public static Builder startInit(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;

        Builder(Context context) {
            this.context = context;
        }

        public void init() {
            synchronized (OneSignal.class) {
                Context app = context.getApplicationContext();
                appContext = app != null ? app : context;
            }
        }
    }

    /** Calls the handler at once with this install's player id and no registration id. */
    public static void idsAvailable(IdsAvailableHandler handler) {
        handler.idsAvailable(getPlayerId(), null);
    }

    private static synchronized String getPlayerId() {
        if (appContext == null) {
            if (unsavedPlayerId == null) {
                unsavedPlayerId = UUID.randomUUID().toString();
            }
            return unsavedPlayerId;
        }
        SharedPreferences prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_PLAYER_ID, null);
        if (id == null) {
            id = unsavedPlayerId != null ? unsavedPlayerId : UUID.randomUUID().toString();
            prefs.edit().putString(KEY_PLAYER_ID, id).commit();
        }
        return id;
    }
}
