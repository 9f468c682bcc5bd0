/*
 * Edits the user's "about me" text. The field is pre-filled from the static HomeActivity.aboutme
 * and shows a live "n/50" counter. Save sends the text through JSONParser.update_about on an
 * AsyncTask, then closes the screen. The caption field is written by the text watcher and the save
 * handler and read by the background task. The response field is written in the background and
 * parsed in onPostExecute. On destroy, releaseMemory nulls the views, which is why onPostExecute
 * checks isDestroyed before touching them.
 */
package app.cloak;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.cloak.model.JSONParser;
import app.cloak.model.Utils;

import org.json.JSONObject;

public class CaptionActivity extends AppCompatActivity {

    Menu newmenu;
    ActionBar actionbar;
    private Toolbar toolbar;
    EditText edt_caption;
    ProgressBar progress;
    JSONParser parser;
    String response;
    String caption;
    TextView txt_value;
    JSONObject jobj;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_caption);
        init();
        // When text exists, the cursor moves to its end and the counter is set, for example
        // "12/50" for 12 characters. When aboutme is null, the counter keeps its layout text until
        // the first edit.
        if (HomeActivity.aboutme != null) {
            edt_caption.setText(HomeActivity.aboutme);
            edt_caption.setSelection(edt_caption.length());
            txt_value.setText(edt_caption.length() + "/50");
        }
        onclick();
    }

    private void init() {

        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        TextView title = (TextView) findViewById(R.id.title);
        setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Toolbar.LayoutParams layoutParams = new Toolbar.LayoutParams(Toolbar.LayoutParams.WRAP_CONTENT, Toolbar.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.LEFT;
        title.setLayoutParams(layoutParams);
        title.setTypeface(Utils.setfontlight(this), Typeface.BOLD);
        title.setText(R.string.about);
        Drawable upArrow = getResources().getDrawable(R.mipmap.ic_back_arrow);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);
        txt_value = (TextView) findViewById(R.id.txt_value);
        edt_caption = (EditText) findViewById(R.id.edt_caption);
        progress = (ProgressBar) findViewById(R.id.progress);
        parser = new JSONParser();
    }

    private void onclick() {
        edt_caption.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // The counter counts characters, so "hello" shows "5/50". Nothing here stops input
                // past 50. caption is refreshed on every edit so it holds the latest text.
                txt_value.setText(s.toString().length() + "/50");
                caption = edt_caption.getText().toString();
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        newmenu = menu;
        getMenuInflater().inflate(R.menu.menu_spreads, newmenu);
        // The shared menu resource also contains action_text, which is hidden here so only the
        // save action remains.
        newmenu.findItem(R.id.action_text).setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result=true;
        int i = item.getItemId();
        if (i == android.R.id.home) {
            onBackPressed();
        } else if (i == R.id.action_save) {
            // Empty text never reaches the network. The keyboard is hidden first so the snackbar
            // is not covered.
            if (edt_caption.length() == 0) {
                Utils.hidekeyboard(this);
                Snackbar.make(edt_caption, getResources().getString(R.string.info_length), Snackbar.LENGTH_SHORT).show();
            } else {
                if (!Utils.isNetworkConnected(this)) {
                    Utils.conDialog(this);
                } else {
                    caption = edt_caption.getText().toString();
                    // The shared aboutme is updated before the request runs, so it keeps the new
                    // text even if the request fails.
                    HomeActivity.aboutme = edt_caption.getText().toString();
                    new edit_caption().execute();
                }
            }
        } else {
            result=false;
        }
        return result;
    }

    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    public class edit_caption extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progress.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs off the main thread and only reads caption and writes response. The views are
            // left to onPostExecute.
            response = parser.update_about(Utils.update_aboutme, "aboutme", caption, "");
            Log.i("Caption Response", ":" + response);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // After releaseMemory, progress is null, so a task that finishes late must stop here.
            if (isDestroyed()) return;
            progress.setVisibility(View.GONE);
            try {
                // Both branches close the screen. If "success" is not a JSON object, getJSONObject
                // throws. A null or unparsable response also throws. In either case the catch runs
                // and the activity stays open with the progress bar hidden.
                jobj = new JSONObject(response);
                if (jobj.has("success")) {
                    jobj.getJSONObject("success");
                    finish();
                } else {
                    finish();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseMemory();
    }

    /**
     * Clears references when the activity is destroyed. A task that completes after this point
     * returns without touching the views.
     */
    private void releaseMemory() {
        try {
            newmenu = null;
            edt_caption = null;
            progress = null;
            parser = null;
            response = null;
            caption = null;
            txt_value = null;
            jobj = null;
            actionbar = null;
            toolbar = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
