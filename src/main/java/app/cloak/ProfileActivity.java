package app.cloak;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.cloak.model.Utils;

import com.squareup.picasso.Picasso;

/**
 * The signed-in user's own page: avatar, name, @username and about text, with rows that open the
 * name editor (Settings_Change_Name), the about editor (CaptionActivity) and the followers /
 * following lists (FollowActivity). The fields are read again in onResume, so a name saved by
 * Settings_Change_Name (it sets HomeActivity.name) or an about text saved by CaptionActivity (it
 * sets HomeActivity.aboutme) shows when the user comes back.
 */
public class ProfileActivity extends AppCompatActivity {

    private Toolbar toolbar;
    TextView title, txt_name, txt_username, txt_about;
    ImageView img_profile;
    LinearLayout ll_name, ll_about, ll_followers, ll_following;
    SharedPreferences prefs;
    /**
     * Set on every resume by showProfile. The follow-list rows pass it on.
     */
    String username;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        init();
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
        title.setText("Profile");
        Drawable upArrow = getResources().getDrawable(R.mipmap.ic_back_arrow);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);

        img_profile = (ImageView) findViewById(R.id.img_profile);
        txt_name = (TextView) findViewById(R.id.txt_name);
        txt_username = (TextView) findViewById(R.id.txt_username);
        txt_about = (TextView) findViewById(R.id.txt_about);
        ll_name = (LinearLayout) findViewById(R.id.ll_name);
        ll_about = (LinearLayout) findViewById(R.id.ll_about);
        ll_followers = (LinearLayout) findViewById(R.id.ll_followers);
        ll_following = (LinearLayout) findViewById(R.id.ll_following);
    }

    @Override
    protected void onResume() {
        super.onResume();
        showProfile();
    }

    /**
     * Fills the page from the shared profile fields. The username comes from the "username" extra
     * (the compass avatar passes it; the slider's Profile row does not), then HomeActivity.username,
     * then the "uname" preference.
     */
    private void showProfile() {
        username = getIntent().getStringExtra("username");
        if (isEmpty(username)) {
            username = HomeActivity.username;
        }
        if (isEmpty(username)) {
            username = prefs.getString("uname", "");
        }

        txt_name.setText(isEmpty(HomeActivity.name) ? "" : HomeActivity.name);
        // Always prefixed with "@", so an empty username shows just "@".
        txt_username.setText("@" + username);
        txt_about.setText(isEmpty(HomeActivity.aboutme) ? "" : HomeActivity.aboutme);

        // The avatar URL is the one get_profile stores under "profile". Picasso throws on an
        // empty path, so an empty or missing URL shows the default image directly.
        String avatar = prefs.getString("profile", null);
        if (isEmpty(avatar)) {
            avatar = HomeActivity.avatar_url;
        }
        if (isEmpty(avatar)) {
            img_profile.setImageResource(R.mipmap.ic_user_default);
        } else {
            Picasso.with(this).load(avatar).noFade().placeholder(R.mipmap.ic_user_default).into(img_profile);
        }
    }

    /**
     * optString gives "null" for a JSON null, so that counts as empty too.
     */
    private static boolean isEmpty(String value) {
        // For example, null, "" and "null" are empty, but " " is not.
        return value == null || value.length() == 0 || value.equals("null");
    }

    private void onClicks() {
        ll_name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ProfileActivity.this, Settings_Change_Name.class));
            }
        });

        ll_about.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ProfileActivity.this, CaptionActivity.class));
            }
        });

        ll_followers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the list for the same username this page shows. "type" picks the list.
                startActivity(new Intent(ProfileActivity.this, FollowActivity.class)
                        .putExtra("type", "Followers").putExtra("username", username));
            }
        });

        ll_following.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ProfileActivity.this, FollowActivity.class)
                        .putExtra("type", "Following").putExtra("username", username));
            }
        });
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
}
