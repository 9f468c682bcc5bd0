/*
 * Lets the user choose a location on a Mapbox map, either by picking a place in the Google Places
 * autocomplete widget or by taking the device's GPS fix, and saves the chosen city and coordinates
 * to the "user_data" preferences when the done action is tapped. onCreate starts the map
 * asynchronously, and onMapReady stores the map and calls setmarker. setmarker picks lat and lng
 * from GPS or from saved preferences, reverse-geocodes them into the city, state and country
 * fields, and draws a marker. The place listener and the current-location button overwrite the
 * shared lat, lng and Utils.city fields, which the done action then writes out. The nested
 * changeLocation task sends latitude, longitude and location to the server and also writes
 * preferences.
 */
package app.cloak;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.cloak.fragments.CustomMapFragment;
import app.cloak.model.ConnectionDetector;
import app.cloak.model.GpsTracker;
import app.cloak.model.JSONParser;
import app.cloak.model.Utils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceSelectionListener;
import com.google.android.gms.location.places.ui.SupportPlaceAutocompleteFragment;
import com.mapbox.mapboxsdk.MapboxAccountManager;
import com.mapbox.mapboxsdk.annotations.Icon;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;

import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class Settings_ChangeLocation extends AppCompatActivity
        implements OnMapReadyCallback {

    MapView mapView;

    /**
     * Static, so it is shared across instances; only setmarker assigns it, and only when GPS can
     * give a location.
     */
    public static LatLng MyLocation;
    private MapboxMap mMap;

    ConnectionDetector con;
    Geocoder geocoder;
    GpsTracker gps;

    /*header*/
    private Toolbar toolbar;
    TextView title;

    ActionBar actionbar;

    Menu newmenu;

    LayoutInflater inflater;

    SharedPreferences prefs;
    MarkerOptions options;
    Button btn_current;

    /**
     * Overlay measurements taken in onWindowFocusChanged; they stay -1 until the window first gets
     * focus.
     */
    private int imageParentWidth = -1;
    private int imageParentHeight = -1;
    private int imageHeight = -1;
    private int centerX = -1;
    private int centerY = -1;
    private View mMarkerParentView;
    private ImageView mMarkerImageView;
    private CustomMapFragment mCustomMapFragment;
    String completeAddress = "";

    List<Address> addresses;

    String add;
    String address;
    String countryname;
    String statename;
    String data2;
    String destlat;
    String destlong;
    double dlat;
    double dlong;
    String reference;
    /**
     * Built from lat and lng at the end of setmarker.
     */
    LatLng CHD = null;
    LatLng UMB = null;
    String key = "YOUR_API_KEY";
    String status = "0";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Mapbox must be started with the access token before setContentView inflates the MapView
        // in the layout.
        MapboxAccountManager.start(this, getString(R.string.access_token));
        setContentView(R.layout.settings_change_location);

        // finish() only schedules closing, so the rest of onCreate still runs after the error
        // dialog is shown.
        if (!isGooglePlayServicesAvailable()) {
            finish();
        }

        // init must come before the button listener below, because init is what assigns
        // btn_current.
        init(savedInstanceState);

        // The autocomplete fragment is declared in the layout, so it can be found by id only after
        // setContentView.
        SupportPlaceAutocompleteFragment autocompleteFragment = (SupportPlaceAutocompleteFragment)
                getSupportFragmentManager().findFragmentById(R.id.place_autocomplete_fragment);
        autocompleteFragment.setOnPlaceSelectedListener(new PlaceSelectionListener() {
            @Override
            public void onPlaceSelected(Place place) {
                Log.i("API", "Place: " + place.getName());
                // Utils.city is what the done action saves under "loc".
                Utils.city = String.valueOf(place.getName());
                // The double fields feed the marker, while the string forms lat and lng are what
                // the done action saves.
                LAT = place.getLatLng().latitude;
                LONG = place.getLatLng().longitude;
                lat = String.valueOf(LAT);
                lng = String.valueOf(LONG);
                // markPlace draws on mMap, so a place chosen before onMapReady has run is not
                // drawn.
                markPlace(new LatLng(LAT, LONG));

            }

            @Override
            public void onError(Status status) {
                Log.i("API", "An error occurred: " + status);
            }

        });

        // Setting current makes setmarker take the GPS fix even when the saved "loc" names another
        // place; setmarker clears the flag again after a successful geocode.
        btn_current.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                current=true;
                setmarker();

            }
        });
    }


    /**
     * Clears every marker, so only the new one shows, then adds one with the ic_map icon and
     * animates the camera to zoom 16 over 2000 ms.
     */
    private void markPlace(LatLng latLng) {
        if (mMap == null) return;
        mMap.clear();
        // The shared options field is only repositioned here; the marker that is drawn is built
        // from a fresh MarkerOptions.
        options.position(latLng);
        IconFactory iconFactory = IconFactory.getInstance(Settings_ChangeLocation.this);
        Drawable iconDrawable = ContextCompat.getDrawable(Settings_ChangeLocation.this, R.mipmap.ic_map);
        Icon icon = iconFactory.fromDrawable(iconDrawable);
        mMap.addMarker(new MarkerOptions()
                .position(latLng)
                .snippet("Current")
                .icon(icon));
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(latLng)
                .zoom(16)
                .build();

        mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 2000, null);

    }

    /**
     * Sets up the MapView, the toolbar, preferences, the button, the GPS tracker and the geocoder,
     * in that order.
     */
    private void init(Bundle savedInstanceState) {

        mapView = (MapView) findViewById(R.id.mapview);
        // MapView needs the activity's lifecycle calls forwarded, and this onCreate pairs with the
        // onResume, onPause and onDestroy overrides below.
        mapView.onCreate(savedInstanceState);
        // This activity is the callback, so onMapReady runs later, once the map has loaded.
        mapView.getMapAsync(this);

        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        TextView title = (TextView) findViewById(R.id.title);

        setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Toolbar.LayoutParams layout_params = new Toolbar.LayoutParams(Toolbar.LayoutParams.WRAP_CONTENT,
                Toolbar.LayoutParams.MATCH_PARENT);
        layout_params.gravity = Gravity.LEFT;

        title.setLayoutParams(layout_params);
        title.setTypeface(Utils.setfontlight(Settings_ChangeLocation.this), Typeface.BOLD);
        title.setText(R.string.location);

        Drawable myIcon = getResources().getDrawable(R.mipmap.ic_back_arrow);
        getSupportActionBar().setHomeAsUpIndicator(myIcon);


        // The same preference file that setmarker reads and the done action writes.
        prefs = getSharedPreferences("user_data", MODE_PRIVATE);
        btn_current = (Button) findViewById(R.id.btn_current);
        options = new MarkerOptions();

        con = new ConnectionDetector(Settings_ChangeLocation.this);
        // setmarker replaces this tracker with a fresh one each time it runs.
        gps = new GpsTracker(Settings_ChangeLocation.this);

        try {
            inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            // If this throws, geocoder stays null, the geocoding call in setmarker throws inside
            // its try, and the user sees the "Unable to get location" toast.
            geocoder = new Geocoder(this, Locale.getDefault());
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "Sorry! unable to create maps", Toast.LENGTH_SHORT).show();
        }

        mMarkerParentView = findViewById(R.id.marker_view_incl);
        mMarkerImageView = (ImageView) findViewById(R.id.marker_icon_view);
    }

    /**
     * Set by the current-location button and read by setmarker.
     */
    boolean current=false;
    /**
     * Works out lat and lng, marks the position and moves the camera. Precedence: a saved "loc" of
     * "Current Location" (or no saved "loc") means GPS, current=true means GPS, otherwise the saved
     * "lat"/"lng".
     */
    private void setmarker() {
        // Uses the tracker that already exists, before the new one below is created.
        if (mMap != null)
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(gps
                    .getLatitude(), gps.getLongitude()), 16));

        gps = new GpsTracker(Settings_ChangeLocation.this);
        if (gps.canGetLocation()) {
            if (prefs.getString("loc", "Current Location") != null) {
                // Example: with "loc" = "Current Location" GPS is used whatever current holds;
                // with "loc" = "Paris" and a saved "lat", the saved pair is used unless current is
                // true.
                if (prefs.getString("loc", "Current Location").equals("Current Location")) {
                    lat = String.valueOf(gps.latitude);
                    lng = String.valueOf(gps.longitude);
                } else if (prefs.getString("lat", null) != null) {
                    if (current) {
                        lat = String.valueOf(gps.latitude);
                        lng = String.valueOf(gps.longitude);
                    } else {
                        lat = prefs.getString("lat", null);
                        lng = prefs.getString("lng", null);
                    }
                }
            }

            Log.i("LAT", "" + lat);
            Log.i("LAT", "" + lng);
            /*get address using latitude and longitude*/
            try {
                // The geocoder uses lat and lng, from GPS or from preferences, so the city
                // matches the stored coordinates.
                addresses = geocoder.getFromLocation(Double.parseDouble(lat), Double.parseDouble(lng), 1);
                // The result is discarded, but get(0) throws on an empty result list, which sends
                // control to the catch.
                addresses.get(0).getAddressLine(0);

                String city = addresses.get(0).getLocality();
                state = addresses.get(0).getAdminArea();
                country = addresses.get(0).getCountryName();
                String subLocality = addresses.get(0).getSubLocality();
                knownName = addresses.get(0).getFeatureName();
                Log.i("Suburb: ", subLocality + knownName + city);
                System.out.println("Location" + state + "," + country);
                // When current is true the city becomes the literal "Current Location", so the
                // next setmarker run without the button follows the GPS branch again.
                if (current)  Utils.city=city="Current Location";
                else Utils.city=city;
                if (current) lat = String.valueOf(gps.latitude);
                if (current) lng = String.valueOf(gps.longitude);
                // Cleared so that later calls, such as the one from onMapReady, fall back to the
                // saved preferences.
                if(current) current=false;
                // These three fields are what the changeLocation task sends.
                location=city;
                latitude=lat;
                longitude=lng;
                System.out.println("Location in change location::"+location+" , "+latitude+" , "+longitude);
            } catch (Exception e) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(getApplicationContext(),"Unable to get location", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        } else {
            // can't get location
            // GPS or Network is not enabled
            Log.i("No LAT", "no");
        }

        // With no fix and nothing saved, lat and lng are null and CHD stays unset.
        if (lat != null)
            CHD = new LatLng(Double.parseDouble(lat),
                    Double.parseDouble(lng));
        countryname = country;
        address = knownName + " , " + statename + " , " + countryname;

        // Without a fix, MyLocation keeps its earlier static value and a toast is shown.
        if (gps.canGetLocation()) {
            MyLocation = new LatLng(Double.parseDouble(lat), Double.parseDouble(lng));
        } else {
            Toast.makeText(getApplicationContext(), "Unable to get location", Toast.LENGTH_LONG).show();
        }

        try {
        // Called from the button before the map is ready, mMap is still null and nothing is drawn.
        if (mMap != null) {
            IconFactory iconFactory = IconFactory.getInstance(Settings_ChangeLocation.this);
            Drawable iconDrawable = ContextCompat.getDrawable(Settings_ChangeLocation.this, R.mipmap.ic_map);
            Icon icon = iconFactory.fromDrawable(iconDrawable);
            // Unlike markPlace, this adds a marker without clearing the map, so earlier markers
            // stay.
            mMap.addMarker(new MarkerOptions()
                    .position(MyLocation)
                    .snippet("Current").icon(icon));
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(MyLocation, 16));
        }
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Unable to get location", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns true only on SUCCESS; any other status shows the Play Services error dialog with
     * request code 0.
     */
    private boolean isGooglePlayServicesAvailable() {
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (status == ConnectionResult.SUCCESS) {
            return true;
        } else {
            GooglePlayServicesUtil.getErrorDialog(status, this, 0).show();
            return false;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Each lifecycle override forwards the matching call to the MapView after the superclass
        // call.
        mapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }


    /**
     * LAT and LONG come from the autocomplete choice; lat and lng are filled by both the
     * autocomplete listener and setmarker.
     */
    double LAT, LONG;
    String lat, lng, location, longitude, latitude;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        newmenu = menu;
        getMenuInflater().inflate(R.menu.menu_done, newmenu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {

            case android.R.id.home:
                onBackPressed();
                handled = true;
                break;

            // commit writes synchronously, so the values are stored before finish(). Example:
            // after picking a place at 30.7, 76.7, "lat" holds "30.7" and "lng" holds "76.7", and
            // the next setmarker reads them. A null lat removes the key.
            case R.id.action_done:
                    HomeActivity.change_loc = true;
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putString("loc", Utils.city);
                    edit.putString("lat", lat);
                    edit.putString("lng", lng);
                    edit.commit();

                    finish();



                handled = true;
                break;
        }

        return handled;
    }

    String knownName;
    /*location details*/
    String city, state, country;

    /**
     * Runs after layout, when the views have real sizes. Example: a 1000×1600 parent with an 80 px
     * icon gives centerX 500 and centerY 840.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        imageParentWidth = mMarkerParentView.getWidth();
        imageParentHeight = mMarkerParentView.getHeight();
        imageHeight = mMarkerImageView.getHeight();

        centerX = imageParentWidth / 2;
        centerY = imageParentHeight / 2 + imageHeight / 2;
    }

    /**
     * setmarker needs mMap, so the first marker is drawn from here.
     */
    @Override
    public void onMapReady(MapboxMap mapboxMap) {
        mMap = mapboxMap;
        setmarker();
    }


    /**
     * Shows a dialog the user cannot cancel, sends the location in the background, then stores
     * Utils.city, Utils.lat and Utils.lng and closes the screen if the response has "success".
     */
    class changeLocation extends AsyncTask<String, Void, String> {
        String response;
        ProgressDialog dia;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dia = new ProgressDialog(Settings_ChangeLocation.this);
            dia.setMessage("Updating Location...");
            dia.setCancelable(false);
            dia.show();
        }

        @Override
        protected String doInBackground(String... params) {
            System.out.println("location is::" + latitude +" " +longitude+ " " + location);
            JSONParser json = new JSONParser();
            // Runs on the background thread, so the network call stays off the UI thread.
            response = json.changeLocation(Utils.update_location, latitude, longitude, location);
            System.out.println("response is::" + response);
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                dia.dismiss();
                // Preferences are written before the response is parsed, so they are stored even
                // when the server call fails.
                SharedPreferences.Editor edit = prefs.edit();
                edit.putString("loc", Utils.city);
                // Uses Utils.lat and Utils.lng, not this activity's lat and lng.
                edit.putString("lat", String.valueOf(Utils.lat));
                edit.putString("lng", String.valueOf(Utils.lng));
                edit.commit();
                // A null or non-JSON response throws here; the empty catch swallows it and the
                // activity stays open.
                JSONObject obj = new JSONObject(response);
                System.out.println("josn obj::" + obj);
                if (obj.has("success")) {
                    finish();
                }
            } catch (Exception e) {

            }


        }
    }
}
