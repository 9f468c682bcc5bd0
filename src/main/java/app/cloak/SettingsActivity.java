/*
 * Shows account settings: two rows that open other screens and three switches mirrored to and from
 * the "user_data" preferences. The binding flag separates changes made by code from changes made
 * by the user, so a switch set by code sends nothing. After a user toggle, an update_setting task
 * disables the switch and sends the value. On the main thread it then either stores the value or
 * turns the switch back through setSwitch, which raises the flag. Every setChecked made by code
 * after the listener is attached has to go through setSwitch.
 */
package app.cloak;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.cloak.model.JSONParser;
import app.cloak.model.Utils;

import org.json.JSONObject;

/**
 * Settings: location (Settings_ChangeLocation), blocked users (BlockedUsers), the private-account
 * switch and the two notification switches. The switches start from the "user_data" preferences
 * that HomeActivity.get_profile stores ("usertype", "cloaked_notifi", "follow_notifi"; "1" is on).
 * A toggle is sent with updateNoti ("usertype" to Utils.set_private, "cloaked_notifi" /
 * "follow_notifi" to Utils.notification) and the preference is updated when the reply has
 * "success"; otherwise the switch goes back.
 */
public class SettingsActivity extends AppCompatActivity {

    private Toolbar toolbar;
    TextView title, txt_location;
    LinearLayout ll_location, ll_blocked;
    SwitchCompat switch_private, switch_cloaked, switch_follow;
    /**
     * This is the same "user_data" file the stored setting values are read from and written back
     * to.
     */
    SharedPreferences prefs;
    /**
     * True while the switches are set from code, so the listener sends nothing then.
     */
    boolean binding = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        init();
        // bindSwitches runs before onClicks attaches the listener, so the first setChecked calls
        // reach no listener at all.
        bindSwitches();
        onClicks();
    }

    private void init() {
        prefs = getSharedPreferences("user_data", Context.MODE_PRIVATE);

        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        title = (TextView) findViewById(R.id.title);
        setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Toolbar.LayoutParams layoutParams = new Toolbar.LayoutParams(Toolbar.LayoutParams.WRAP_CONTENT, Toolbar.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.LEFT;
        title.setLayoutParams(layoutParams);
        title.setTypeface(Utils.setfontlight(this), Typeface.BOLD);
        title.setText("Settings");
        Drawable upArrow = getResources().getDrawable(R.mipmap.ic_back_arrow);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);

        ll_location = (LinearLayout) findViewById(R.id.ll_location);
        ll_blocked = (LinearLayout) findViewById(R.id.ll_blocked);
        txt_location = (TextView) findViewById(R.id.txt_location);
        switch_private = (SwitchCompat) findViewById(R.id.switch_private);
        switch_cloaked = (SwitchCompat) findViewById(R.id.switch_cloaked);
        switch_follow = (SwitchCompat) findViewById(R.id.switch_follow);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Settings_ChangeLocation saves the chosen place under "loc".
        txt_location.setText(prefs.getString("loc", "Current Location"));
    }

    private void bindSwitches() {
        binding = true;
        // Only the string "1" turns a switch on; the default "0" and any other value leave it off.
        switch_private.setChecked("1".equals(prefs.getString("usertype", "0")));
        switch_cloaked.setChecked("1".equals(prefs.getString("cloaked_notifi", "0")));
        switch_follow.setChecked("1".equals(prefs.getString("follow_notifi", "0")));
        // Lowered again so that later user toggles are sent.
        binding = false;
    }

    private void onClicks() {
        ll_location.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SettingsActivity.this, Settings_ChangeLocation.class));
            }
        });

        ll_blocked.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SettingsActivity.this, BlockedUsers.class));
            }
        });

        CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                // Changes made through setSwitch reach the listener with binding true and stop
                // here.
                if (binding) {
                    return;
                }
                if (!Utils.isNetworkConnected(SettingsActivity.this)) {
                    Utils.conDialog(SettingsActivity.this);
                    // The switch goes back to where it was, and since setSwitch raises binding,
                    // this change sends nothing.
                    setSwitch((SwitchCompat) button, !isChecked);
                    return;
                }
                // A switch turned on sends "1" and one turned off sends "0".
                String value = isChecked ? "1" : "0";
                // One listener serves all three switches, so comparing the button by identity
                // picks the URL and the field for the request.
                if (button == switch_private) {
                    new update_setting(switch_private, Utils.set_private, "usertype", value).execute();
                } else if (button == switch_cloaked) {
                    // Both notification switches post to the same Utils.notification URL; only the
                    // field name tells them apart.
                    new update_setting(switch_cloaked, Utils.notification, "cloaked_notifi", value).execute();
                } else if (button == switch_follow) {
                    new update_setting(switch_follow, Utils.notification, "follow_notifi", value).execute();
                }
            }
        };
        switch_private.setOnCheckedChangeListener(listener);
        switch_cloaked.setOnCheckedChangeListener(listener);
        switch_follow.setOnCheckedChangeListener(listener);
    }

    private void setSwitch(SwitchCompat sw, boolean checked) {
        // setChecked calls the listener at once, inside this call, so binding has to be true
        // across it and false again afterwards.
        binding = true;
        sw.setChecked(checked);
        binding = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int i = item.getItemId();
        if (i == android.R.id.home) {
            onBackPressed();
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Sends one setting; the field name is also the preference key. The switch is disabled until
     * the reply comes.
     */
    public class update_setting extends AsyncTask<Void, Void, Void> {
        SwitchCompat sw;
        /**
         * field is the request's field name and also the preference key the value is saved under.
         */
        String url, field, value, response;

        public update_setting(SwitchCompat sw, String url, String field, String value) {
            this.sw = sw;
            this.url = url;
            this.field = field;
            this.value = value;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Disabling the switch stops a second toggle from sending another request while this
            // one is pending.
            sw.setEnabled(false);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs off the main thread, and the reply is only read in onPostExecute.
            response = new JSONParser().updateNoti(url, field, value);
            Log.i("Settings Response", ":" + response);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The switch is enabled again whether the save worked or not.
            sw.setEnabled(true);
            boolean saved = false;
            try {
                // A null or non-JSON reply throws here, saved stays false, and the switch goes
                // back.
                JSONObject jobj = new JSONObject(response);
                saved = jobj.has("success");
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (saved) {
                SharedPreferences.Editor edit = prefs.edit();
                // commit writes synchronously; for example, turning follow notifications on stores
                // "1" under "follow_notifi".
                edit.putString(field, value);
                edit.commit();
            } else {
                // Sets the switch to the opposite of the sent value, which is where it was before
                // the toggle. For example, a failed "1" turns it off again.
                setSwitch(sw, !"1".equals(value));
                Toast.makeText(SettingsActivity.this, "Could not save the setting", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
