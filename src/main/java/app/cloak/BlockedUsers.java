/*
 * Shows the blocked-users screen: a custom left-aligned toolbar title with a back arrow, a
 * RecyclerView filled by BlockedUsersAdapter, and a "no data" label. onCreate calls setToolbar
 * before touching txt_no_data because that method is where the label is bound. The label is shown
 * or hidden once, from the size of the layer client's policy list.
 */
package app.cloak;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import app.cloak.adapters.BlockedUsersAdapter;
import app.cloak.model.Utils;

public class BlockedUsers extends AppCompatActivity {
    Toolbar toolbar;
    RecyclerView userList;
    TextView title, txt_no_data;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blocked_users);
        setToolbar();
        userList = (RecyclerView) findViewById(R.id.membersList);
        userList.setLayoutManager(new LinearLayoutManager(this));
        userList.setAdapter(new BlockedUsersAdapter(this));
        // txt_no_data is bound in setToolbar, so this check must stay after that call. The label
        // is decided only here and does not change if the policy list changes while the screen is
        // open.
        if (OneSignalClass.getLayerClient().getPolicies().size() > 0){
            txt_no_data.setVisibility(View.GONE);
        } else {
            txt_no_data.setVisibility(View.VISIBLE);
        }
    }

    private void setToolbar() {
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        title = (TextView) findViewById(R.id.title);
        // Clearing the activity title leaves only the custom TextView visible in the toolbar.
        setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Toolbar.LayoutParams layoutParams = new Toolbar.LayoutParams(Toolbar.LayoutParams.WRAP_CONTENT, Toolbar.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.LEFT;
        title.setLayoutParams(layoutParams);
        title.setTypeface(Utils.setfontlight(this), Typeface.BOLD);
        title.setText("Blocked Users");
        Drawable upArrow = getResources().getDrawable(R.mipmap.ic_back_arrow);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);
        txt_no_data = (TextView) findViewById(R.id.txt_no_data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result=true;
        int i = item.getItemId();
        // The toolbar's up arrow acts as back. Any other item returns false so the framework or
        // other handlers can process it.
        if (i == android.R.id.home) {
            onBackPressed();
        } else {
            result=false;
        }
        return result;
    }
}
