package app.cloak;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.cloak.model.ImagesModel;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Badge dialog started by HomeActivity. With "info_badge" "yes" it welcomes a new account (extras
 * "avatar_url", "uname", "followers") with the user's avatar and name and the first badge to
 * earn; otherwise it announces a follower milestone ("badge" b1..b4, "followers"). The badge image
 * opens CustomDialogClass ("type" "badge", one ImagesModel whose feed_image is the badge's mipmap
 * id); OK closes it. A plain Activity like CustomDialogClass, so any dialog theme fits.
 */
public class FollowerDialogs extends Activity {

    ImageView img_avatar, img_badge;
    TextView txt_name, txt_badge;
    Button btn_ok;
    /**
     * setBadge sets these two fields. For an unknown badge they stay 0 and null, and the badge
     * image is hidden, so it cannot be tapped.
     */
    int badge_image;
    String badge_name;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView. Android refuses window features once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_follower_dialogs);
        img_avatar = (ImageView) findViewById(R.id.img_avatar);
        img_badge = (ImageView) findViewById(R.id.img_badge);
        txt_name = (TextView) findViewById(R.id.txt_name);
        txt_badge = (TextView) findViewById(R.id.txt_badge);
        btn_ok = (Button) findViewById(R.id.btn_ok);

        Intent intent = getIntent();
        // A missing extra is not "yes", so it falls through to the milestone branch.
        if ("yes".equals(intent.getStringExtra("info_badge"))) {
            showWelcome(intent.getStringExtra("avatar_url"), intent.getStringExtra("uname"));
        } else {
            // "no": a follower milestone.
            showMilestone(intent.getStringExtra("badge"), intent.getStringExtra("followers"));
        }

        img_badge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImagesModel model = new ImagesModel();
                // The mipmap resource id is passed as its decimal text.
                model.feed_image = String.valueOf(badge_image);
                model.feed_name = badge_name;
                ArrayList<ImagesModel> list = new ArrayList<>();
                list.add(model);
                startActivity(new Intent(FollowerDialogs.this, CustomDialogClass.class)
                        .putExtra("type", "badge")
                        .putParcelableArrayListExtra("list", list)
                        .putExtra("id", 0));
            }
        });

        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void showWelcome(String avatar_url, String uname) {
        img_avatar.setVisibility(View.VISIBLE);
        // Picasso throws on an empty path, so no URL shows the default image directly.
        if (avatar_url == null || avatar_url.length() == 0 || avatar_url.equals("null")) {
            img_avatar.setImageResource(R.mipmap.ic_user_default);
        } else {
            Picasso.with(this).load(avatar_url).noFade().placeholder(R.mipmap.ic_user_default).into(img_avatar);
        }
        txt_name.setVisibility(View.VISIBLE);
        txt_name.setText(uname == null ? "" : uname);
        setBadge("b1");
        // badge_name is "Initiator" here, set by setBadge("b1") above.
        txt_badge.setText("Welcome to Cloak! Reach 10,000 followers to earn your first badge: " + badge_name);
    }

    private void showMilestone(String badge, String count) {
        img_avatar.setVisibility(View.GONE);
        txt_name.setVisibility(View.GONE);
        String followers = setBadge(badge);
        // The "followers" extra is the count get_profile read; it is shown when it is a number,
        // e.g. "10000" -> "10,000", otherwise the badge's own threshold is.
        try {
            // An unknown badge leaves followers null even when a count came, so the generic text
            // shows.
            if (followers != null && count != null) {
                followers = String.format(Locale.US, "%,d", Long.parseLong(count.trim()));
            }
        } catch (NumberFormatException e) {
            // keep the threshold
        }
        if (followers == null) {
            img_badge.setVisibility(View.GONE);
            txt_badge.setText("You have new followers!");
        } else {
            txt_badge.setText("You reached " + followers + " followers: " + badge_name + " badge");
        }
    }

    /**
     * Shows the badge's image (the mipmaps the follow lists use for these tiers) and returns the
     * follower count the badge stands for, or null for an unknown badge.
     */
    private String setBadge(String badge) {
        String followers;
        if ("b1".equals(badge)) {
            badge_image = R.mipmap.initiator_badge;
            badge_name = "Initiator";
            followers = "10,000";
        } else if ("b2".equals(badge)) {
            badge_image = R.mipmap.trendsetter_badge;
            badge_name = "Trendsetter";
            followers = "100,000";
        } else if ("b3".equals(badge)) {
            badge_image = R.mipmap.superstart_badge;
            badge_name = "Superstar";
            followers = "500,000";
        } else if ("b4".equals(badge)) {
            badge_image = R.mipmap.platinum_badge;
            badge_name = "Platinum";
            followers = "1,000,000";
        } else {
            // Returns before touching img_badge. showMilestone hides the image for this case.
            return null;
        }
        img_badge.setVisibility(View.VISIBLE);
        img_badge.setImageResource(badge_image);
        return followers;
    }
}
