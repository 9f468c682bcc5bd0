/*
 * Builds a side menu from a Fragment: onCreateView inflates the layout, init binds views and
 * applies the basic font, then the stored user name and profile picture from the "user_data"
 * preferences are shown and click handlers are wired. onAttach casts the host activity to the two
 * nested interfaces, and most menu clicks report to the host before opening an activity. The
 * unread badge views and the onNotification reference are static, so they are shared by every
 * instance and hold whatever the latest onCreateView or onAttach assigned.
 */
package app.cloak.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.cloak.ExploreActivity;
import app.cloak.ProfileActivity;
import app.cloak.R;
import app.cloak.SettingsActivity;
import app.cloak.UserActivity;
import app.cloak.model.Utils;

import com.facebook.FacebookSdk;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;
import com.squareup.picasso.Picasso;

public class SliderFragment extends Fragment {
    LinearLayout mProfile, mExplore, mMessages, mActivity, mSettings, mFeedback;
    TextView txt_uname, txt_explore, txt_msgs, txt_activity, txt_settings, txt_feedback;
    /**
     * Static, so each onCreateView replaces them with the widgets of the newest view.
     */
    public static TextView txt_unread_count1,txt_unread_count2;
    ImageView img_user;
    public static LinearLayout ll_noti1,ll_noti2;
    SharedPreferences prefs;

    /**
     * Static, assigned in onAttach from the host activity, so it keeps the last host that
     * implemented the interface.
     */
    public static onNotification onNotification;
    /**
     * Assigned in onAttach by casting the host activity.
     */
    OnSettingsSelectedListener onSettingsSelectedListener;

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Initialises the Facebook SDK before the feedback handler uses AppInviteDialog.
        FacebookSdk.sdkInitialize(getActivity());

        View rootView = inflater.inflate(R.layout.fragment_slider, container, false);

