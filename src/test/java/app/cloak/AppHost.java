package app.cloak;

import android.Manifest;
import android.app.Application;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import app.cloak.model.Utils;
import stubserver.StubServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What a device gives the app here: the stub server on 127.0.0.1 with the app pointed at it, a GPS fix in
 * Berlin, a geocoder that knows it (and the places in Geocoding.PLACES by name), and a way to let the app's
 * background work finish.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.Geocoding.class)
public abstract class AppHost {
    /**
     * The GPS fix every test starts with, and the geocoder's default answer.
     */
    public static final double LAT = 52.52, LNG = 13.405;
    /**
     * Static, so one server serves every test class in the run.
     */
    protected static StubServer server;

    /** The device's geocoder: a position is a place of PLACES or else in Berlin; a name is looked up in PLACES. */
    @Implements(Geocoder.class)
    public static class Geocoding {
        /**
         * Keys must be lowercase and trimmed, because getFromLocationName normalises the name that
         * way before the lookup.
         */
        static final Map<String, Address> PLACES = new HashMap<>();
        /** When set, no address is found (as with no network). */
        static boolean nothing;

        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            if (nothing) return new ArrayList<Address>();
            for (Address a : PLACES.values()) {
                // Exact double equality: only a position equal to a place's coordinates matches
                // it.
                if (a.getLatitude() == lat && a.getLongitude() == lng) return Collections.singletonList(a);
            }
            return Collections.singletonList(place("Berlin", LAT, LNG));
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            Address found = PLACES.get(name.trim().toLowerCase(Locale.ROOT));
            return found == null ? new ArrayList<Address>() : Collections.singletonList(found);
        }

        static Address place(String name, double lat, double lng) {
            Address a = new Address(Locale.getDefault());
            a.setLocality(name);
            a.setFeatureName(name);
            a.setLatitude(lat);
            a.setLongitude(lng);
            return a;
        }
    }

    @BeforeClass
    public static void startServer() {
        // The server is started once. The properties point the app's URLs at it and have to be set
        // before the app reads them.
        if (server == null) {
            // Port 0 lets the system pick a free port.
            server = StubServer.start(0);
            System.setProperty("cloak.base_url", server.url() + "api/v1/");
            System.setProperty("cloak.token_url", server.url() + "token");
            System.setProperty("layer.url", server.url() + "layer/");
        }
        // Touching Utils runs its static initialisation now, after the properties are set. It also
        // fails at once if base_url is null.
        Utils.base_url.length();
    }

    @Before
    public void device() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A new process has no snackbar of an earlier test still waiting to be dismissed before the next shows.
        Field snackbars = Class.forName("android.support.design.widget.SnackbarManager").getDeclaredField("sSnackbarManager");
        snackbars.setAccessible(true);
        // Clearing the static instance makes the next snackbar use a new manager.
        snackbars.set(null, null);
        // Granting the permissions makes the last-known-location lookup succeed instead of
        // throwing SecurityException.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(LAT);
        fix.setLongitude(LNG);
        shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        // Static state left by the previous test is reset here.
        Geocoding.nothing = false;
        HomeActivity.list_follow.clear();
        HomeActivity.list_pending.clear();
        HomeActivity.username = null;
    }

    /** Lets the app's queued background tasks end here, so none of them acts in the next test. */
    @After
    public void finishBackgroundWork() throws Exception {
        for (int pass = 0; pass < 3; pass++) { // a task's end may start the next (a post, the profile, the feed)
            final boolean[] done = {false};
            // execute() runs tasks one after another, so this no-op ends only after the tasks
            // queued before it.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... nothing) {
                    return null;
                }

                @Override
                protected void onPostExecute(Void nothing) {
                    done[0] = true;
                }
            }.execute();
            waitFor(() -> done[0]);
        }
    }

    /** Runs the main looper and waits (up to 20 s) until the condition holds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // Idling runs posted main-thread work, including onPostExecute callbacks.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                if (condition.call()) return;
            } catch (RuntimeException notYet) {
                // a view or value the app has not made yet
            }
            Thread.sleep(25);
        }
        fail("timed out waiting");
    }

    /** Launches the app as its launcher does and waits until the home screen has its profile and feed. */
    public static ActivityController<HomeActivity> launchHome() throws Exception {
        final ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        final TextView drops = (TextView) home.get().findViewById(R.id.txt_drops);
        final String loading = home.get().getString(R.string.loading);
        // Waits until the profile has set the username and the drops count no longer shows the
        // loading text.
        waitFor(() -> HomeActivity.username != null && !drops.getText().toString().equals(loading));
        return home;
    }

    /** Another user of the service, made through the server's own endpoints; returns its auth code. */
    public static String otherUser(String device) {
        return server.auth(device);
    }

    public static String call(String authCode, String path, String... fieldsAndValues) {
        Map<String, String> fields = new HashMap<>();
        // The arguments alternate name and value. An odd count throws on the last name.
        for (int i = 0; i < fieldsAndValues.length; i += 2) fields.put(fieldsAndValues[i], fieldsAndValues[i + 1]);
        return server.call(authCode, path, fields);
    }

    /** The chat user id of an account: its username, capitalised (as HomeActivity.createConversation makes it). */
    public static String chatId(String authCode) {
        String name = server.usernameOf(authCode);
        // An empty username throws StringIndexOutOfBoundsException.
        return Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    public static String text(View root, int id) {
        // The id must name a TextView in root; otherwise the cast or the lookup throws.
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
