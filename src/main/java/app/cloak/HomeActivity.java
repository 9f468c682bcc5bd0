/*
 * Runs the home map screen: it starts Mapbox and SendBird, binds the views, waits for the map
 * through onMapReady, and starts background tasks over the network. In onCreate it fetches an auth
 * code when none is stored, the social badge, the interactions and the Layer login, and each
 * onResume reloads the profile, the unread count and the followers. get_profile is the hub of the
 * refresh chain: it stores profile values in the user_data preferences and in public static
 * fields, switches the cloak menu between posting and removal mode by the posts value, and half a
 * second later starts get_feed, which replaces datalist and redraws one marker per drop. Button
 * handlers set Utils.cat and shared flags such as post, fragmentOpen, cloakState and cloakMenuOpen
 * before starting that chain, while new_post and cloak create or remove the user's drop and then
 * refresh. Between onResume and onPause a Timer polls the Layer unread count and signals a handler
 * that swaps the message icon.
 */
package app.cloak;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.cloak.fragments.CustomMapFragment;
import app.cloak.fragments.SliderFragment;
import app.cloak.messenger.ConversationsListActivity;
import app.cloak.messenger.DemoAuthenticationProvider;
import app.cloak.messenger.MessagesListActivity;
import app.cloak.messenger.util.AuthenticationProvider;
import app.cloak.messenger.util.Log;
import app.cloak.model.ActivityStack;
import app.cloak.model.CircleLayout;
import app.cloak.model.CircularImageView;
import app.cloak.model.DataBaseHelper;
import app.cloak.model.FeedbackModel;
import app.cloak.model.GpsTracker;
import app.cloak.model.ImagesModel;
import app.cloak.model.JSONParser;
import app.cloak.model.MapWrapperLayout;
import app.cloak.model.ModelFollow;
import app.cloak.model.ModelInteraction;
import app.cloak.model.StringList;
import app.cloak.model.Utils;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.layer.atlas.adapters.AtlasConversationsAdapter;
import com.layer.sdk.exceptions.LayerConversationException;
import com.layer.sdk.messaging.Conversation;
import com.layer.sdk.messaging.ConversationOptions;
import com.layer.sdk.messaging.MessagePart;
import com.layer.sdk.messaging.Metadata;
import com.layer.sdk.policy.Policy;
import com.layer.sdk.query.CompoundPredicate;
import com.layer.sdk.query.Predicate;
import com.layer.sdk.query.Query;
import com.mapbox.mapboxsdk.MapboxAccountManager;
import com.mapbox.mapboxsdk.annotations.Icon;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.onesignal.OneSignal;
import com.sendbird.android.SendBird;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

