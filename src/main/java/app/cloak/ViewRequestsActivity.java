/*
 * Shows UserActivity's shared request list in a vertical list, or a no-data message in its place,
 * based only on that list's size. onCreate builds the views first, then gives the same list object
 * and the progress bar to the adapter, so the adapter and showEmpty read one shared list. A data
 * observer reruns showEmpty after each change the adapter reports, and one direct call sets the
 * first state.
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
import android.widget.ProgressBar;
import android.widget.TextView;

import app.cloak.adapters.RequestsAdapter;
import app.cloak.model.Utils;

/**
 * Lists the pending follow requests that UserActivity loaded into its static request_list, with
 * RequestsAdapter's accept / reject buttons. The empty-state text shows when there are none, also
 * after the last one has been answered.
 */
public class ViewRequestsActivity extends AppCompatActivity {

    /**
     * Set by RequestsAdapter when a request is accepted or rejected; HomeActivity.onResume reads
     * it.
     */
    public static boolean accept = false;

    private Toolbar toolbar;
    TextView title, txt_no_data;
    RecyclerView list_recycler;
    ProgressBar progress;
    RequestsAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_requests);
        // init must run before the adapter is built, because progress is passed into it and
        // showEmpty reads txt_no_data and list_recycler; without it these would still be null.
        init();

        adapter = new RequestsAdapter(this, UserActivity.request_list, progress);
        // The adapter removes answered rows itself and calls notifyDataSetChanged.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                showEmpty();
            }
        });
        list_recycler.setAdapter(adapter);
        // The observer reacts only to later changes, so the first visibility is set here; an
        // already empty list shows the no-data text at once.
        showEmpty();
    }

    private void init() {
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        title = (TextView) findViewById(R.id.title);
        // An empty activity title keeps the toolbar from drawing a label beside the custom title
        // view set up below.
        setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The title view wraps its text width, fills the toolbar height and sits at the left edge.
        Toolbar.LayoutParams layoutParams = new Toolbar.LayoutParams(Toolbar.LayoutParams.WRAP_CONTENT, Toolbar.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.LEFT;
        title.setLayoutParams(layoutParams);
        title.setTypeface(Utils.setfontlight(this), Typeface.BOLD);
        title.setText("Follow Requests");
        Drawable upArrow = getResources().getDrawable(R.mipmap.ic_back_arrow);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);

        txt_no_data = (TextView) findViewById(R.id.txt_no_data);
        progress = (ProgressBar) findViewById(R.id.progress);
        list_recycler = (RecyclerView) findViewById(R.id.list_recycler);
        // A RecyclerView lays out no rows until it has a layout manager.
        list_recycler.setLayoutManager(new LinearLayoutManager(this));
    }

    /**
     * Reads the shared list itself rather than the adapter's count; size 0 shows the text and
     * hides the list, and any other size does the reverse.
     */
    private void showEmpty() {
        if (UserActivity.request_list.size() > 0) {
            txt_no_data.setVisibility(View.GONE);
            list_recycler.setVisibility(View.VISIBLE);
        } else {
            txt_no_data.setVisibility(View.VISIBLE);
            list_recycler.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the up arrow is consumed (true); any other item returns false, and the superclass
        // is not consulted.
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
