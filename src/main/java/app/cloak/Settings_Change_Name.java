/*
 * Lets the user edit their full name, prefilled from HomeActivity.name, with a live "n/50"
 * character counter. The done action checks that the field is not empty and that the network is
 * up, then the changeName task sends the "name" field to Utils.update_fields. On a "success"
 * response the name the server returns replaces HomeActivity.name and the activity closes.
 */
package app.cloak;

import android.app.ProgressDialog;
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
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import app.cloak.model.JSONParser;
import app.cloak.model.Utils;

import org.json.JSONObject;

public class Settings_Change_Name extends AppCompatActivity {

    EditText edt_change_name;
    TextView txt_value;
    Menu newmenu;
    /**
     * Set by the text watcher and again just before the task starts; the background thread reads
     * it.
     */
    String edit_name;
    /*header*/
    private Toolbar toolbar;
    ActionBar actionbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_change_name);

        init();

        edt_change_name.setText(HomeActivity.name);
        // Moves the cursor to the end of the prefilled name.
        edt_change_name.setSelection(edt_change_name.length());
        // Example: a prefilled "Ann" shows "3/50".
        txt_value.setText(edt_change_name.getText().toString().length() + "/50");

        // The watcher is added after the setText above, so that first setText does not fire it.
        onclick();
    }

    private void onclick() {
        edt_change_name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int aft) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                txt_value.setText(s.toString().length() + "/50");
                edit_name = edt_change_name.getText().toString();
            }
        });
    }

    /**
     * Must run before onCreate touches the edit field or the counter.
     */
    private void init() {
        /*header*/
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        TextView title = (TextView) findViewById(R.id.title);

        setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Toolbar.LayoutParams layout_params = new Toolbar.LayoutParams(Toolbar.LayoutParams.WRAP_CONTENT,
                Toolbar.LayoutParams.MATCH_PARENT);
        layout_params.gravity = Gravity.LEFT;

        title.setLayoutParams(layout_params);
        title.setTypeface(Utils.setfontlight(Settings_Change_Name.this), Typeface.BOLD);
        title.setText(R.string.full_name);

        Drawable myIcon = getResources().getDrawable(R.mipmap.ic_back_arrow);
        getSupportActionBar().setHomeAsUpIndicator(myIcon);

        edt_change_name = (EditText)findViewById(R.id.edt_change_name);

        txt_value = (TextView) findViewById(R.id.txt_value);
    }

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

            case R.id.action_done:
                // The keyboard is hidden before the Snackbar appears at the bottom of the screen.
                if (edt_change_name.length() == 0) {
                    Utils.hidekeyboard(Settings_Change_Name.this);
                    Snackbar snack = Snackbar.make(edt_change_name, getResources().getString(R.string.name_length), Snackbar.LENGTH_SHORT);
                    snack.show();
                } else if (!Utils.isNetworkConnected(Settings_Change_Name.this)) {
                    Utils.conDialog(Settings_Change_Name.this);
                } else {
                    // Read again here because edit_name stays null if the user taps done without
                    // typing, since the watcher never fired.
                    edit_name = edt_change_name.getText().toString();
                    new changeName().execute();
                }
                handled = true;
                break;
        }

        return handled;
    }


    /**
     * The dialog cannot be cancelled, so the user waits for the response.
     */
    class changeName extends AsyncTask<String, Void, String> {
        String response;
        ProgressDialog dia;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dia = new ProgressDialog(Settings_Change_Name.this);
            dia.setMessage("updating...");
            dia.setCancelable(false);
            dia.show();
        }

        @Override
        protected String doInBackground(String... params) {
            JSONParser json = new JSONParser();
            // Runs on the background thread, so the network call stays off the UI thread.
            response = json.changeName(Utils.update_fields, "name", edit_name);
            System.out.println("response is::" + response);
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                dia.dismiss();
                // A null or non-JSON response throws here; the empty catch leaves the activity
                // open, with the dialog already dismissed.
                JSONObject obj = new JSONObject(response);
                System.out.println("josn obj::" + obj);
                if (obj.has("success")) {
                    // optString returns an empty string when the "success" object has no "name".
                    HomeActivity.name = obj.getJSONObject("success").optString("name");
                    finish();
                }
            } catch (Exception e) {

            }
        }
    }
}