public class HomeActivity extends AppCompatActivity implements MapWrapperLayout.OnDragListener, OnMapReadyCallback,
        SliderFragment.OnSettingsSelectedListener,SliderFragment.onNotification {

    /**
     * Profile values shared as public statics. get_profile and layer_login overwrite user_id,
     * username and the rest from the profile response, and get_auth sends device_id, which the
     * OneSignal callback in onCreate fills. Being static, they keep the last values across
     * activity instances until something overwrites them.
     */
    public static String user_id, username, name, device_id, aboutme,sendbird_accesstoken;
    /**
     * Members shown in the ring popup. The marker click handler in get_feed clears it and inserts
     * the tapped drop's owner at index 0, and setdata reads entry 0 for the avatar and name and
     * uses the list size to place the join slot.
     */
    public static ArrayList<ImagesModel> members_list = new ArrayList<>();
    /**
     * Public static message and notification icons. The handler created in onResume switches
     * img_lock to the unread variant, onResume and get_unread toggle img_notify, and releaseMemory
     * sets img_lock back to null.
     */
    public static ImageView img_lock,img_notify;
    /**
     * Map centre for the own-location marker and for camera moves. It is rebuilt from the GPS fix
     * or from the saved lat and lng preferences by each refresh, by setmarker and by a location
     * change in onResume, and get_feed places the ic_map marker here.
     */
    public static LatLng MyLocation;
    /**
     * Usernames the server lists as followers and as pending requests. onResume clears both before
     * starting get_followers, because that task only appends; without the clear each resume would
     * add the same names again.
     */
    public static StringList list_follow = new StringList(), list_pending = new StringList();
    /**
     * Static because the static startTimer schedules on it. onPause cancels it and installs a
     * fresh Timer, since a cancelled java.util.Timer refuses any further schedule call; onResume
     * then schedules on the new one.
     */
    private static Timer timer;
    public static String avatar_url;
    /**
     * Application id handed to SendBird.init at the start of onCreate.
     */
    public static String appId = "YOUR_SENDBIRD_APP_ID";
    /**
     * Drops from the most recent feed response. get_feed clears and refills it and places one
     * marker per entry; the marker click handler scans it to find the drop under a tapped marker.
     */
    public static ArrayList<FeedbackModel> datalist = new ArrayList<>();
    public static ArrayList<FeedbackModel> fblist = new ArrayList<FeedbackModel>();
    public static ArrayList<FeedbackModel> instalist = new ArrayList<FeedbackModel>();
    public static ArrayList<FeedbackModel> twitterlist = new ArrayList<FeedbackModel>();
    public static ArrayList<ModelFollow> detail_list = new ArrayList<>();
    LinearLayout ll_splash, ll_passcode, ll_cloak, ll_cloak_menu, ll_loc_btn, ll_cloak_btn, ll_msg_btn, ll_fragment, ll_categories, ll_category, ll_following, ll_fb, ll_twitter, ll_cat_insta,
            ll_men, ll_women, ll_initiator, ll_paltinum, ll_superstar, ll_trendsetter, ll_close, ll_all, ll_share, ll_name, ll_drops;
    TextView txt_drops, txt_passcode, txt_share, txt_cloak;
    ImageView img_location, img_passcode, img_cloak, img_share, img_set_loc, img_cloak_menu, img_refresh, imgrotate;
    CircularImageView img_profile;
    TextView title, txt1, txt2, txt3, txt4, txt5, txt6, txt7, txt9, txt10, txt11, txt12, txt_uname, uname;
    RelativeLayout ll_title, ll_toggle;
    /**
     * Per-screen post state: passcode stays "0" unless the passcode dialog stores typed text;
     * share_type is "0" for Everyone and "1" for Followers as set by ll_share; lat and lng hold
     * coordinates as strings for requests and map moves; date_time is the interaction cursor, "0"
     * before any is stored.
     */
    String response, prv_pub_type, passcode = "0", share_type = "0", lat, lng, date_time = "0";
    Animation slide_in, slide_out, animFadeout, animFadein, animZoomIn;
    JSONObject jobj;
    String fb_accessToken;
    JSONArray jarr;
    private MapboxMap mMap;
    /**
     * showTapToRefresh alternates the title text on each 4-second tick. post works as a handshake:
     * when true, get_profile skips its loading overlay and get_feed dismisses the progress dialog
     * and sets it back to false.
     */
    boolean checked = false,showTapToRefresh = true, post = false;
    ProgressDialog dia;
    /**
     * 0/1 flags for whether the category panel and the cloak menu are visible; page is overwritten
     * with the server's page plus one by get_feed and get_interaction.
     */
    public static int categoriesOpen = 0, cloakMenuOpen = 0, page = 1;
    private CustomMapFragment mCustomMapFragment;
    /**
     * Static so the static selectDate can open the local database; created in init.
     */
    public static DataBaseHelper myDbHelper;
    List<Address> addresses;
    /**
     * Most recently added map marker; get_feed reassigns it for every marker it adds.
     */
    public static Marker marker;
    Geocoder geocoder;
    GpsTracker gps;
    /**
     * Twelve ring angles, 0 to 330 in 30-degree steps, filled by getrotateview.
     */
    ArrayList<Integer> angles = new ArrayList<>();
    /**
     * from keeps the end angle of the last rotation started by animation; noOfDrops counts drops
     * in the latest feed whose owner differs from the stored u_id.
     */
    int from = 0,noOfDrops=0;
    CircleLayout circleLayout;
    Dialog screenDialog;
    GifImageView gif_image;
    RelativeLayout view_rotation;
    /**
     * change_loc asks onResume to move the camera to the saved lat and lng and rewrite the drops
     * label, after which onResume sets it back to false. unread decides whether onResume shows or
     * hides the notification dot.
     */
    public static boolean change_loc = false, unread = false;
    /**
     * Local table that insert writes, deleteDataBase empties and selectDate reads the last
     * date_time from.
     */
    public static String TABLE_NAME = "Activity";
    JSONParser parser;
    MapView mapView;
    ProgressBar progressBar;
    /**
     * UI state flags. fragmentOpen is 1 while the slider panel is shown. shareState 1 pairs with
     * share_type "0", passcodeState 1 means no passcode is asked before posting, and cloakState 1
     * means the cloak button posts a new drop while 0 means it offers removal through dropdialog.
     */
    int fragmentOpen = 0, shareState = 1, passcodeState = 1, cloakState = 1;
    /**
     * Profile fields from get_profile. posts decides the mode: "0" shows the posting controls and
     * only the own-location marker, any other value shows the removal control and every drop on
     * the map.
     */
    String posts, cloaked_noti, follow_notifi,followers_count;
    private Tracker mTracker;
    /**
     * Static so the static TimerTask can post to it. onResume replaces it on each resume and
     * releaseMemory clears it.
     */
    private static Handler mHandler;
    /**
     * Markers added by get_feed for the current drops, in datalist order; cleared together with
     * the map.
     */
    public List<Marker> markerList = new ArrayList<Marker>();
    /**
     * Name of the database file that insert opens directly with openOrCreateDatabase.
     */
    String DB_NAME = "cloak";
    SharedPreferences prefs;
    ArrayList<ModelInteraction> data_list = new ArrayList<>();
    /**
     * Handle that insert opens and closes for each row it writes.
     */
    SQLiteDatabase database;
    /**
     * Screen width in pixels measured in init; getRoundedCornerBitmap uses it to pick thumbnail
     * sizes.
     */
    int width;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Mapbox needs its account manager started with the access token before setContentView
        // inflates the layout that contains the MapView.
        MapboxAccountManager.start(this, getString(R.string.access_token));
        SendBird.init(this, appId);
        setContentView(R.layout.activity_home);
        // Fresh timer for this instance; onResume schedules the unread poll on it.
        timer = new Timer();

        // finish() only asks for the activity to close; onCreate keeps running to its end, so the
        // setup below still executes when Play services are missing.
        if (!isGooglePlayServicesAvailable()) {
            finish();
        }
        // Registers this activity so onBackPressed can finish every tracked activity; onDestroy
        // removes it again.
        ActivityStack.activity.add(this);
        // init must run first: it binds the views, prefs and database helper that initilizeMap,
        // getrotateview, the network tasks and onClicks all use.
        init(savedInstanceState);
        initilizeMap();
        // Binds the ring popup views, including view_rotation, which onResume and the click
        // handlers hide; without this call those lookups would be null.
        getrotateview();

        // The OneSignal player id lands in device_id asynchronously; get_auth sends whatever value
        // device_id holds when its background work runs.
        OneSignal.idsAvailable(new OneSignal.IdsAvailableHandler() {
            @Override
            public void idsAvailable(String userId, String registrationId) {
                device_id = userId;
                System.out.println("playerid in yourAppclass::" + device_id);
                if (registrationId != null)
                    System.out.println("registrationId:" + registrationId);
            }
        });

        if (!Utils.isNetworkConnected(this)) {
            Utils.conDialog(this);
        } else {
            // An auth code is requested only when none has been stored yet; get_auth also marks
            // the user as first-time so get_profile shows the info badge dialog once.
            if (prefs.getString("auth_code",null) == null)
                new get_auth().execute();
            new update_social().execute();
            // Empties the local interaction table, then get_interaction refetches with date_time
            // still at its initial "0".
            deleteDataBase(TABLE_NAME);
            new get_interaction(date_time).execute();
            // Fetches the profile and authenticates the Layer client if it is not authenticated
            // yet.
            new layer_login().execute();
        }
        // Title rotation loop: when posts is "0" the title reads reveal_map; otherwise each tick
        // alternates between the tap-to-refresh hint and a greeting. posts is null until
        // get_profile finishes, so equals can throw here; the catch absorbs that and the finally
        // still reschedules.
        final Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    if (posts.equals("0")) {
                        title.setText(getString(R.string.reveal_map));
                    } else {
                        if(showTapToRefresh) {
                            showTapToRefresh = false;
                            title.setText(getResources().getString(R.string.taptorefresh));
                        }
                        else {
                            showTapToRefresh = true;
                            title.setText("Hi " + Capitalize(username));
                        }
                    }
                } catch (Exception e) {
                } finally {
                    // Stops the loop once the activity is destroyed; without this check the
                    // handler would keep posting for a dead activity.
                    if (!isDestroyed())
                        handler.postDelayed(this, 4000);
                }
            }

        };
        handler.postDelayed(runnable, 4000);

        // Listeners are attached last, after every view they touch has been bound.
        onClicks();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // MapView keeps its own camera state and needs the activity's lifecycle calls forwarded to
        // it.
        mapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reports a screen view to the analytics tracker on every start, including returns from
        // other screens.
        mTracker.setScreenName("Home Screen - Android");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    private void init(Bundle savedInstanceState) {
        // The application object must be a OneSignalClass; this cast throws otherwise.
        OneSignalClass application = (OneSignalClass) getApplication();
        mTracker = application.getDefaultTracker();

        dia = new ProgressDialog(this);
        mapView = (MapView) findViewById(R.id.mapview);
        // The MapView must receive onCreate with the saved state before getMapAsync; onMapReady
        // then stores the map and draws the first marker.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);

        // Private preferences file holding auth_code, u_id, uname, loc, lat, lng, first and the
        // tokens; several tasks clear it completely on an error response.
        prefs = getSharedPreferences("user_data", Context.MODE_PRIVATE);
        // Static helper shared with selectDate, insert and deleteDataBase.
        myDbHelper = new DataBaseHelper(getApplicationContext());

        ll_splash = (LinearLayout) findViewById(R.id.ll_splash);
        ll_passcode = (LinearLayout) findViewById(R.id.ll_passcode);
        ll_cloak = (LinearLayout) findViewById(R.id.ll_cloak);
        ll_cloak_menu = (LinearLayout) findViewById(R.id.ll_cloak_menu);
        ll_loc_btn = (LinearLayout) findViewById(R.id.ll_loc_btn);
        ll_cloak_btn = (LinearLayout) findViewById(R.id.ll_cloak_btn);
        ll_msg_btn = (LinearLayout) findViewById(R.id.ll_msg_btn);
        ll_toggle = (RelativeLayout) findViewById(R.id.ll_toggle);
        ll_title = (RelativeLayout) findViewById(R.id.ll_title);
        ll_category = (LinearLayout) findViewById(R.id.ll_category);
        ll_categories = (LinearLayout) findViewById(R.id.ll_categories);
        ll_share = (LinearLayout) findViewById(R.id.ll_share);
        ll_fragment = (LinearLayout) findViewById(R.id.ll_fragment);
        ll_all = (LinearLayout) findViewById(R.id.ll_all);
        ll_following = (LinearLayout) findViewById(R.id.ll_following);
        ll_fb = (LinearLayout) findViewById(R.id.ll_fb);
        ll_cat_insta = (LinearLayout) findViewById(R.id.ll_cat_insta);
        ll_twitter = (LinearLayout) findViewById(R.id.ll_twitter);
        ll_men = (LinearLayout) findViewById(R.id.ll_men);
        ll_women = (LinearLayout) findViewById(R.id.ll_women);
        ll_paltinum = (LinearLayout) findViewById(R.id.ll_paltinum);
        ll_superstar = (LinearLayout) findViewById(R.id.ll_superstar);
        ll_trendsetter = (LinearLayout) findViewById(R.id.ll_trendsetter);
        ll_initiator = (LinearLayout) findViewById(R.id.ll_initiator);
        ll_close = (LinearLayout) findViewById(R.id.ll_close);
        ll_name = (LinearLayout) findViewById(R.id.ll_name);
        ll_drops = (LinearLayout) findViewById(R.id.ll_drops);

        txt_drops = (TextView) findViewById(R.id.txt_drops);
        txt_passcode = (TextView) findViewById(R.id.txt_passcode);
        txt_share = (TextView) findViewById(R.id.txt_share);
        txt_cloak = (TextView) findViewById(R.id.txt_cloak);

        title = (TextView) findViewById(R.id.title);
        txt1 = (TextView) findViewById(R.id.txt1);
        txt2 = (TextView) findViewById(R.id.txt2);
        txt3 = (TextView) findViewById(R.id.txt3);
        txt4 = (TextView) findViewById(R.id.txt4);
        txt5 = (TextView) findViewById(R.id.txt5);
        txt6 = (TextView) findViewById(R.id.txt6);
        txt7 = (TextView) findViewById(R.id.txt7);
        txt9 = (TextView) findViewById(R.id.txt9);
        txt10 = (TextView) findViewById(R.id.txt10);
        txt11 = (TextView) findViewById(R.id.txt11);
        txt12 = (TextView) findViewById(R.id.txt12);
        uname = (TextView) findViewById(R.id.uname);

        // Every label below gets the same basic font; title and uname are also bold.
        txt_drops.setTypeface(Utils.setfontbasic(getApplicationContext()));
        title.setTypeface(Utils.setfontbasic(getApplicationContext()), Typeface.BOLD);
        txt1.setTypeface(Utils.setfontbasic(getApplicationContext()));
        txt2.setTypeface(Utils.setfontbasic(getApplicationContext()));
        txt3.setTypeface(Utils.setfontbasic(getApplicationContext()));
        txt4.setTypeface(Utils.setfontbasic(getApplicationContext()));
        txt5.setTypeface(Utils.setfontbasic(getApplicationContext()));
        txt6.setTypeface(Utils.setfontbasic(getApplicationContext()));
        txt7.setTypeface(Utils.setfontbasic(getApplicationContext()));
        txt9.setTypeface(Utils.setfontbasic(getApplicationContext()));
        txt10.setTypeface(Utils.setfontbasic(getApplicationContext()));
        txt11.setTypeface(Utils.setfontbasic(getApplicationContext()));
        txt12.setTypeface(Utils.setfontbasic(getApplicationContext()));
        uname.setTypeface(Utils.setfontbasic(getApplicationContext()), Typeface.BOLD);

        img_location = (ImageView) findViewById(R.id.img_location);
        img_passcode = (ImageView) findViewById(R.id.img_passcode);
        img_cloak = (ImageView) findViewById(R.id.img_cloak);
        img_share = (ImageView) findViewById(R.id.img_share);
        img_lock = (ImageView) findViewById(R.id.img_lock);
        img_notify = (ImageView) findViewById(R.id.img_notify);
        img_set_loc = (ImageView) findViewById(R.id.img_set_loc);
        img_cloak_menu = (ImageView) findViewById(R.id.img_cloak_menu);
        img_refresh = (ImageView) findViewById(R.id.img_refresh);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        gif_image = (GifImageView) findViewById(R.id.gif_image);

        // animFadeout is one shared instance, and onClicks attaches a listener that hides
        // ll_cloak_menu and resets cloakMenuOpen at its end. Starting it on any view, including
        // ll_categories, therefore also closes the cloak menu.
        animFadeout = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);
        animFadein = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
        animZoomIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.zoom_in);

        AdView mAdView = (AdView) findViewById(R.id.adView);
        // Default ad request with no targeting.
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        mAdView.loadAd(adRequest);
        // Only the x size is kept; it selects the marker thumbnail size in getRoundedCornerBitmap.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        width = size.x;

    }

    /**
     * Attaches every button handler. Most refresh and category handlers check connectivity, set
     * Utils.cat and post, and start get_profile, whose result chain ends in get_feed redrawing the
     * markers.
     */
    private void onClicks() {
        // Opens or closes the slider panel. It first hides the drop popup, and when opening also
        // closes the category panel, so only one overlay stays visible.
        ll_toggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Utils.isNetworkConnected(HomeActivity.this)) {
                    Utils.conDialog(HomeActivity.this);
                } else {
                    view_rotation.clearAnimation();
                    view_rotation.setVisibility(View.GONE);
                    ll_name.setVisibility(View.GONE);
                    ll_drops.setVisibility(View.VISIBLE);

                    // Fading the cloak menu also resets cloakMenuOpen through the shared fade-out
                    // listener.
                    if (cloakMenuOpen == 1) {
                        ll_cloak_menu.startAnimation(animFadeout);
                    }
                    if (fragmentOpen == 0) {
                        if (categoriesOpen == 1) {
                            ll_categories.startAnimation(animFadeout);
                            ll_categories.setVisibility(View.GONE);
                            categoriesOpen = 0;
                        }
                        slide_in = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_in_left);
                        ll_fragment.setVisibility(View.VISIBLE);
                        ll_fragment.startAnimation(slide_in);
                        fragmentOpen = 1;
                    } else {
                        slide_out = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_out_left);
                        ll_fragment.setVisibility(View.GONE);
                        ll_fragment.startAnimation(slide_out);
                        fragmentOpen = 0;
                    }
                }
            }

        });

        // The category row opens the location settings screen, as img_location does.
        ll_category.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               startActivity(new Intent(HomeActivity.this,Settings_ChangeLocation.class));
            }
        });

        // A title tap refreshes only while posts is "1"; in other states it does nothing.
        ll_title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (posts.equals("1")) {
                    post = false;

                    if (cloakMenuOpen == 1) {
                        ll_cloak_menu.startAnimation(animFadeout);
                    }
                    if (!Utils.isNetworkConnected(HomeActivity.this)) {
                        Utils.conDialog(HomeActivity.this);
                    } else {
                        // Without a ready map no refresh happens.
                        if (mMap != null) {
                            Utils.cat = "0";
                            // Location source: the default "Current Location" uses the GPS fix;
                            // otherwise the saved lat and lng are used, and if none are saved the
                            // previous lat and lng stay.
                            if (prefs.getString("loc", "Current Location").equals("Current Location")) {
                                lat = String.valueOf(gps.latitude);
                                lng = String.valueOf(gps.longitude);
                            } else {
                                if (prefs.getString("lat", null) != null) {
                                    lat = prefs.getString("lat", null);
                                    lng = prefs.getString("lng", null);
                                }
                            }
                            MyLocation = new LatLng(Double.parseDouble(lat), Double.parseDouble(lng));
                            // Zoom 10 gives a wider view than the 16 used by img_set_loc and by a
                            // location change.
                            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(MyLocation, 10));
                            // get_profile reloads the profile and then, after a short delay,
                            // get_feed redraws the drops.
                            new get_profile().execute();
                        }
                    }
                }
            }
        });
        img_location.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(HomeActivity.this,Settings_ChangeLocation.class));
            }
        });
        // Same refresh as the title tap, but without requiring posts to be "1".
        img_refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                post = false;
                if (cloakMenuOpen == 1) {
                    ll_cloak_menu.startAnimation(animFadeout);
                }
                if (!Utils.isNetworkConnected(HomeActivity.this)) {
                    Utils.conDialog(HomeActivity.this);
                } else {
                    if (mMap != null) {
                        Utils.cat = "0";
                        if (prefs.getString("loc", "Current Location").equals("Current Location")) {
                            lat = String.valueOf(gps.latitude);
                            lng = String.valueOf(gps.longitude);
                        } else {
                            if (prefs.getString("lat", null) != null) {
                                lat = prefs.getString("lat", null);
                                lng = prefs.getString("lng", null);
                            }
                        }
                        MyLocation = new LatLng(Double.parseDouble(lat), Double.parseDouble(lng));
                        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(MyLocation, 10));
                        new get_profile().execute();
                    }
                }
            }
        });
        // post is set true before get_profile, so its onPreExecute skips the loading overlay; the
        // camera zooms closer, to 16.
        img_set_loc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                post = true;
                if (cloakMenuOpen == 1) {
                    ll_cloak_menu.startAnimation(animFadeout);
                }
                if (!Utils.isNetworkConnected(HomeActivity.this)) {
                    Utils.conDialog(HomeActivity.this);
                } else {
                    if (mMap != null) {
                        Utils.cat = "0";
                        if (prefs.getString("loc", "Current Location").equals("Current Location")) {
                            lat = String.valueOf(gps.latitude);
                            lng = String.valueOf(gps.longitude);
                        } else {
                            if (prefs.getString("lat", null) != null) {
                                lat = prefs.getString("lat", null);
                                lng = prefs.getString("lng", null);
                            }
                        }
                        MyLocation = new LatLng(Double.parseDouble(lat), Double.parseDouble(lng));
                        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(MyLocation, 16));
                        new get_profile().execute();
                    }
                }
            }
        });
        // Toggles the cloak menu after closing the drop popup, the category panel and the slider,
        // so the menu is the only open overlay.
        ll_cloak_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                view_rotation.clearAnimation();
                view_rotation.setVisibility(View.GONE);
                ll_name.setVisibility(View.GONE);
                ll_drops.setVisibility(View.VISIBLE);

                if (categoriesOpen == 1) {
                    ll_categories.startAnimation(animFadeout);
                    ll_categories.setVisibility(View.GONE);
                    categoriesOpen = 0;
                }
                if (fragmentOpen == 1) {
                    slide_out = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_out_left);
                    ll_fragment.startAnimation(slide_out);
                    ll_fragment.setVisibility(View.GONE);
                    fragmentOpen = 0;
                }

                if (cloakMenuOpen == 0) {
                    ll_cloak_menu.startAnimation(animFadein);
                    ll_cloak_menu.setVisibility(View.VISIBLE);
                    cloakMenuOpen = 1;
                } else {
                    // Closing relies on the fade-out listener to hide the menu and set
                    // cloakMenuOpen back to 0.
                    ll_cloak_menu.startAnimation(animFadeout);
                }
            }
        });
        // Runs at the end of every use of animFadeout, whatever view it was started on.
        animFadeout.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                ll_cloak_menu.setVisibility(View.GONE);
                cloakMenuOpen = 0;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        // Flips between Everyone (shareState 1, share_type "0") and Followers (shareState 0,
        // share_type "1"); new_post sends share_type with the drop.
        ll_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (shareState == 0) {
                    img_share.setImageResource(R.mipmap.ic_disabled);
                    txt_share.setText(getString(R.string.Everyone));
                    shareState = 1;
                    share_type = "0";
                } else {
                    img_share.setImageResource(R.mipmap.ic_enabled);
                    txt_share.setText(getString(R.string.Followers));
                    shareState = 0;
                    share_type = "1";
                }
            }
        });
        // passcodeState 0, shown with the locked icon, makes the cloak button ask for a passcode
        // before posting; 1 posts without one.
        ll_passcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (passcodeState == 0) {
                    img_passcode.setImageResource(R.mipmap.ic_unlocked);
                    txt_passcode.setText(getString(R.string.disabled));
                    passcodeState = 1;
                } else {
                    img_passcode.setImageResource(R.mipmap.ic_locked);
                    txt_passcode.setText(getString(R.string.enabled));
                    passcodeState = 0;
                }
            }
        });

        // Main post or remove action. With cloakState 0 a drop is in place and dropdialog confirms
        // its removal; otherwise a new drop is posted at the GPS position, not at a saved
        // location, either directly or after the passcode dialog when passcodeState is 0.
        ll_cloak.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cloakState == 0) {
                    dropdialog();
                } else {
                    mTracker.send(new HitBuilders.EventBuilder().setCategory("Event").setAction(getResources().getString(R.string.slidetounlock_label)).setLabel(getResources().getString(R.string.slidetounlock_label)).build());
                    if (!Utils.isNetworkConnected(HomeActivity.this)) {
                        Utils.conDialog(HomeActivity.this);
                    } else {
                        if (passcodeState == 0)
                            ShowDialog("Lock", "", "");
                        else {
                            // Coordinates come from the GpsTracker that setmarker creates, so this
                            // path needs onMapReady to have run at least once.
                            lat = String.valueOf(gps.latitude);
                            lng = String.valueOf(gps.longitude);
                            checked = true;
                            new new_post().execute();
                        }

                    }
                }
                // The menu fades out after either branch, which also resets cloakMenuOpen.
                ll_cloak_menu.startAnimation(animFadeout);
            }
        });
        ll_msg_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HomeActivity.this, ConversationsListActivity.class);
                startActivity(intent);
            }
        });
        // Category filters: each handler stores a code in Utils.cat, "0" here for all drops, up to
        // "10" for ll_initiator. The codes match the color_category values get_feed maps to marker
        // icons, for example "2" to ic_facebook.
        ll_all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                post = false;
                if (!Utils.isNetworkConnected(HomeActivity.this)) {
                    Utils.conDialog(HomeActivity.this);
                } else {
                    if (mMap != null) {
                        Utils.cat = "0";
                        new get_profile().execute();
                    }
                }
            }
        });
        // Code "1", the value get_feed draws with the ic_following icon.
        ll_following.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                post = false;
                if (!Utils.isNetworkConnected(HomeActivity.this)) {
                    Utils.conDialog(HomeActivity.this);
                } else {
                    if (mMap != null) {
                        Utils.cat = "1";
                        new get_profile().execute();
                    }
                }
            }
        });
        ll_fb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                post = false;
                if (!Utils.isNetworkConnected(HomeActivity.this)) {
                    Utils.conDialog(HomeActivity.this);
                } else {
                    if (mMap != null) {
                        Utils.cat = "2";
                        new get_profile().execute();
                    }
                }
            }
        });
        ll_cat_insta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                post = false;
                if (!Utils.isNetworkConnected(HomeActivity.this)) {
                    Utils.conDialog(HomeActivity.this);
                } else {
                    if (mMap != null) {
                        Utils.cat = "3";
                        new get_profile().execute();
                    }
                }
            }
        });
        ll_twitter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                post = false;
                if (!Utils.isNetworkConnected(HomeActivity.this)) {
                    Utils.conDialog(HomeActivity.this);
                } else {
                    if (mMap != null) {
                        Utils.cat = "4";
                        new get_profile().execute();
                    }
                }
            }
        });
        ll_men.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                post = false;
                if (!Utils.isNetworkConnected(HomeActivity.this)) {
                    Utils.conDialog(HomeActivity.this);
                } else {
                    if (mMap != null) {
                        Utils.cat = "5";
                        new get_profile().execute();
                    }
                }
            }
        });
        ll_women.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                post = false;
                if (!Utils.isNetworkConnected(HomeActivity.this)) {
                    Utils.conDialog(HomeActivity.this);
                } else {
                    if (mMap != null) {
                        Utils.cat = "6";
                        new get_profile().execute();
                    }
                }
            }
        });
        ll_paltinum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                post = false;
                if (!Utils.isNetworkConnected(HomeActivity.this)) {
                    Utils.conDialog(HomeActivity.this);
                } else {
                    if (mMap != null) {
                        Utils.cat = "7";
                        new get_profile().execute();
                    }
                }
            }
        });
        ll_superstar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                post = false;
                if (!Utils.isNetworkConnected(HomeActivity.this)) {
                    Utils.conDialog(HomeActivity.this);
                } else {
                    if (mMap != null) {
                        Utils.cat = "8";
                        new get_profile().execute();
                    }
                }
            }
        });
        ll_trendsetter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                post = false;
                if (!Utils.isNetworkConnected(HomeActivity.this)) {
                    Utils.conDialog(HomeActivity.this);
                } else {
                    if (mMap != null) {
                        Utils.cat = "9";
                        new get_profile().execute();
                    }
                }
            }
        });
        ll_initiator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                post = false;
                if (!Utils.isNetworkConnected(HomeActivity.this)) {
                    Utils.conDialog(HomeActivity.this);
                } else {
                    if (mMap != null) {
                        Utils.cat = "10";
                        new get_profile().execute();
                    }
                }
            }
        });
        // Closes the category panel; the shared fade-out also closes the cloak menu.
        ll_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ll_categories.startAnimation(animFadeout);
                ll_categories.setVisibility(View.GONE);
                categoriesOpen = 0;
            }
        });

    }

    /**
     * Creates the Geocoder that new_post uses for the city name, and requests the map again only
     * if onMapReady has not stored it yet.
     */
    private void initilizeMap() {
        geocoder = new Geocoder(getApplicationContext(), Locale.getDefault());
        if (mMap == null) {
            mapView.getMapAsync(this);
        }
    }

    /**
     * Builds a fresh GpsTracker, which the click handlers and posting later read, then adds the
     * own-location marker and moves the camera to the given zoom. onMapReady calls it with 10.
     */
    private void setmarker(int zoom) {

        gps = new GpsTracker(HomeActivity.this);
        mMap.getUiSettings().setCompassEnabled(false);

        // Without a fix a toast is shown and the camera moves to a fixed point at zoom 6, with no
        // marker added and MyLocation left unchanged.
        if (gps.canGetLocation()) {
            if (prefs.getString("loc", "Current Location") != null) {
                // The default "Current Location" takes the GPS fix; a saved place takes the stored
                // lat and lng.
                if (prefs.getString("loc", "Current Location").equals("Current Location")) {
                    lat = String.valueOf(gps.latitude);
                    lng = String.valueOf(gps.longitude);
                } else {
                    if (prefs.getString("lat", null) != null) {
                        lat = prefs.getString("lat", null);
                        lng = prefs.getString("lng", null);
                    }
                }
            }
            MyLocation = new LatLng(Double.parseDouble(lat), Double.parseDouble(lng));
            IconFactory iconFactory = IconFactory.getInstance(HomeActivity.this);
            Drawable iconDrawable = ContextCompat.getDrawable(HomeActivity.this, R.mipmap.ic_map);
            Icon icon = iconFactory.fromDrawable(iconDrawable);
            // Snippet "Current" tags the own-location marker.
            mMap.addMarker(new MarkerOptions()
                    .position(MyLocation)
                    .snippet("Current")
                    .icon(icon));
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(MyLocation, zoom));

        }
        else{
            Toast.makeText(getApplicationContext(), "Unable to get location", Toast.LENGTH_SHORT).show();
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(39.517534, -101.029198), 6));
        }
    }

    /**
     * Returns true only for SUCCESS; any other status shows Play services' own error dialog with
     * request code 0 and returns false.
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
    public void onDrag(MotionEvent ev) {

    }

    /**
     * Resume path: forwards to the MapView, restarts the unread poll, applies a pending location
     * change, closes the popup and slider and, when online, reloads profile, unread count and
     * followers.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
        ll_cloak_menu.startAnimation(animFadeout);
        // Polling starts with no initial delay; its task posts to mHandler, which is reassigned
        // just below.
        startTimer();
        // Any message from the timer task switches the message icon to the unread variant; the
        // task only sends one when the Layer count is above zero.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                try {
                    img_lock.setImageResource(R.mipmap.ic_msg_g);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        // Runs the Layer count query on the main thread; a count of 0, or an unauthenticated
        // client, restores the plain message icon.
        if (getUnreadCount() <= 0) {
            img_lock.setImageResource(R.mipmap.ic_messages);
        }
        // Only stored coordinates are applied; a missing lat preference leaves the camera as it
        // is, but change_loc is reset either way.
        if (change_loc) {
            if (prefs.getString("lat", null) != null) {
                lat=prefs.getString("lat",null);
                lng=prefs.getString("lng",null);
                MyLocation = new LatLng(Double.parseDouble(prefs.getString("lat", null)), Double.parseDouble(prefs.getString("lng", null)));
                try {
                    if (mMap != null) {
                        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(MyLocation, 16));
                    }
                } catch (Exception ignored) {
                }
            }
            change_loc =false;
            // Resets the drops label to the no-drops text for the saved place until get_feed
            // reports real numbers.
            txt_drops.setText("No " + getResources().getString(R.string.nodrop) + " " + prefs.getString("loc", null));

        }

        view_rotation.clearAnimation();
        view_rotation.setVisibility(View.GONE);
        ll_name.setVisibility(View.GONE);
        ll_drops.setVisibility(View.VISIBLE);

        if (fragmentOpen == 1) {
            slide_out = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_out_left);
            ll_fragment.setVisibility(View.GONE);
            ll_fragment.startAnimation(slide_out);
            fragmentOpen = 0;
        }

        // get_unread runs only while ViewRequestsActivity.accept is false.
        if (!Utils.isNetworkConnected(this)) {
            Utils.conDialog(this);
        } else {
            new get_profile().execute();
            if (!ViewRequestsActivity.accept) {
                new get_unread().execute();
            }
            // Lists are cleared before get_followers appends the fresh server lists.
            list_follow.clear();
            list_pending.clear();
            new get_followers().execute();
        }
        // unread is only read here; the notification dot and the slider's ll_noti1 follow it. The
        // hide branch wraps the slider view access in a try because that static view may not exist
        // yet.
        if (unread) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    img_notify.setVisibility(View.VISIBLE);
                    SliderFragment.ll_noti1.setVisibility(View.VISIBLE);
                }
            });
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    img_notify.setVisibility(View.GONE);
                    try{
                        SliderFragment.ll_noti1.setVisibility(View.GONE);
                    }
                    catch(Exception e){

                    }
                }
            });
        }
    }

    /**
     * Returns the date_time of the last row the query yields from the Activity table, which insert
     * fills from each interaction response. On an empty table moveToLast returns false and
     * getString throws, so the catch returns "0", the same value the first fetch uses.
     */
    public static String selectDate() {
        String date_time;
        try {

            myDbHelper.createDataBase();
            //Open the database
            SQLiteDatabase db = myDbHelper.getReadableDatabase();
            String select = "SELECT * FROM " + TABLE_NAME;
            Cursor c = db.rawQuery(select, null);
            c.moveToLast();
            date_time = c.getString(c.getColumnIndex("date_time"));
            myDbHelper.close();
            db.close();
            c.close();

        } catch (Exception e) {
            e.printStackTrace();
            date_time = "0";
        }
        return date_time;
    }

    /**
     * Passcode or caption dialog. With an empty uname the typed text becomes this user's post
     * passcode and the drop is posted at the GPS position. With a username it checks the text
     * against pass, the drop's passcode, and only on a match opens a conversation with that user.
     */
    public void ShowDialog(final String type, final String uname, final String pass) {
        screenDialog = new Dialog(this,R.style.DialogTheme);
        screenDialog.show();
        screenDialog.setContentView(R.layout.passcode_dialog);
        LinearLayout ll_passcode = (LinearLayout) screenDialog.findViewById(R.id.ll_passcode);
        LinearLayout ll_caption = (LinearLayout) screenDialog.findViewById(R.id.ll_caption);
        if (type.equals("Lock")) {
            ll_passcode.setVisibility(View.VISIBLE);
            ll_caption.setVisibility(View.GONE);
        } else if (type.equals("Text")) {
            ll_passcode.setVisibility(View.GONE);
            ll_caption.setVisibility(View.VISIBLE);
        }

        final TextView textView_sub = (TextView) screenDialog.findViewById(R.id.textView_sub);
        TextView txt_title = (TextView) screenDialog.findViewById(R.id.txt_title);
        final EditText edt_passcode = (EditText) screenDialog.findViewById(R.id.edt_passcode);
        EditText edt_caption = (EditText) screenDialog.findViewById(R.id.edt_caption);
        TextView btn_ok = (TextView) screenDialog.findViewById(R.id.btn_ok);
        TextView txt_cancel = (TextView) screenDialog.findViewById(R.id.txt_cancel);

        textView_sub.setTypeface(Utils.setfontlight(getApplicationContext()));
        txt_title.setTypeface(Utils.setfontlight(getApplicationContext()));
        edt_passcode.setTypeface(Utils.setfontlight(getApplicationContext()));
        edt_caption.setTypeface(Utils.setfontlight(getApplicationContext()));
        btn_ok.setTypeface(Utils.setfontlight(getApplicationContext()));
        txt_cancel.setTypeface(Utils.setfontlight(getApplicationContext()));

        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty input keeps the dialog open and shows a snackbar.
                if (edt_passcode.length() == 0) {
                    Snackbar.make(edt_passcode, getResources().getString(R.string.pass_length), Snackbar.LENGTH_SHORT).show();
                } else {
                    passcode = edt_passcode.getText().toString();
                    if (uname.equals("")) {
                        screenDialog.dismiss();
                        lat = String.valueOf(gps.latitude);
                        lng = String.valueOf(gps.longitude);
                        checked = true;
                        new new_post().execute();
                    } else {
                        // The comparison is exact and case-sensitive; any difference keeps the
                        // dialog open with the correct_pass message.
                        if (!passcode.equals(pass)) {
                            Snackbar.make(edt_passcode, getResources().getString(R.string.correct_pass), Snackbar.LENGTH_SHORT).show();
                        } else {
                            screenDialog.dismiss();
                            // When the Layer client is not authenticated the dialog closes and no
                            // conversation is opened.
                            if (OneSignalClass.getLayerClient().isAuthenticated()) {
                                createConversation(uname);
                            }
                        }
                    }

                }
            }
        });
        txt_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                screenDialog.dismiss();
            }
        });

    }

    /**
     * Called from SliderFragment; hides the panel at once without playing an animation and records
     * it as closed.
     */
    @Override
    public void onSettingsSelected() {

        if (fragmentOpen == 1) {
            slide_out = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);
            ll_fragment.setVisibility(View.GONE);
            fragmentOpen = 0;
        }
    }

    /**
     * The type argument is not inspected; every call shows the notification dot and the slider's
     * ll_noti2, with the slider access guarded because that static view may be null.
     */
    @Override
    public void onNotification(String type) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    img_notify.setVisibility(View.VISIBLE);
                    SliderFragment.ll_noti2.setVisibility(View.VISIBLE);
                }
                catch(Exception e){

                }
            }
        });
    }

    /**
     * Stores the map handle that every refresh path checks for null, then draws the own-location
     * marker at zoom 10. A map tap closes the popup, cloak menu, slider and category panel.
     */
    @Override
    public void onMapReady(MapboxMap mapboxMap) {
        mMap = mapboxMap;
        setmarker(10);
        mapboxMap.setOnMapClickListener(new MapboxMap.OnMapClickListener() {
            @Override
            public void onMapClick(@NonNull LatLng point) {
                view_rotation.clearAnimation();
                view_rotation.setVisibility(View.GONE);
                if (cloakMenuOpen == 1) {
                    ll_cloak_menu.startAnimation(animFadeout);
                }
                if (fragmentOpen == 1) {
                    Animation fade_out = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);
                    ll_fragment.setVisibility(View.GONE);
                    ll_fragment.startAnimation(fade_out);
                    fragmentOpen = 0;
                }
                if (categoriesOpen == 1) {
                    ll_categories.startAnimation(animFadeout);
                    ll_categories.setVisibility(View.GONE);
                    categoriesOpen = 0;
                }
            }
        });
    }

    /**
     * Writes one interaction row. get_interaction calls it on its worker thread once per item, and
     * each call opens the database, wraps the single insert in a transaction and closes it again.
     */
    public void insert(ModelInteraction modelInteraction) {
        try {
            myDbHelper.createDataBase();
        } catch (IOException e) {
            // The failure becomes an Error, which passes through the catch in get_interaction
            // because that catch only takes Exception.
            throw new Error("Unable to create database");
        }
        database = openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
        database.beginTransaction();

        ContentValues values = new ContentValues();

        values.put("interaction_time_ago", modelInteraction.interaction_time_ago);
        values.put("interaction_user_id", modelInteraction.interaction_user_id);
        values.put("interaction_user_name", modelInteraction.interaction_user_name);
        values.put("interaction_user_username", modelInteraction.interaction_user_username);
        values.put("interaction_type", modelInteraction.interaction_type);
        values.put("interaction_user_caption", modelInteraction.interaction_user_caption);
        values.put("interaction_user_avatar_url", modelInteraction.interaction_user_avatar_url);
        values.put("interaction_user_status", modelInteraction.interaction_user_status);
        values.put("interaction_user_is_followed", modelInteraction.interaction_user_is_followed);

        values.put("id", modelInteraction.id);
        values.put("nomineename", modelInteraction.nomineename);
        values.put("time_ago", modelInteraction.time_ago);
        values.put("caption", modelInteraction.caption);
        values.put("category", modelInteraction.category);
        values.put("background_color", modelInteraction.background_color);
        values.put("content", modelInteraction.content);
        values.put("likes", modelInteraction.likes);
        values.put("liked", modelInteraction.liked);
        values.put("commentcount", modelInteraction.commentcount);

        values.put("spreads", modelInteraction.spreads);
        values.put("total_spreads", modelInteraction.total_spreads);
        values.put("location", modelInteraction.location);
        values.put("user_username", modelInteraction.user_username);
        values.put("user_name", modelInteraction.user_name);
        values.put("user_caption", modelInteraction.user_caption);
        values.put("user_avatar_url", modelInteraction.user_avatar_url);
        values.put("user_status", modelInteraction.user_status);
        values.put("user_is_followed", modelInteraction.user_is_followed);
        values.put("view_type", modelInteraction.view_type);
        // The response's date_time is stored in the date_time column; selectDate reads it back as
        // the cursor for the next get_interaction request.
        values.put("date_time", modelInteraction.last_time);
        database.insert(TABLE_NAME, null, values);
        database.setTransactionSuccessful();
        database.endTransaction();
        database.close();
    }

    /**
     * Deletes every row of the named table, since no where clause is given; any failure is
     * silently ignored.
     */
    public void deleteDataBase(String table) {
        try {
            myDbHelper.createDataBase();

            // Open the database
            SQLiteDatabase db = myDbHelper.getWritableDatabase();
            db.delete(table, null, null);
            myDbHelper.close();

        } catch (Exception ignored) {
        }
    }

    /**
     * Produces a circular marker thumbnail sized by screen width: at 1440 px or more it is 150 by
     * 150, below that 100 by 100, or 70 by 70 when type is "me". Example: width 1080 and type "me"
     * gives 70 by 70. Every type and count combination then hands the thumbnail to getBitmap with
     * empty text.
     */
    public Bitmap getRoundedCornerBitmap(Bitmap bitmap, String type, String count, String txtcolor) {
        Bitmap output = null;

        if(width >= 1440)
        {

                // OPTIONS_RECYCLE_INPUT recycles the source bitmap, so callers must not draw the
                // bitmap they passed in afterwards.
                Bitmap bm = ThumbnailUtils.extractThumbnail(bitmap, 150,150, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
                if (type.equals("0"))
                    if (count.equals("0"))
                        output = getBitmap(bm, "", txtcolor);
                    else
                        output = getBitmap(bm, "", txtcolor);
                else if (count.equals("0"))
                    output = getBitmap(bm, "", txtcolor);
                else
                    output = getBitmap(bm, "", txtcolor);


        }
        else  {
            int w=100,h=100;
            if (type.equals("me")) {
                w = 70;h=70;
            }
            Bitmap bm = ThumbnailUtils.extractThumbnail(bitmap, w,h, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
                if (type.equals("0"))
                    if (count.equals("0"))
                        output = getBitmap(bm, "", txtcolor);
                    else
                        output = getBitmap(bm, "", txtcolor);
                else if (count.equals("0"))
                    output = getBitmap(bm, "", txtcolor);
                else
                    output = getBitmap(bm, "", txtcolor);
            }

        return output;
    }

    /**
     * Crops bitmap to a circle and writes text over its centre. The filled circle is drawn first;
     * SRC_IN then keeps bitmap pixels only where the circle has alpha, so the corners stay
     * transparent. For a 100 by 100 input the circle is centred at 50,50 with radius 50, and the
     * text baseline sits at y 65.
     */
    public Bitmap getBitmap(Bitmap bitmap, String text, String txtcolor) {

        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        int color = 0xff2BDE8F;
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2,
                bitmap.getWidth() / 2, paint);

        Paint txtpaint = new Paint();
        // Color.parseColor throws IllegalArgumentException when txtcolor is not a colour string
        // such as "#RRGGBB".
        txtpaint.setColor(Color.parseColor(txtcolor));
        txtpaint.setTextSize(38);
        txtpaint.setAntiAlias(true);
        txtpaint.setTextAlign(Paint.Align.CENTER);
        Rect bounds = new Rect();

        paint.getTextBounds(text, 0, text.length(), bounds);

        // The transfer mode only affects this paint's next draw, the bitmap; the text uses
        // txtpaint and draws normally.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        canvas.drawText(text, bitmap.getWidth() / 2, bitmap.getHeight() / 2 + 15, txtpaint);

        return output;
    }

    /**
     * Rotates imgrotate about its centre from fromAngle to toAngle in 200 ms at constant speed and
     * remembers toAngle in from. Fill-after keeps the view at the end angle, so setdata's call
     * with 30 and 30 simply holds it at 30 degrees.
     */
    private void animation(int fromAngle, int toAngle) {

        RotateAnimation rotate = new RotateAnimation(fromAngle, toAngle, RotateAnimation.RELATIVE_TO_SELF,
                0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);

        rotate.setDuration(200);
        rotate.setInterpolator(new LinearInterpolator());
        from = toAngle;
        imgrotate.startAnimation(rotate);
        rotate.setFillEnabled(true);
        rotate.setFillAfter(true);

        rotate.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation anim) {
            }

            @Override
            public void onAnimationRepeat(Animation anim) {
            }


            @Override
            public void onAnimationEnd(Animation anim) {
            }
        });
    }

    /**
     * Binds the ring popup views and the 12 angle steps. The touch listener hides the popup on any
     * touch and returns false, so the touch still reaches the ring's own handling.
     */
    private void getrotateview() {
        circleLayout = (CircleLayout) findViewById(R.id.circle_layout);
        imgrotate = (ImageView) findViewById(R.id.imgrotate);
        img_profile = (CircularImageView) findViewById(R.id.img_profile);
        view_rotation = (RelativeLayout) findViewById(R.id.view_rotation);
        txt_uname = (TextView) findViewById(R.id.txt_uname);
        circleLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                view_rotation.clearAnimation();
                view_rotation.setVisibility(View.GONE);
                ll_name.setVisibility(View.GONE);
                ll_drops.setVisibility(View.VISIBLE);
                return false;
            }
        });
        angles.add(0);
        angles.add(30);
        angles.add(60);
        angles.add(90);
        angles.add(120);
        angles.add(150);
        angles.add(180);
        angles.add(210);
        angles.add(240);
        angles.add(270);
        angles.add(300);
        angles.add(330);


    }

    /**
     * Fills and shows the ring popup for one drop. members_list entry 0 supplies the avatar and
     * name, the first 12 ring children are cleared, the centre image opens the owner's or the
     * user's own profile, and when the drop belongs to someone else the next free slot becomes a
     * join button.
     */
    private void setdata(final FeedbackModel model) {
        final ArrayList<ImagesModel> maindata = members_list;
        view_rotation.setVisibility(View.VISIBLE);
        view_rotation.startAnimation(animZoomIn);
        // Equal angles give no visible spin: the compass is held at 30 degrees.
        animation(30, 30);
        if (maindata.size() != 0) {
            Picasso.with(getApplicationContext()).load(maindata.get(0).feed_image).placeholder(R.mipmap
                    .ic_user_default).into(img_profile);
            // Capitalises only the first letter and strips CR-LF pairs; an empty feed_name would
            // make substring(0, 1) throw.
            if (maindata.get(0).feed_name != null)
                uname.setText(maindata.get(0).feed_name.substring(0, 1).toUpperCase() + maindata.get(0).feed_name.substring(1).replace("\r\n", ""));
            else
                uname.setText(maindata.get(0).feed_name);
            // The tag records which members_list entry the centre image shows; the click handler
            // parses it back as a position.
            img_profile.setTag(String.valueOf(0));
        }

        // circleLayout needs at least 12 children, each a CircularImageView; the cast comes before
        // the instanceof check and throws for any other view.
        for (int i = 0; i < 12; i++) {
            View v1 = circleLayout.getChildAt(i);
            ((CircularImageView) v1).setBorderWidth(0);
            ((CircularImageView) v1).setBorderColor(android.R.color.transparent);
            if (v1 instanceof ImageView) {
                ((ImageView) v1).setImageResource(android.R.color.transparent);
            }
        }
        boolean ownDrop = false;
        // A drop whose owner equals the stored u_id counts as the user's own; it gets the
        // circle_me background and no join slot.
        if (model.owner.equals(prefs.getString("u_id", null))) {
            ownDrop = true;
            imgrotate.setBackgroundResource(R.drawable.circle_me);
        }
        img_profile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Compares the shown name with the user's own username, ignoring case, to pick
                // between the own profile and another user's details.
                if (uname.getText().toString().equalsIgnoreCase(username)) {
                    startActivity(new Intent(HomeActivity.this, ProfileActivity.class).putExtra("username", username));
                } else {
                    int img_pos = Integer.parseInt(img_profile.getTag().toString());
                    startActivity(new Intent(HomeActivity.this, UserDetails.class).putExtra("username", maindata.get(img_pos).feed_name));
                }
            }
        });
        // The join slot is the child right after the last member: with the single member the
        // marker click inserts, that is child 1. A full ring of 12 gets no join slot.
        if (maindata.size() != 12) {
            if(!ownDrop) {
                View v = circleLayout.getChildAt(maindata.size());
                imgrotate.setBackgroundResource(R.drawable.notched_compass2);
                if (v instanceof ImageView) {
                    ((ImageView) v).setImageResource(R.mipmap.ic_join);
                }
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A passcode of "0" means the drop is open and the conversation starts at
                        // once; any other value goes through the passcode dialog with that code as
                        // the expected answer.
                        if (model.passcode.equals("0"))
                            createConversation(model.user_username);
                        else
                            ShowDialog("Lock", model.user_username, model.passcode);
                    }
                });
            }
        }

    }

    /**
     * Confirms removal of the user's drop; on Proceed, with a connection, it logs an analytics
     * event and starts cloak with the current user_id.
     */
    private void dropdialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.title);
        alert.setMessage(R.string.alert);
        alert.setPositiveButton(R.string.proceed, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (!Utils.isNetworkConnected(HomeActivity.this)) {
                    Utils.conDialog(HomeActivity.this);
                } else {
                    mTracker.send(new HitBuilders.EventBuilder().setCategory("Event").setAction(getResources().getString(R.string.slidetolock_label)).setLabel(getResources().getString(R.string.slidetolock_label)).build());
                    new cloak(user_id).execute();
                }
            }
        });

        alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        alert.show();
    }

    /**
     * Finishes every activity registered in ActivityStack, then this one. finish() does not remove
     * entries; removal happens later in onDestroy, so the collection keeps its size during the
     * loop and the indices stay valid.
     */
    @Override
    public void onBackPressed() {
        for (int i = 0; i < ActivityStack.activity.size(); i++) {
            ActivityStack.activity.elementAt(i).finish();
            System.out.println("Activity size:" + ActivityStack.activity.size() + "finished...");
        }
        finish();
    }

    /**
     * Network error alert with a single OK button that only closes it.
     */
    public void dialognet() {

        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle(R.string.net_error1);
        alert.setMessage(getResources().getString(R.string.net_error2));

        alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        alert.show();
    }

    /**
     * Opens a chat with destUser through Layer. The participant id is the capitalised username,
     * the same form layer_login authenticates with. A blocked user gets the blocked dialog
     * instead.
     */
    private void createConversation(String destUser) {
        if (isUserBlocked(Capitalize(destUser))) {
            showBlockedDialog(this);
        } else {
            try {
                String name = Capitalize(destUser);
                // distinct(true) asks for the one conversation with this participant set; when
                // Layer already holds such a conversation, the LayerConversationException below
                // carries it.
                Conversation conversation = OneSignalClass.getLayerClient().newConversation(new ConversationOptions().distinct(true), Arrays.asList(name));
                Metadata metadata = Metadata.newInstance();
                metadata.put("conversationName", name);
                conversation.putMetadata(metadata, false);

                // A plain-text "..." message is sent into the new conversation before the message
                // list opens.
                MessagePart messagePart = OneSignalClass.getLayerClient().newMessagePart("text/plain", "...".getBytes());
                com.layer.sdk.messaging.Message message = OneSignalClass.getLayerClient().newMessage(Arrays.asList(messagePart));
                conversation.send(message);

                Intent intent = new Intent(this, MessagesListActivity.class);
                if (Log.isLoggable(Log.VERBOSE)) {
                    Log.v("Launching MessagesListActivity with existing conversation ID: " + conversation.getId());
                }
                intent.putExtra("layer-conversation-id", conversation.getId());
                startActivity(intent);
            } catch (LayerConversationException e) {
                // The existing distinct conversation is taken from the exception and opened, so
                // repeated taps reuse one conversation.
                Conversation conversation = e.getConversation();
                Intent intent = new Intent(this, MessagesListActivity.class);
                if (Log.isLoggable(Log.VERBOSE)) {
                    Log.v("Launching MessagesListActivity with existing conversation ID: " + conversation.getId());
                }
                intent.putExtra("layer-conversation-id", conversation.getId());
                startActivity(intent);
            }
        }
    }

    /**
     * Upper-cases the first character of each word split on single whitespace characters and keeps
     * the rest: "blue sky" becomes "Blue Sky". An empty string, or two spaces in a row, yields an
     * empty word and charAt(0) throws; null throws at name.length().
     */
    private String Capitalize(String name) {
        StringBuilder result = new StringBuilder(name.length());
        String[] words = name.split("\\s");
        for (int i = 0, l = words.length; i < l; ++i) {
            if (i > 0)
                result.append(" ");
            result.append(Character.toUpperCase(words[i].charAt(0))).append(words[i].substring(1));

        }
        return result.toString();
    }

    /**
     * Waits one second on a background thread, then picks the message icon from
     * AtlasConversationsAdapter.count: the unread variant when it is true, the plain one
     * otherwise.
     */
    private void startTimerThread(final ImageView text) {
        Runnable runnable = new Runnable() {
            private long startTime = System.currentTimeMillis();

            public void run() {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (AtlasConversationsAdapter.count) {
                            img_lock.setImageResource(R.mipmap.ic_msg_g);
                        } else {
                            img_lock.setImageResource(R.mipmap.ic_messages);
                        }
                    }
                });
            }
        };

        new Thread(runnable).start();
    }

    /**
     * Fixed-rate task starting at once. It runs on the Timer thread, so it only signals mHandler,
     * which touches the view on the main thread; exceptions are caught because an uncaught one
     * would end the Timer thread and stop every later poll.
     */
    protected static void startTimer() {
        // Poll the unread message count every 3 seconds
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                try {
                    // Only a positive count sends a message; switching back to the plain icon
                    // happens in onResume.
                    if (getUnreadCount() > 0) {
                        mHandler.obtainMessage(1).sendToTarget();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 0, 3000);
    }

    /**
     * A COUNT query returns a one-element list holding the number of unread Layer messages; 0 is
     * returned when the client is not authenticated.
     */
    private static int getUnreadCount() {
        int count = 0;
        if (OneSignalClass.getLayerClient().isAuthenticated()) {
            Query query = Query.builder(com.layer.sdk.messaging.Message.class)
                    .predicate(new CompoundPredicate(CompoundPredicate.Type.AND, new Predicate(com.layer.sdk.messaging.Message.Property.IS_UNREAD, Predicate.Operator.EQUAL_TO, true)))
                    .build();
            List<Long> resultArray = OneSignalClass.getLayerClient().executeQuery(query, Query.ResultType.COUNT);
            count = resultArray.get(0).intValue();
            Log.i("ARRAY: ", resultArray + "");
        }
        return count;
    }

    /**
     * Cancels polling and installs a fresh Timer, since a cancelled Timer takes no new tasks;
     * onResume schedules again.
     */
    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
        timer.cancel();
        timer = new Timer();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    /**
     * Unregisters from ActivityStack, drops references through releaseMemory, and then forwards
     * destroy to the MapView.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityStack.activity.remove(this);
        releaseMemory();
        mapView.onDestroy();
    }

    /**
     * Nulls the statics mHandler, timer, img_lock, marker and MyLocation so they no longer point
     * at this destroyed instance's objects, and clears instance references too. The catch covers
     * timer.cancel when timer is already null.
     */
    private void releaseMemory() {
        try {
            mHandler = null;
            timer.cancel();
            timer = null;
            mTracker = null;
            gif_image = null;
            database = null;
            animZoomIn = null;
            dia = null;
            marker = null;
            prefs = null;
            jarr = null;
            jobj = null;
            markerList = null;
            data_list = null;
            parser = null;
            progressBar = null;
            img_lock = null;
            screenDialog = null;
            slide_in = null;
            slide_out = null;
            animFadein = null;
            animFadeout = null;
            mCustomMapFragment = null;
            MyLocation = null;
            mMap = null;
            geocoder = null;
            addresses = null;
            gps = null;
            angles = null;
            imgrotate = null;
            img_profile = null;
            circleLayout = null;
        } catch (Exception ignored) {
        }
    }

    /**
     * True when any Layer policy's sender id equals username exactly; createConversation passes
     * the capitalised name.
     */
    private boolean isUserBlocked(String username) {
        List<Policy> users = OneSignalClass.getLayerClient().getPolicies();
        for (Policy policy : users) {
            if (policy.getSentByUserID().equals(username)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Cancel closes the dialog; the second button closes it and opens the BlockedUsers screen.
     */
    private void showBlockedDialog(final Context ctx) {
        new AlertDialog.Builder(ctx).setMessage(getString(R.string.blocked))
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(getString(R.string.see_block), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        startActivity(new Intent(ctx, BlockedUsers.class));
                    }
                }).show();
    }

    /**
     * Loads drops for lat and lng in the category held in Utils.cat and redraws the map.
     * get_profile starts it; the result replaces datalist, sets the drops label and, unless posts
     * is "0", adds one marker per drop with an icon chosen by owner, follow state and
     * color_category.
     */
    class get_feed extends AsyncTask<Void, Void, Void> {
        String response;
        int zoom;

        public get_feed(int map_zoom) {
            this.zoom = map_zoom;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {

            System.out.println("LATLONG FEED" + lat + lng + "Id: " + user_id + "CAT: " + Utils.cat);
            // prefs is null after releaseMemory; then response stays null, the JSONObject
            // constructor below throws and the catch ends the update.
            if (prefs != null && prefs.getString("key", "") != null)
                response = new JSONParser().getFeed(Utils.feed, lat, lng, Utils.cat, user_id, "1", prefs.getString("key", ""));
            System.out.println("Response :" + response);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            ll_name.setVisibility(View.GONE);
            ll_drops.setVisibility(View.VISIBLE);
            txt_drops.setVisibility(View.VISIBLE);
            // With post true the shared progress dialog is dismissed here and the flag cleared, so
            // the next get_profile shows its loading overlay again.
            if (post) {
                dia.dismiss();
                post = false;
            }
            if (categoriesOpen == 1) {
                ll_categories.startAnimation(animFadeout);
                ll_categories.setVisibility(View.GONE);
                categoriesOpen = 0;
            }
            try {
                jobj = new JSONObject(response);
                if (jobj.has("success")) {
                    JSONObject sobj = jobj.getJSONObject("success");
                    // The next page is the server's page plus one, stored in the shared static
                    // page.
                    page = sobj.optInt("page");
                    page++;
                    jarr = sobj.getJSONArray("results");
                    // datalist is replaced wholesale; noOfDrops restarts at 0 and counts only
                    // drops whose owner differs from the stored u_id.
                    datalist.clear();
                    noOfDrops = 0;
                    if (jarr != null && jarr.length() != 0) {

                        for (int i = 0; i < jarr.length(); i++) {

                            JSONObject obj = jarr.getJSONObject(i);
                            FeedbackModel model = new FeedbackModel();
                            model.id = obj.optString("id");
                            model.owner = obj.optString("owner");
                            // Names are lower-cased and stripped of CR-LF pairs, so setdata and
                            // the name comparison in its click handler see one form.
                            model.nomineename = obj.optString("nomineename").toLowerCase();
                            model.type = obj.optString("type");
                            model.time_ago = obj.optString("time_ago");
                            model.caption = obj.optString("caption");
                            model.category = obj.optString("category");
                            model.color_category = obj.optString("color_category");
                            model.content = obj.optString("content");
                            model.image_height = obj.optString("image_height");
                            model.image_width = obj.optString("image_width");
                            model.background_color = obj.optString("background_color");

                            model.latitude = obj.optString("latitude");
                            model.longitude = obj.optString("longitude");
                            model.location = obj.optString("location");
                            model.liked = obj.optString("liked");
                            model.likes = obj.optString("likes");
                            model.passcode = obj.optString("passcode");
                            model.prv_pub_type = obj.optString("prv_pub_type");
                            model.commentcount = obj.optString("commentcount");
                            model.spreads = obj.optString("spreads");
                            model.user_username = obj.optString("user_username").toLowerCase().replace("\r\n", "");
                            model.user_name = obj.optString("user_name").toLowerCase().replace("\r\n", "");
                            model.user_caption = obj.optString("user_caption");
                            model.user_avatar_url = obj.optString("user_avatar_url");
                            model.user_status = obj.optString("user_status");
                            model.user_is_followed = obj.optString("user_is_followed");
                            model.miles = obj.optString("miles");
                            model.count = obj.optString("count");
                            if (!model.owner.equals(prefs.getString("u_id", null))) {
                                noOfDrops = noOfDrops + 1;
                            }
                            datalist.add(model);
                        }
                        // Label wording: for the current location 0 gives "No" plus nodrops, 1
                        // gives "1" plus onedrop and 3 gives "3" plus nodrops; for a saved place
                        // P, 1 gives "1" plus cdrop and P, and 3 gives "3" plus nodrop and P,
                        // using those string resources.
                        if (prefs.getString("loc", "Current Location").equals("Current Location")) {
                            if (noOfDrops == 0) {
                                txt_drops.setText("No " + getResources().getString(R.string.nodrops));
                            } else if (noOfDrops == 1) {
                                txt_drops.setText(noOfDrops + " " + getResources().getString(R.string.onedrop));
                            } else {
                                txt_drops.setText(noOfDrops + " " + getResources().getString(R.string.nodrops));
                            }
                        } else {
                            if (noOfDrops == 0) {
                                txt_drops.setText("No " + getResources().getString(R.string.nodrop) + " " + prefs.getString("loc", null));
                            } else if (noOfDrops == 1) {
                                txt_drops.setText(noOfDrops + " " + getResources().getString(R.string.cdrop) + " " + prefs.getString("loc", null));
                            } else {
                                txt_drops.setText(noOfDrops + " " + getResources().getString(R.string.nodrop) + " " + prefs.getString("loc", null));
                            }
                        }
                        // posts "0": the map is cleared down to the own-location marker, even
                        // though datalist holds drops.
                        if (posts.equals("0")) {
                            title.setText(getString(R.string.reveal_map));
                            if (mMap != null) {
                                markerList.clear();
                                mMap.clear();
                                IconFactory iconFactory = IconFactory.getInstance(HomeActivity.this);
                                Drawable iconDrawable = ContextCompat.getDrawable(HomeActivity.this, R.mipmap.ic_map);
                                Icon icon = iconFactory.fromDrawable(iconDrawable);
                                marker = mMap.addMarker(new MarkerOptions()
                                                .position(MyLocation)
                                                .icon(icon));

                            }

                        } else {
                            title.setText("Hi " + Capitalize(HomeActivity.username));
                            if (mMap != null) {
                                markerList.clear();
                                mMap.clear();
                                IconFactory iconFactory = IconFactory.getInstance(HomeActivity.this);
                                Drawable iconDrawable = ContextCompat.getDrawable(HomeActivity.this, R.mipmap.ic_map);
                                Icon icon = iconFactory.fromDrawable(iconDrawable);
                                marker = mMap.addMarker(new MarkerOptions()
                                                .position(MyLocation)
                                                .icon(icon));

                                // Icon per drop: the user's own drop gets cross_green, a followed
                                // owner gets ic_following, and otherwise color_category "0" to
                                // "10" picks the matching category icon. parseDouble needs numeric
                                // latitude and longitude strings; a bad one throws and the catch
                                // abandons the rest of the redraw.
                                for (int i = 0; i < datalist.size(); i++) {
                                    FeedbackModel model = datalist.get(i);
                                    LatLng pos1 = new LatLng(Double.parseDouble(model.latitude), Double.parseDouble(model.longitude));
                                    if (model.owner.equals(prefs.getString("u_id", null))) {
                                        IconFactory iconFactory1 = IconFactory.getInstance(HomeActivity.this);
                                        Drawable iconDrawable1 = ContextCompat.getDrawable(HomeActivity.this, R.mipmap.cross_green);
                                        Icon icon1 = iconFactory1.fromDrawable(iconDrawable1);
                                        marker = mMap.addMarker(new MarkerOptions()
                                                .position(pos1).icon(icon1));
                                    } else {
                                        if (model.user_is_followed.equals("1")) {
                                            IconFactory iconFactory1 = IconFactory.getInstance(HomeActivity.this);
                                            Drawable iconDrawable1 = ContextCompat.getDrawable(HomeActivity.this, R.mipmap.ic_following);
                                            Icon icon1 = iconFactory1.fromDrawable(iconDrawable1);
                                            marker = mMap.addMarker(new MarkerOptions()
                                                    .position(pos1).icon(icon1));
                                        } else if (model.color_category.equals("0")) {
                                            IconFactory iconFactory1 = IconFactory.getInstance(HomeActivity.this);
                                            Drawable iconDrawable1 = ContextCompat.getDrawable(HomeActivity.this, R.mipmap.ic_everyone);
                                            Icon icon1 = iconFactory1.fromDrawable(iconDrawable1);
                                            marker = mMap.addMarker(new MarkerOptions()
                                                    .position(pos1).icon(icon1));
                                        } else if (model.color_category.equals("1")) {
                                            IconFactory iconFactory1 = IconFactory.getInstance(HomeActivity.this);
                                            Drawable iconDrawable1 = ContextCompat.getDrawable(HomeActivity.this, R.mipmap.ic_following);
                                            Icon icon1 = iconFactory1.fromDrawable(iconDrawable1);
                                            marker = mMap.addMarker(new MarkerOptions()
                                                    .position(pos1).icon(icon1));
                                        } else if (model.color_category.equals("2")) {
                                            IconFactory iconFactory1 = IconFactory.getInstance(HomeActivity.this);
                                            Drawable iconDrawable1 = ContextCompat.getDrawable(HomeActivity.this, R.mipmap.ic_facebook);
                                            Icon icon1 = iconFactory1.fromDrawable(iconDrawable1);
                                            marker = mMap.addMarker(new MarkerOptions()
                                                    .position(pos1).icon(icon1));
                                        } else if (model.color_category.equals("3")) {
                                            IconFactory iconFactory1 = IconFactory.getInstance(HomeActivity.this);
                                            Drawable iconDrawable1 = ContextCompat.getDrawable(HomeActivity.this, R.mipmap.ic_insta);
                                            Icon icon1 = iconFactory1.fromDrawable(iconDrawable1);
                                            marker = mMap.addMarker(new MarkerOptions()
                                                    .position(pos1).icon(icon1));
                                        } else if (model.color_category.equals("4")) {
                                            IconFactory iconFactory1 = IconFactory.getInstance(HomeActivity.this);
                                            Drawable iconDrawable1 = ContextCompat.getDrawable(HomeActivity.this, R.mipmap.ic_twitter);
                                            Icon icon1 = iconFactory1.fromDrawable(iconDrawable1);
                                            marker = mMap.addMarker(new MarkerOptions()
                                                    .position(pos1).icon(icon1));
                                        } else if (model.color_category.equals("5")) {
                                            IconFactory iconFactory1 = IconFactory.getInstance(HomeActivity.this);
                                            Drawable iconDrawable1 = ContextCompat.getDrawable(HomeActivity.this, R.mipmap.ic_male);
                                            Icon icon1 = iconFactory1.fromDrawable(iconDrawable1);
                                            marker = mMap.addMarker(new MarkerOptions()
                                                    .position(pos1).icon(icon1));
                                        } else if (model.color_category.equals("6")) {
                                            IconFactory iconFactory1 = IconFactory.getInstance(HomeActivity.this);
                                            Drawable iconDrawable1 = ContextCompat.getDrawable(HomeActivity.this, R.mipmap.ic_female);
                                            Icon icon1 = iconFactory1.fromDrawable(iconDrawable1);
                                            marker = mMap.addMarker(new MarkerOptions()
                                                    .position(pos1).icon(icon1));
                                        } else if (model.color_category.equals("7")) {
                                            IconFactory iconFactory1 = IconFactory.getInstance(HomeActivity.this);
                                            Drawable iconDrawable1 = ContextCompat.getDrawable(HomeActivity.this, R.mipmap.ic_platinums);
                                            Icon icon1 = iconFactory1.fromDrawable(iconDrawable1);
                                            marker = mMap.addMarker(new MarkerOptions()
                                                    .position(pos1).icon(icon1));
                                        } else if (model.color_category.equals("8")) {
                                            IconFactory iconFactory1 = IconFactory.getInstance(HomeActivity.this);
                                            Drawable iconDrawable1 = ContextCompat.getDrawable(HomeActivity.this, R.mipmap.ic_stars);
                                            Icon icon1 = iconFactory1.fromDrawable(iconDrawable1);
                                            marker = mMap.addMarker(new MarkerOptions()
                                                    .position(pos1).icon(icon1));
                                        } else if (model.color_category.equals("9")) {
                                            IconFactory iconFactory1 = IconFactory.getInstance(HomeActivity.this);
                                            Drawable iconDrawable1 = ContextCompat.getDrawable(HomeActivity.this, R.mipmap.ic_pacemakers);
                                            Icon icon1 = iconFactory1.fromDrawable(iconDrawable1);
                                            marker = mMap.addMarker(new MarkerOptions()
                                                    .position(pos1).icon(icon1));
                                        } else if (model.color_category.equals("10")) {
                                            IconFactory iconFactory1 = IconFactory.getInstance(HomeActivity.this);
                                            Drawable iconDrawable1 = ContextCompat.getDrawable(HomeActivity.this, R.mipmap.ic_initiators);
                                            Icon icon1 = iconFactory1.fromDrawable(iconDrawable1);
                                            marker = mMap.addMarker(new MarkerOptions()
                                                    .position(pos1).icon(icon1));
                                        }
                                    }
                                    markerList.add(marker);
                                }
                                // Re-attached on every redraw in this branch; it matches a tapped
                                // marker to its drop by comparing coordinates as text.
                                mMap.setOnMarkerClickListener(new MapboxMap.OnMarkerClickListener() {
                                    @Override
                                    public boolean onMarkerClick(@NonNull Marker marker) {
                                        if (categoriesOpen == 1) {
                                            ll_categories.startAnimation(animFadeout);
                                            ll_categories.setVisibility(View.GONE);
                                            categoriesOpen = 0;
                                        }

                                        if (fragmentOpen == 1) {
                                            slide_out = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_out_left);
                                            ll_fragment.setVisibility(View.GONE);
                                            ll_fragment.startAnimation(slide_out);
                                            fragmentOpen = 0;
                                        }
                                        try {
                                            for (FeedbackModel drop : HomeActivity.datalist) {
                                                // Coordinates are compared as strings:
                                                // String.valueOf of the marker's double must equal
                                                // the server text exactly, so "12.5" matches while
                                                // "12.50" does not. Each drop at the same position
                                                // is processed in turn, and the last one fills the
                                                // popup.
                                                if (drop.latitude.equals(String.valueOf(marker.getPosition().getLatitude())) && drop.longitude.equals(String.valueOf(marker.getPosition().getLongitude()))) {
                                                    ll_name.setVisibility(View.VISIBLE);
                                                    gif_image.setVisibility(View.GONE);
                                                    uname.setVisibility(View.VISIBLE);
                                                    ll_drops.setVisibility(View.GONE);
                                                    members_list.clear();
                                                    ImagesModel imageModel = new ImagesModel();
                                                    imageModel.feed_image = drop.user_avatar_url;
                                                    imageModel.feed_name = drop.user_username.toLowerCase().replace("\r\n", "");
                                                    imageModel.feed_id = drop.id;
                                                    members_list.add(0, imageModel);
                                                    setdata(drop);
                                                }
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        // Returning false leaves the map's default marker-click
                                        // handling in place.
                                        return false;
                                    }

                                });
                            }
                        }
                    } else {
                        // No drops: the map is reset to the own-location marker and the label
                        // shows the no-drops text for the chosen place.
                        if (mMap != null) {
                            mMap.clear();
                            IconFactory iconFactory = IconFactory.getInstance(HomeActivity.this);
                            Drawable iconDrawable = ContextCompat.getDrawable(HomeActivity.this, R.mipmap.ic_map);
                            Icon icon = iconFactory.fromDrawable(iconDrawable);
                            mMap.addMarker(new MarkerOptions()
                                            .position(MyLocation)
                                            .snippet("Current")
                                            .icon(icon));

                        }
                        if (prefs.getString("loc", "Current Location").equals("Current Location")) {
                            txt_drops.setText("No " + getResources().getString(R.string.nodrops));
                        } else {
                            txt_drops.setText("No " + getResources().getString(R.string.nodrop) + " " + prefs.getString("loc", null));
                        }
                    }
                } else if (jobj.has("error")) {
                    // An error reply wipes every stored preference, including auth_code and u_id.
                    SharedPreferences.Editor editor = prefs.edit().clear();
                    editor.commit();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts a drop at lat and lng with the current passcode and share type. The reverse geocode in
     * onPreExecute runs on the main thread and supplies the city name, which stays null when the
     * lookup throws or finds nothing.
     */
    class new_post extends AsyncTask<Void, Void, Void> {

        String response, city_name;
        List<Address> address;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                address = geocoder.getFromLocation(Double.parseDouble(lat), Double.parseDouble(lng), 1);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (address != null && !address.isEmpty())
                city_name = address.get(0).getLocality();
        }

        @Override
        protected Void doInBackground(Void... params) {

            // The username comes from the uname preference that get_profile stores.
            response = new JSONParser().upload_post(prefs.getString("uname", null), "1", lat, lng, city_name, passcode, share_type);
            System.out.println("Post response" + response);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            dia.dismiss();
            try {
                jobj = new JSONObject(response);
                // On success the screen flashes, the profile and feed reload, the menu switches to
                // removal mode (cloakState 0), and interactions newer than the last stored
                // date_time are fetched.
                if (jobj.has("success")) {

                    Animation animFlash = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_flash);

                    ll_splash.startAnimation(animFlash);
                    animFlash.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            ll_splash.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            ll_splash.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });

                    new get_profile().execute();
                    ll_share.setVisibility(View.GONE);
                    ll_passcode.setVisibility(View.GONE);
                    // post true keeps get_profile from showing its loading overlay and lets
                    // get_feed dismiss the progress dialog.
                    post = true;
                    ll_cloak.setBackgroundResource(R.drawable.menu_btn);
                    img_cloak.setImageResource(R.mipmap.ic_cloaked);
                    txt_cloak.setText(getString(R.string.slidetounlock_label));
                    img_cloak_menu.setImageResource(R.mipmap.ic_cloak_menu_green);
                    cloakState = 0;
                    cloakMenuOpen = 0;
                    try {
                        date_time = selectDate();
                    } catch (Exception e) {
                        date_time = "0";
                    }
                    new get_interaction(date_time).execute();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches interactions newer than get_time, groups them under relative-date labels and stores
     * each one in the local table through insert. All parsing happens in doInBackground, which
     * writes the activity's shared response, jobj, jarr, page and date_time fields from the worker
     * thread.
     */
    public class get_interaction extends AsyncTask<Void, Void, Void> {

        String get_time;

        public get_interaction(String time) {
            this.get_time = time;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            response = new JSONParser().getJSON(Utils.interactions, "date_time", get_time, "1", "");
            System.out.println("Interaction Response :" + response);
            try {
                jobj = new JSONObject(response);
                if (jobj.has("success")) {
                    JSONObject objct = jobj.getJSONObject("success");
                    page = objct.optInt("page");
                    page++;
                    jarr = objct.getJSONArray("results");
                    // The server's date_time replaces the activity's cursor and is stored with
                    // every inserted row.
                    date_time = objct.optString("date_time");

                    if (jarr.length() != 0) {
                        // dateobj maps each label text, such as the today string or "2" plus
                        // days_ago, to the array of interaction objects filed under it.
                        JSONObject dateobj = new JSONObject();
                        JSONObject tobj;
                        JSONObject obj;
                        JSONArray arr = null;
                        for (int i = 0; i < jarr.length(); i++) {
                            obj = jarr.getJSONObject(i);
                            String interaction_time_ago = obj.optString("interaction_time_ago");
                            tobj = new JSONObject();
                            tobj.put("interaction_user_id", obj.optString("interaction_user_id"));
                            tobj.put("interaction_time_ago", interaction_time_ago);
                            tobj.put("interaction_user_name", obj.optString("interaction_user_name").toLowerCase().replace("\r\n", ""));
                            tobj.put("interaction_user_username", obj.optString("interaction_user_username").toLowerCase().replace("\r\n", ""));
                            tobj.put("interaction_type", obj.optString("interaction_type"));
                            tobj.put("interaction_user_caption", obj.optString("interaction_user_caption"));
                            tobj.put("interaction_user_avatar_url", obj.optString("interaction_user_avatar_url"));
                            tobj.put("interaction_user_status", obj.optString("interaction_user_status"));
                            tobj.put("interaction_user_is_followed", obj.optString("interaction_user_is_followed"));
                            tobj.put("id", obj.optString("id"));
                            tobj.put("nomineename", obj.optString("nomineename").toLowerCase().replace("\r\n", ""));
                            tobj.put("type", obj.optString("type"));
                            tobj.put("time_ago", obj.optString("time_ago"));
                            tobj.put("caption", obj.optString("caption"));
                            tobj.put("category", obj.optString("category"));
                            tobj.put("background_color", obj.optString("background_color"));
                            tobj.put("content", obj.optString("content"));
                            tobj.put("likes", obj.optString("likes"));
                            tobj.put("liked", obj.optString("liked"));
                            tobj.put("commentcount", obj.optString("commentcount"));
                            tobj.put("spreads", obj.optString("spreads"));
                            tobj.put("total_spreads", obj.optString("total_spreads"));
                            tobj.put("location", obj.optString("location"));
                            tobj.put("user_username", obj.optString("user_username").toLowerCase().replace("\r\n", ""));
                            tobj.put("user_name", obj.optString("user_name").toLowerCase().replace("\r\n", ""));
                            tobj.put("user_caption", obj.optString("user_caption"));
                            tobj.put("user_avatar_url", obj.optString("user_avatar_url"));
                            tobj.put("user_status", obj.optString("user_status"));
                            tobj.put("user_is_followed", obj.optString("user_is_followed"));

                            // interaction_time_ago holds a Unix time in seconds; it is turned into
                            // milliseconds for the Calendar below, and Long.parseLong throws for a
                            // non-numeric value, ending the loop through the catch.
                            long currentTimeStamp = System.currentTimeMillis() / 1000;
                            long second = currentTimeStamp - Long.parseLong(interaction_time_ago);

                            Calendar date1 = Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault());
                            date1.setTimeInMillis(Long.parseLong(interaction_time_ago) * 1000);

                            Calendar date2 = Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault());

                            // Differences of calendar fields, not elapsed time
                            int years = date2.get(Calendar.YEAR) - date1.get(Calendar.YEAR);
                            int months = years * 12 + date2.get(Calendar.MONTH) - date1.get(Calendar.MONTH);
                            int days = date2.get(Calendar.DAY_OF_MONTH) - date1.get(Calendar.DAY_OF_MONTH);
                            int hours = date2.get(Calendar.HOUR) - date1.get(Calendar.HOUR);
                            int minutes = date2.get(Calendar.MINUTE) - date1.get(Calendar.MINUTE);
                            int seconds = date2.get(Calendar.SECOND) - date1.get(Calendar.SECOND);

                            // Label rules from calendar differences: a month difference with a
                            // day-of-month difference of at least 7 gives weeks, otherwise months;
                            // with no month difference, a day difference gives days and none gives
                            // today. Example: from March 30 to April 2, months is 1 and days is
                            // -28, so the label is "1" plus month_ago.
                            if (months != 0) {
                                if (months > 0 && days >= 7) {
                                    // days is at least 7 here, so weeks is at least 1: a
                                    // difference of 14 gives 2 and the weeks_ago text.
                                    int weeks = days / 7;
                                    if (weeks != 0) {
                                        if (weeks == 1) {
                                            String  t = String.valueOf(weeks) + " " + getResources().getString(R.string.week_ago);
                                            if(dateobj.has(t)){
                                                arr = dateobj.getJSONArray(t);
                                                arr.put(tobj);
                                                dateobj.put(t,arr);
                                            } else {
                                                arr = new JSONArray();
                                                arr.put(tobj);
                                                dateobj.put(t, arr);
                                            }
                                        }
                                        else {
                                            String t =  String.valueOf(weeks) + " " + getResources().getString(R.string.weeks_ago);
                                            if(dateobj.has(t)){
                                                arr = dateobj.getJSONArray(t);
                                                arr.put(tobj);
                                                dateobj.put(t, arr);
                                            }
                                            else{
                                                arr = new JSONArray();
                                                arr.put(tobj);
                                                dateobj.put(t, arr);
                                            }
                                        }
                                    }
                                } else if (months == 1){
                                    String t =  String.valueOf(months) + " " + getResources().getString(R.string.month_ago);
                                    if(dateobj.has(t)){
                                        arr = dateobj.getJSONArray(t);
                                        arr.put(tobj);
                                        dateobj.put(t, arr);
                                    }
                                    else{
                                        arr = new JSONArray();
                                        arr.put(tobj);
                                        dateobj.put(t, arr);
                                    }}
                                else{
                                    String t =  String.valueOf(months) +" "+ getResources().getString(R.string.months_ago);
                                    if(dateobj.has(t)){
                                        arr = dateobj.getJSONArray(t);
                                        arr.put(tobj);
                                        dateobj.put(t,arr);
                                    }
                                    else{
                                        arr = new JSONArray();
                                        arr.put(tobj);
                                        dateobj.put(t,arr);
                                    }
                                }
                            } else if (days != 0) {
                            // Same month: 1 uses day_ago, and 3 gives "3" plus days_ago.
                            if (days == 1){
                                String t =  String.valueOf(days) +" "+ getResources().getString(R.string.day_ago);
                                if(dateobj.has(t)){
                                    arr = dateobj.getJSONArray(t);
                                    arr.put(tobj);
                                    dateobj.put(t,arr);
                                }
                                else{
                                    arr = new JSONArray();
                                    arr.put(tobj);
                                    dateobj.put(t,arr);
                                }
                            }
                            else{
                                String t =  String.valueOf(days)  +" "+ getResources().getString(R.string.days_ago);
                                if(dateobj.has(t)){
                                    arr = dateobj.getJSONArray(t);
                                    arr.put(tobj);
                                    dateobj.put(t,arr);
                                }
                                else{
                                    arr = new JSONArray();
                                    arr.put(tobj);
                                    dateobj.put(t,arr);
                                }}

                            } else if (days == 0) {
                                // Same month and same day of month counts as today, whatever the
                                // hour difference.
                                String t =  getResources().getString(R.string.today);
                                if(dateobj.has(t)){
                                    arr = dateobj.getJSONArray(t);
                                    arr.put(tobj);
                                    dateobj.put(t,arr);
                                }
                                else{
                                    arr = new JSONArray();
                                    arr.put(tobj);
                                    dateobj.put(t,arr);
                                }
                            }
                        }
                        System.out.println("Date obj " + dateobj);

                        System.out.println("dateobj" + dateobj);
                        // Each label adds a header row to data_list, which stays in memory only;
                        // the items under it are written to the database with view_type list.
                        Iterator<String> iter = dateobj.keys();
                        while (iter.hasNext()) {
                            String key = iter.next();

                            ModelInteraction modelInteraction = new ModelInteraction();
                            modelInteraction.header_date = key;
                            modelInteraction.view_type = "header";
                            data_list.add(modelInteraction);

                            final JSONArray data_arr = dateobj.optJSONArray(key);
                            for (int k = 0; k < data_arr.length(); k++) {
                                final ModelInteraction item = new ModelInteraction();
                                JSONObject iobj = data_arr.optJSONObject(k);
                                item.interaction_user_id = iobj.optString("interaction_user_id");
                                item.interaction_time_ago = iobj.optString("interaction_time_ago");
                                item.interaction_user_name = iobj.optString("interaction_user_name");
                                item.interaction_user_username = iobj.optString("interaction_user_username");
                                item.interaction_type = iobj.optString("interaction_type");
                                item.interaction_user_caption = iobj.optString("interaction_user_caption");
                                item.interaction_user_avatar_url = iobj.optString("interaction_user_avatar_url");
                                item.interaction_user_status = iobj.optString("interaction_user_status");
                                item.interaction_user_is_followed = iobj.optString("interaction_user_is_followed");
                                item.id = iobj.optString("id");
                                item.nomineename = iobj.optString("nomineename");
                                item.type = iobj.optString("type");
                                item.time_ago = iobj.optString("time_ago");
                                item.caption = iobj.optString("caption");
                                item.category = iobj.optString("category");
                                item.background_color = iobj.optString("background_color");
                                item.content = iobj.optString("content");
                                item.likes = iobj.optString("likes");
                                item.liked = iobj.optString("liked");
                                item.commentcount = iobj.optString("commentcount");
                                item.spreads = iobj.optString("spreads");
                                item.total_spreads = iobj.optString("total_spreads");
                                item.location = iobj.optString("location");
                                item.user_username = iobj.optString("user_username");
                                item.user_name = iobj.optString("user_name");
                                item.user_caption = iobj.optString("user_caption");
                                item.user_avatar_url = iobj.optString("user_avatar_url");
                                item.user_status = iobj.optString("user_status");
                                item.user_is_followed = iobj.optString("user_is_followed");
                                item.view_type = "list";
                                // Every row from this response gets the same last_time, the
                                // date_time the server just returned.
                                item.last_time = date_time;
                                item.set_status = "0";
                                insert(item);
                            }
                        }
                    }
                } else if (jobj.has("error")) {
                    // An error reply wipes every stored preference.
                    SharedPreferences.Editor editor = prefs.edit().clear();
                    editor.commit();
                }
            } catch (Exception e) {
                e.printStackTrace();

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }
    }

    /**
     * Asks the server for a social update; a success value of b1 to b4 opens FollowerDialogs with
     * that badge. Any other value shows nothing, and a missing success leaves the field null so
     * equals throws and the catch skips the dialog.
     */
    public class update_social extends AsyncTask<Void, Void, Void> {

        String success;

        @Override
        protected Void doInBackground(Void... params) {
            String response = new JSONParser().getJSONdata(Utils.update_social, "");
            System.out.println("Update Social " + response);
            try {
                JSONObject obj = new JSONObject(response);
                if (obj.has("success")) {
                    success = obj.optString("success");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            try {
                if (success.equals("b1")) {
                    startActivity(new Intent(HomeActivity.this, FollowerDialogs.class).putExtra("info_badge", "no").putExtra("followers", followers_count).putExtra("badge", "b1"));
                } else if (success.equals("b2")) {
                    startActivity(new Intent(HomeActivity.this, FollowerDialogs.class).putExtra("info_badge", "no").putExtra("followers", followers_count).putExtra("badge", "b2"));
                } else if (success.equals("b3")) {
                    startActivity(new Intent(HomeActivity.this, FollowerDialogs.class).putExtra("info_badge", "no").putExtra("followers", followers_count).putExtra("badge", "b3"));
                } else if (success.equals("b4")) {
                    startActivity(new Intent(HomeActivity.this, FollowerDialogs.class).putExtra("info_badge", "no").putExtra("followers", followers_count).putExtra("badge", "b4"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Appends the server's follower and pending usernames to list_follow and list_pending;
     * onResume clears both lists before starting it.
     */
    public class get_followers extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            String response = new JSONParser().getJSONdata(Utils.get_followers, "");
            System.out.println("Followers " + response);
            try {
                JSONObject obj = new JSONObject(response);
                if (obj.has("success")) {
                    JSONObject success = obj.optJSONObject("success");
                    JSONArray followers = success.getJSONArray("followers");
                    JSONArray pending = success.getJSONArray("pending");
                    String username;
                    if (followers.length() != 0) {
                        for (int i = 0; i < followers.length(); i++) {
                            JSONObject fobj = followers.getJSONObject(i);
                            username = fobj.optString("username");
                            // optString returns an empty string rather than null for a missing
                            // key, so an entry without a username adds an empty string.
                            if (username != null)
                                list_follow.add(username);
                        }
                    }
                    if (pending.length() != 0) {
                        for (int i = 0; i < pending.length(); i++) {
                            JSONObject pobj = pending.getJSONObject(i);
                            username = pobj.optString("username");
                            if (username != null)
                                list_pending.add(username);
                        }
                    }
                } else if (obj.has("error")) {
                    SharedPreferences.Editor editor = prefs.edit().clear();
                    editor.commit();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

        }
    }

    /**
     * Loads id, username and avatar from the profile endpoint, then authenticates the Layer client
     * with the capitalised username as its identity, skipping that when the client is already
     * authenticated. Results are only logged.
     */
    class layer_login extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... strings) {
            String response = new JSONParser().getJSONdata(Utils.profile, "");
            try {
                JSONObject obj = new JSONObject(response);
                if (obj.has("success")) {
                    JSONObject success = obj.optJSONObject("success");
                    user_id = success.optString("id");
                    username = success.optString("username").toLowerCase().replace("\r\n", "");
                    avatar_url = success.optString("avatar_url");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                if (!OneSignalClass.getLayerClient().isAuthenticated()) {
                    // Capitalize throws if username is still null after a failed profile load; the
                    // surrounding catch then skips authentication.
                    OneSignalClass.authenticate(new DemoAuthenticationProvider.Credentials(OneSignalClass.getLayerAppId(), Capitalize(username), user_id, avatar_url), new AuthenticationProvider.Callback() {
                        @Override
                        public void onSuccess(AuthenticationProvider provider, String userId) {
                            if (Log.isLoggable(Log.VERBOSE)) {
                                Log.v("Successfully authenticated as `" + username + "` with userId `" + userId + "`");
                            }
                        }

                        @Override
                        public void onError(AuthenticationProvider provider, String error) {
                            if (Log.isLoggable(Log.ERROR)) {
                                Log.e("Failed to authenticate as `" + username + "`: " + error);
                            }
                        }
                    });
                }
            }
            catch(Exception e){
                e.printStackTrace();
            }

        }
    }

    /**
     * Central refresh: loads the profile and unread count, stores them, rebuilds the slider,
     * switches the cloak menu between posting and removal mode, shows milestone dialogs and, half
     * a second later, starts get_feed.
     */
    public class get_profile extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The loading overlay appears only when post is false; setting post to true makes the
            // following get_feed clear it again.
            if (!post) {
                ll_name.setVisibility(View.VISIBLE);
                uname.setVisibility(View.GONE);
                gif_image.setVisibility(View.VISIBLE);
                ll_drops.setVisibility(View.GONE);
                post = true;
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            String response = new JSONParser().getJSONdata(Utils.profile, "");
            try {
                JSONObject obj = new JSONObject(response);
                if (obj.has("success")) {
                    JSONObject success = obj.optJSONObject("success");
                    user_id = success.optString("id");
                    username = success.optString("username").toLowerCase().replace("\r\n", "");
                    name = success.optString("name");
                    posts = success.optString("posts");
                    aboutme = success.optString("aboutme");
                    avatar_url = success.optString("avatar_url");
                    String instagram_token = success.optString("instagram_token");
                    String twitter_token = success.optString("twitter_token");
                    sendbird_accesstoken = success.optString("sendbird_accesstoken");
                    fb_accessToken = success.optString("fb_token");
                    followers_count = success.optString("followers_count");
                    prv_pub_type = success.optString("prv_pub_type");

                    cloaked_noti = success.optString("cloaked_notifi");
                    follow_notifi = success.optString("follow_notifi");

                    // Stores identity and tokens for later tasks: u_id tells own drops apart, and
                    // uname is sent with new posts.
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putString("u_id", user_id);
                    edit.putString("fb_token", fb_accessToken);
                    edit.putString("insta_token", instagram_token);
                    edit.putString("twitter_token", twitter_token);
                    edit.putString("uname", username);
                    edit.putString("profile", avatar_url);
                    edit.putString("usertype", prv_pub_type);
                    edit.putString("cloaked_notifi", cloaked_noti);
                    edit.putString("follow_notifi", follow_notifi);
                    edit.commit();
                } else if (obj.has("error")) {
                    SharedPreferences.Editor editor = prefs.edit().clear();
                    editor.commit();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Second request in the same background run: unread_count is parsed into
            // Utils.unread_count, and a non-numeric value throws NumberFormatException, caught
            // below.
            String res = new JSONParser().getJSONdata(Utils.unread, "");
            try {
                JSONObject obj = new JSONObject(res);
                if (obj.has("success")) {
                    JSONObject success = obj.getJSONObject("success");
                    Utils.unread_count = Integer.parseInt(success.optString("unread_count"));
                    System.out.println("Unread count" + Utils.unread_count);
                } else if (obj.has("error")) {
                    SharedPreferences.Editor editor = prefs.edit().clear();
                    editor.commit();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;

        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            try {
                // A new SliderFragment replaces the old one on every refresh; an
                // IllegalStateException, such as a commit after the state was saved, is ignored.
                Fragment fragment = new SliderFragment();
                FragmentManager fragmentManager = getFragmentManager();
                fragmentManager.beginTransaction().replace(R.id.container, fragment).commit();
            } catch (IllegalStateException ignored) {
            }

            final Handler handler = new Handler();
            // Waits 500 ms off the main thread, then posts back through the main-thread handler to
            // start get_feed, which needs mMap.
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    try {
                        Thread.sleep(500);
                    }catch (Exception e){

                    }
                    handler.post(new Runnable() {
                        public void run() {
                            if (mMap != null) {
                                // Utils.cat is set to "0" right before get_feed runs.
                                Utils.cat = "0";
                                new get_feed(16).execute();
                            }
                        }
                    });

                }
            });

            thread.start();
            try {
                // posts "0" shows the share and passcode toggles and the posting button
                // (cloakState 1); any other value hides them and shows the removal button
                // (cloakState 0).
                if (posts.equals("0")) {
                    ll_share.setVisibility(View.VISIBLE);
                    ll_passcode.setVisibility(View.VISIBLE);
                    checked = false;
                    ll_cloak.setBackgroundResource(R.drawable.menu_btn4);
                    img_cloak.setImageResource(R.mipmap.ic_uncloaked);
                    txt_cloak.setText(getString(R.string.slidetolock_label));
                    img_cloak_menu.setImageResource(R.mipmap.ic_cloak_menu);
                    cloakState = 1;

                } else {
                    ll_share.setVisibility(View.GONE);
                    ll_passcode.setVisibility(View.GONE);
                    checked = true;
                    ll_cloak.setBackgroundResource(R.drawable.menu_btn);
                    img_cloak.setImageResource(R.mipmap.ic_cloaked);
                    txt_cloak.setText(getString(R.string.slidetounlock_label));
                    img_cloak_menu.setImageResource(R.mipmap.ic_cloak_menu_green);
                    cloakState = 0;
                }

                SharedPreferences.Editor edit = prefs.edit();
                edit.putString("uname", username);
                edit.commit();

                    // first is set to "yes" by get_auth; the info badge dialog shows once and the
                    // flag becomes "no".
                    if (prefs.getString("first", null) != null) {
                        if (prefs.getString("first", null).equals("yes")) {
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("first", "no");
                            editor.commit();
                            startActivity(new Intent(HomeActivity.this, FollowerDialogs.class).putExtra("info_badge", "yes").putExtra("avatar_url", avatar_url).putExtra("uname", username).putExtra("followers", followers_count));
                        }
                    }
                    // Milestones match exactly: "10000" opens badge b1, 100000 b2, 500000 b3 and
                    // 1000000 b4, while "10001" opens nothing. A non-numeric count throws and is
                    // caught.
                    if (Integer.parseInt(followers_count) == 10000) {
                        startActivity(new Intent(HomeActivity.this, FollowerDialogs.class).putExtra("info_badge", "no").putExtra("badge", "b1").putExtra("followers", followers_count));
                    } else if (Integer.parseInt(followers_count) == 100000) {
                        startActivity(new Intent(HomeActivity.this, FollowerDialogs.class).putExtra("info_badge", "no").putExtra("badge", "b2").putExtra("followers", followers_count));
                    } else if (Integer.parseInt(followers_count) == 500000) {
                        startActivity(new Intent(HomeActivity.this, FollowerDialogs.class).putExtra("info_badge", "no").putExtra("badge", "b3").putExtra("followers", followers_count));
                    } else if (Integer.parseInt(followers_count) == 1000000) {
                        startActivity(new Intent(HomeActivity.this, FollowerDialogs.class).putExtra("info_badge", "no").putExtra("badge", "b4").putExtra("followers", followers_count));
                    }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Refreshes Utils.unread_count; when it is above zero, shows the notification dot and fetches
     * interactions newer than the last stored date_time.
     */
    public class get_unread extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            String response = new JSONParser().getJSONdata(Utils.unread, "");
            try {
                JSONObject obj = new JSONObject(response);
                if (obj.has("success")) {
                    JSONObject success = obj.getJSONObject("success");
                    Utils.unread_count = Integer.parseInt(success.optString("unread_count"));
                    System.out.println("Unread count " + Utils.unread_count);
                } else if (obj.has("error")) {
                    SharedPreferences.Editor editor = prefs.edit().clear();
                    editor.commit();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if(Utils.unread_count > 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        img_notify.setVisibility(View.VISIBLE);
                        try{
                            SliderFragment.ll_noti1.setVisibility(View.VISIBLE);
                        }
                        catch(Exception e){

                        }
                    }
                });
                try {
                    date_time = selectDate();
                } catch (Exception e) {
                    date_time = "0";
                }
                new get_interaction(date_time).execute();
            }
        }
    }

    /**
     * Sends the device's push id and the platform name to the auth endpoint. On success the code
     * goes into prefs and Utils.token, and first is set to "yes" so get_profile shows the info
     * badge once.
     */
    public class get_auth extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            String response = new JSONParser().getAuth(Utils.get_authcode,device_id,"android","");

            try {
                JSONObject jobj = new JSONObject(response);
                if (jobj.has("success")){

                    String auth_code = jobj.getString("success");
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putString("auth_code",auth_code);
                    edit.putString("first", "yes");
                    Utils.token = auth_code;
                    edit.commit();

                }
                else if (jobj.has("error")) {
                    SharedPreferences.Editor editor = prefs.edit().clear();
                    editor.commit();
                }
            } catch (Exception e) {

                e.printStackTrace();
            }
            return null;
        }

    }

    /**
     * Removes the user's drop. The blocking progress dialog stays up on success until get_feed
     * sees post true and dismisses it; on a failure reply or a parse error it is dismissed here.
     */
    public class cloak extends AsyncTask<Void,Void,Void>{

        String res,id;

        public cloak(String id){
            this.id=id;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dia.setMessage(getResources().getString(R.string.loading));
            dia.setCancelable(false);
            dia.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            res = new JSONParser().cloak(Utils.cloak,id);
            System.out.println("Cloak Response :"+res);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            try{
                jobj = new JSONObject(res);

                if (jobj.has("success")){
                    // Resets the menu to posting mode with default toggles: share to Everyone
                    // (shareState 1, share_type "0") and passcode disabled (passcodeState 1,
                    // passcode "0").
                    new get_profile().execute();
                    checked = false;
                    post =true;
                    cloakState = 1;
                    cloakMenuOpen = 0;
                    ll_share.setVisibility(View.VISIBLE);
                    ll_passcode.setVisibility(View.VISIBLE);
                    img_cloak.setImageResource(R.mipmap.ic_uncloaked);
                    txt_cloak.setText(getString(R.string.slidetolock_label));
                    img_cloak_menu.setImageResource(R.mipmap.ic_cloak_menu);
                    ll_cloak.setBackgroundResource(R.drawable.menu_btn4);
                    img_passcode.setImageResource(R.mipmap.ic_unlocked);
                    txt_passcode.setText(getString(R.string.disabled));
                    img_share.setImageResource(R.mipmap.ic_disabled);
                    txt_share.setText(getString(R.string.Everyone));
                    shareState = 1;
                    share_type = "0";
                    passcodeState = 1;
                    passcode = "0";

                    // Interactions newer than the last stored date_time are fetched, from "0" when
                    // the table is empty.
                    try {
                        date_time = selectDate();
                    } catch (Exception e) {
                        date_time = "0";
                    }
                    new get_interaction(date_time).execute();
                } else {
                    dia.dismiss();
                }
            }

            catch (Exception e){
                dia.dismiss();
            }
        }
    }
}
