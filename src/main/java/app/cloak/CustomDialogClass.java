/*
 * Shows a swipeable full-width pager of images passed in the launching Intent. The pager starts at
 * the "id" index. The "type" extra selects the adapter mode and the pager height: "insta" gets a
 * square pager and any other value gets "badge" mode at half height. Touching the main layout
 * closes the activity.
 */
package app.cloak;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import app.cloak.adapters.ViewPagerAdapter;
import app.cloak.model.ImagesModel;

import java.util.ArrayList;

public class CustomDialogClass extends Activity {
    public Activity c;
    public Dialog d;
    public ImageView img;
    int id;
    int width;
    LinearLayout ll_main;
    ViewPager pager;
    String image_url;
    ProgressBar progress;
    ViewPagerAdapter adapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.view_image);
        img = (ImageView) findViewById(R.id.img);
        pager = (ViewPager) findViewById(R.id.pager);
        ll_main = (LinearLayout) findViewById(R.id.ll_main);

        // The screen width in pixels sets the pager height. For a width of 1080, "insta" gives a
        // 1080-pixel-high pager and "badge" gives 540.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        width = size.x;

        Intent intent = getIntent();
        // The "type" extra must be present. Calling equals on a missing extra throws and the
        // activity fails to start.
        if (intent.getStringExtra("type").equals("insta")) {
            ArrayList<ImagesModel> list = intent.getParcelableArrayListExtra("list");
            adapter = new ViewPagerAdapter(getApplicationContext(), list, "insta");
            pager.setAdapter(adapter);
            // The "id" extra is a position in the passed list. When it is absent, the pager opens
            // on the first item.
            pager.setCurrentItem(getIntent().getIntExtra("id", 0));
            pager.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, width));
        } else {
            ArrayList<ImagesModel> list = intent.getParcelableArrayListExtra("list");
            adapter = new ViewPagerAdapter(getApplicationContext(), list, "badge");
            pager.setAdapter(adapter);
            pager.setCurrentItem(getIntent().getIntExtra("id", 0));
            pager.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, width / 2));
        }


        // Any touch on the root layout finishes the activity. Returning false leaves the event
        // unconsumed.
        ll_main.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                finish();
                return false;
            }
        });
    }
}
