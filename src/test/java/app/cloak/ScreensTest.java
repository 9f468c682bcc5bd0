/*
 * Robolectric tests of home's location button, the location-setting screen and home's slider menu.
 * The Geocoding place table is seeded with one searchable place before each test. The chosen place
 * is saved to the "user_data" preferences under loc, lat and lng, and HomeActivity.change_loc is
 * set. Home reads the place into MyLocation and the drops line when it resumes. openLocation
 * mirrors home starting the screen; search drives the place-search box and waits for its result.
 */
package app.cloak;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Home's slider menu and its location screen. */
public class ScreensTest extends AppHost {

    @Before
    public void hamburgIsAPlace() {
        // Keyed by the lower-case text the tests type; search looks the place up again by that
        // same key.
        Geocoding.PLACES.put("hamburg", Geocoding.place("Hamburg", 53.55, 9.99));
    }

    @Test
    public void locationButtonSavesASearchedPlaceAndHomeShowsIt() throws Exception {
        ActivityController<HomeActivity> home = launchHome();
        ActivityController<Settings_ChangeLocation> screen = openLocation(home);
        search(screen.get(), "hamburg");
        screen.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_done));
        assertTrue(screen.get().isFinishing());
        SharedPreferences prefs = home.get().getSharedPreferences("user_data", 0);
        assertEquals("Hamburg", prefs.getString("loc", null));
        assertEquals("53.55", prefs.getString("lat", null));
        assertEquals("9.99", prefs.getString("lng", null));
        // The flag tells home that the location changed while it was paused.
        assertTrue(HomeActivity.change_loc);

        // Home takes the saved place on resume, not the GPS fix.
        home.resume();
        assertEquals(53.55, HomeActivity.MyLocation.getLatitude(), 0);
        assertEquals(9.99, HomeActivity.MyLocation.getLongitude(), 0);
        // With a named place, the drops line uses the place's name.
        assertEquals("No drops in Hamburg", text(home.get().getWindow().getDecorView(), R.id.txt_drops));

        screen = openLocation(home); // the saved place is looked up again, not the GPS fix
        // Done without a new search must keep the saved place.
        screen.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_done));
        assertEquals("Hamburg", prefs.getString("loc", null));
    }

    @Test
    public void theLocationScreenTakesTapsBeforeItsMapAndWithoutAFix() throws Exception {
        // Only created and started, not resumed, so the tap and the search arrive before the map
        // is ready and must not fail.
        ActivityController<Settings_ChangeLocation> screen = Robolectric.buildActivity(Settings_ChangeLocation.class).create().start();
        screen.get().findViewById(R.id.btn_current).performClick();
        search(screen.get(), "hamburg");
        screen.resume().visible();
        shadowOf(Looper.getMainLooper()).idle();

        // With no last GPS fix and no saved place, the screen can only report that it has no
        // location.
        shadowOf((LocationManager) screen.get().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        Robolectric.buildActivity(Settings_ChangeLocation.class).setup(); // nothing saved yet
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Unable to get location", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void currentPlaceTakesTheGpsFixOverASavedPlace() throws Exception {
        ActivityController<HomeActivity> home = launchHome();
        ActivityController<Settings_ChangeLocation> screen = openLocation(home);
        search(screen.get(), "hamburg");
        screen.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_done));
        home.resume();

        screen = openLocation(home);
        // The current-place button swaps the saved Hamburg for the GPS fix, whose values LAT and
        // LNG come from the base class.
        screen.get().findViewById(R.id.btn_current).performClick();
        screen.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_done));
        SharedPreferences prefs = home.get().getSharedPreferences("user_data", 0);
        assertEquals("Current Location", prefs.getString("loc", null));
        assertEquals(String.valueOf(LAT), prefs.getString("lat", null));
        assertEquals(String.valueOf(LNG), prefs.getString("lng", null));
        home.resume();
        assertEquals(LAT, HomeActivity.MyLocation.getLatitude(), 0);
        // Polled, because the drops line for the GPS fix may update after the resume returns.
        waitFor(() -> text(home.get().getWindow().getDecorView(), R.id.txt_drops).endsWith("near you"));
    }

    @Test
    public void sliderMenuRowsStartTheirScreens() throws Exception {
        HomeActivity home = launchHome().get();
        View slider = home.findViewById(R.id.ll_fragment);
        // The slider rows exist only once the slider's content has loaded.
        waitFor(() -> home.findViewById(R.id.ll_profile) != null);
        int[] rows = {R.id.ll_profile, R.id.ll_explore, R.id.ll_activity, R.id.ll_settings};
        Class<?>[] screens = {ProfileActivity.class, ExploreActivity.class, UserActivity.class, SettingsActivity.class};
        for (int i = 0; i < rows.length; i++) {
            // Drains earlier intents so the next started intent is the one the row click caused.
            while (shadowOf(home).getNextStartedActivity() != null) {
                // screens home started by itself (a badge)
            }
            home.findViewById(R.id.ll_toggle).performClick();
            assertEquals(View.VISIBLE, slider.getVisibility());
            home.findViewById(rows[i]).performClick();
            // Each row closes the slider before starting its screen.
            assertEquals(View.GONE, slider.getVisibility());
            Intent started = shadowOf(home).getNextStartedActivity();
            assertNotNull(started);
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
        }

        // Feedback: Facebook's AppInviteDialog cannot show here (no Facebook app, no web fallback), so nothing opens.
        home.findViewById(R.id.ll_toggle).performClick();
        home.findViewById(R.id.ll_feedback).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(home).getNextStartedActivity());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertNull(ShadowDialog.getLatestDialog());
        // Nothing ran, so the slider is not closed either.
        assertEquals(View.VISIBLE, slider.getVisibility());
    }

    /** Home's location button; the screen once its map has placed the GPS fix. */
    static ActivityController<Settings_ChangeLocation> openLocation(ActivityController<HomeActivity> home) throws Exception {
        // Earlier intents are drained so the intent read next comes from the location button.
        while (shadowOf(home.get()).getNextStartedActivity() != null) {
            // screens home started by itself (a badge)
        }
        home.get().findViewById(R.id.img_location).performClick();
        Intent intent = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(Settings_ChangeLocation.class.getName(), intent.getComponent().getClassName());
        // Home is paused as it would be behind the new screen, so the later `home.resume()` calls
        // replay a return to it.
        home.pause();
        // Built from home's own intent, so any extras home put reach the screen.
        ActivityController<Settings_ChangeLocation> screen = Robolectric.buildActivity(Settings_ChangeLocation.class, intent).setup();
        // Runs the work the setup posted to the main looper, such as the map placing the fix,
        // before the screen is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /** Types a place into the search box and presses the keyboard's search key; waits for the place found. */
    static void search(Activity screen, String place) throws Exception {
        // The autocomplete fragment's view is assumed to hold its text box as the first child.
        View box = ((android.support.v4.app.FragmentActivity) screen).getSupportFragmentManager()
                .findFragmentById(R.id.place_autocomplete_fragment).getView();
        EditText edit = (EditText) ((ViewGroup) box).getChildAt(0);
        edit.setText(place);
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The typed key and the feature name differ, as in "hamburg" and "Hamburg", so the wait
        // only ends once the found place has replaced the typed text. A key missing from PLACES
        // fails here.
        String name = Geocoding.PLACES.get(place).getFeatureName();
        waitFor(() -> edit.getText().toString().equals(name));
    }
}
