package app.cloak;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class HomeTest extends AppHost {

    @Test
    public void startRegistersTheDeviceAndShowsTheDropsNearby() throws Exception {
        ActivityController<HomeActivity> home = launchHome();
        HomeActivity activity = home.get();
        assertNotNull(activity.getSharedPreferences("user_data", 0).getString("auth_code", null));
        assertEquals("No drops near you", text(activity.getWindow().getDecorView(), R.id.txt_drops));
    }
}
