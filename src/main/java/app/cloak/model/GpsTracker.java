package app.cloak.model;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * Reads the last known location once, when built: the GPS provider first, else the network
 * provider. With no permission or no fix, canGetLocation() is false and the coordinates stay 0.
 */
public class GpsTracker {

    private final Context mContext;
    LocationManager locationManager;
    Location location;
    boolean canGetLocation = false;

    public double latitude;
    public double longitude;

    public GpsTracker(Context context) {
        this.mContext = context;
        // The location is read once, here. Later calls return the same values, so a newer fix
        // needs a new GpsTracker.
        getLocation();
    }

    private void getLocation() {
        locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        // Without a location service, canGetLocation stays false.
        if (locationManager == null) {
            return;
        }
        // GPS is preferred. The network provider is asked only when GPS has no last fix.
        location = lastKnown(LocationManager.GPS_PROVIDER);
        if (location == null) {
            location = lastKnown(LocationManager.NETWORK_PROVIDER);
        }
        if (location != null) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            canGetLocation = true;
        }
    }

    private Location lastKnown(String provider) {
        try {
            // Returns a cached fix and requests none, so the fix may be old or absent.
            return locationManager.getLastKnownLocation(provider);
        } catch (SecurityException e) {
            // Location permission not granted.
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            // The device has no such provider.
            e.printStackTrace();
        }
        // Null covers a missing permission, a missing provider and no fix.
        return null;
    }

    public boolean canGetLocation() {
        return canGetLocation;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