        // init must run first, since it assigns prefs and every view read below.
        init(rootView);
        // "No Name" acts as the missing-name marker, so with no stored name the layout's own text
        // stays.
        if (!prefs.getString("uname", "No Name").equals("No Name")) {
            txt_uname.setText(Capitalize(prefs.getString("uname", "No Name")));
        }
        // Only the second badge container is revealed here; ll_noti1 keeps its layout visibility.
        if(Utils.unread_count>0){
            ll_noti2.setVisibility(View.VISIBLE);
        }
        // With a stored profile string, Picasso loads it into img_user with the default user icon
        // as placeholder; both callbacks are empty, so load errors are ignored.
        if (prefs.getString("profile", null) != null) {
            Picasso.with(getActivity()).load(prefs.getString("profile", null)).noFade().placeholder(R.mipmap.ic_user_default).rotate(0f, 0f, 0f).into(img_user, new com.squareup.picasso.Callback() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onError() {

                }
            });
        }

        // Listeners are attached only after init has bound the views.
        onClicks();
        return rootView;
    }

    /**
     * Also assigns prefs, which onCreateView reads right after this returns.
     */
    private void init(View rootView) {
        prefs = getActivity().getSharedPreferences("user_data", Context.MODE_PRIVATE);
        txt_uname = (TextView) rootView.findViewById(R.id.txt_uname);
        txt_uname.setTypeface(Utils.setfontbasic(getActivity()));
        txt_explore = (TextView) rootView.findViewById(R.id.txt_explore);
        txt_explore.setTypeface(Utils.setfontbasic(getActivity()));
        txt_msgs = (TextView) rootView.findViewById(R.id.txt_msgs);
        txt_msgs.setTypeface(Utils.setfontbasic(getActivity()));
        txt_activity = (TextView) rootView.findViewById(R.id.txt_activity);
        txt_activity.setTypeface(Utils.setfontbasic(getActivity()));
        txt_settings = (TextView) rootView.findViewById(R.id.txt_settings);
        txt_feedback = (TextView) rootView.findViewById(R.id.txt_feedback);
        // These static badge views are overwritten on every call.
        txt_unread_count1 = (TextView) rootView.findViewById(R.id.txt_unread_count1);
        txt_unread_count2 = (TextView) rootView.findViewById(R.id.txt_unread_count2);
        txt_unread_count1.setTypeface(Utils.setfontbasic(getActivity()));
        txt_unread_count2.setTypeface(Utils.setfontbasic(getActivity()));
        txt_settings.setTypeface(Utils.setfontbasic(getActivity()));
        txt_feedback.setTypeface(Utils.setfontbasic(getActivity()));

        img_user = (ImageView) rootView.findViewById(R.id.img_user);
        mProfile = (LinearLayout) rootView.findViewById(R.id.ll_profile);
        mExplore = (LinearLayout) rootView.findViewById(R.id.ll_explore);
        mMessages = (LinearLayout) rootView.findViewById(R.id.ll_messages);
        mActivity = (LinearLayout) rootView.findViewById(R.id.ll_activity);
        mSettings = (LinearLayout) rootView.findViewById(R.id.ll_settings);
        mFeedback = (LinearLayout) rootView.findViewById(R.id.ll_feedback);
        ll_noti1 = (LinearLayout) rootView.findViewById(R.id.ll_noti1);
        ll_noti2 = (LinearLayout) rootView.findViewById(R.id.ll_noti2);
    }

    /**
     * Each handler except feedback first calls onSettingsSelected on the host; messages stops
     * there, while profile, explore, activity and settings then start their activity.
     */
    private void onClicks() {
        mProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSettingsSelectedListener.onSettingsSelected();
                startActivity(new Intent(getActivity(), ProfileActivity.class));
            }
        });

        mExplore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSettingsSelectedListener.onSettingsSelected();
                startActivity(new Intent(getActivity(), ExploreActivity.class));

            }
        });

        mMessages.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only notifies the host; no activity is started.
                onSettingsSelectedListener.onSettingsSelected();
            }
        });

        mActivity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSettingsSelectedListener.onSettingsSelected();
                startActivity(new Intent(getActivity(), UserActivity.class));
            }
        });

        mSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSettingsSelectedListener.onSettingsSelected();

                Intent i = new Intent(getActivity(), SettingsActivity.class);
                startActivity(i);

            }
        });

        mFeedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String appLinkUrl = "https://fb.me/YOUR_APP_LINK_ID";

                // When the invite dialog cannot be shown, the click does nothing.
                if (AppInviteDialog.canShow()) {
                    AppInviteContent content = new AppInviteContent.Builder()
                            .setApplinkUrl(appLinkUrl)
                            .build();
                    AppInviteDialog.show(getActivity(), content);
                }
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            onSettingsSelectedListener = (OnSettingsSelectedListener) activity;
            onNotification= (SliderFragment.onNotification) activity;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Splits on single whitespace characters and uppercases the first character of each word,
     * leaving the rest unchanged; each separator becomes one space, and trailing whitespace is
     * dropped by split, e.g. "ann lee " becomes "Ann Lee", while "  bo" becomes "  Bo".
     */
    private String Capitalize(String str) {

        if (str.length() != 0) {
            StringBuilder result = new StringBuilder(str.length());
            String words[] = str.split("\\s");
            for (int i = 0, l = words.length; i < l; ++i) {
                if (i > 0)
                    result.append(" ");
                // consecutive or leading whitespace yields empty words
                if (words[i].length() == 0)
                    continue;
                result.append(Character.toUpperCase(words[i].charAt(0)))
                        .append(words[i].substring(1));
            }
            return result.toString();
        } else {
            // Empty input yields "NO Name", spelled differently from the "No Name" default checked
            // in onCreateView.
            return "NO Name";
        }
    }

    /**
     * Implemented by the host activity and called at the start of most menu clicks.
     */
    public interface OnSettingsSelectedListener {
        public void onSettingsSelected();
    }

    /**
     * Implemented by the host activity; receives the unread count as a String.
     */
    public interface onNotification {
        public void onNotification(String count);
    }
}
