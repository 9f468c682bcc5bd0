/*
 * Shows the members of a channel in a three-column grid. onCreate checks connectivity once, clears
 * the shared HomeActivity.detail_list and starts get_users with the "channelUrl" intent extra. The
 * task fetches the members through JSONParser.users and turns each entry of the "success" array
 * into a ModelFollow added to detail_list. It then binds a CategoriesAdapter to the grid.
 */
package app.cloak;

import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.cloak.adapters.CategoriesAdapter;
import app.cloak.adapters.FbUserAdapter;
import app.cloak.model.JSONParser;
import app.cloak.model.ModelFollow;
import app.cloak.model.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShowMembers extends AppCompatActivity {
    TextView txt_channel_url;
    // progress bar
    public static ProgressBar progressBar;

    JSONParser parser;
    JSONObject jobj;
    ImageButton btn_close;
    // flag for Internet connection status
    boolean isNetwork;
    String channel_users;
    FbUserAdapter fbUserAdapter;

    RecyclerView list;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_members);

        init();
        if (isNetwork) {
            // The list is shared through HomeActivity, so it is cleared first to keep earlier
            // entries out of this grid.
            HomeActivity.detail_list.clear();
            new get_users(getIntent().getStringExtra("channelUrl")).execute();

        } else {
            Utils.conDialog(ShowMembers.this);
        }

        btn_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void init() {
        isNetwork = Utils.isNetworkConnected(this);
        list = (RecyclerView) findViewById(R.id.list);
        // Three columns per row.
        list.setLayoutManager(new GridLayoutManager(getApplicationContext(),3));
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        parser = new JSONParser();
        txt_channel_url = (TextView) findViewById(R.id.txt_channel_url);
        txt_channel_url.setTypeface(Utils.setfontlight(getApplicationContext()), Typeface.BOLD);

        btn_close = (ImageButton) findViewById(R.id.btn_close);
    }

    public class get_users extends AsyncTask<Void, Void, Void> {
        String chanel_url;

        public get_users(String s) {
            chanel_url = s;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs on the background thread, so the network call stays off the UI thread.
            channel_users = parser.users(Utils.get_chanel, chanel_url);
            Log.i("Users response", "" + channel_users);
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
            // Hidden before parsing, so it also disappears when parsing fails.
            progressBar.setVisibility(View.GONE);
            try {
                jobj = new JSONObject(channel_users);
                if (jobj.has("success")) {
                    JSONArray jarr = jobj.getJSONArray("success");
                    // An empty array binds no adapter, so the grid stays empty.
                    if (jarr == null || jarr.length() == 0) {

                    } else {
                        for (int j = 0; j < jarr.length(); j++) {
                            JSONObject obj = jarr.getJSONObject(j);

                            ModelFollow model = new ModelFollow();
                            // Removes CR-LF pairs only; a lone newline is kept. Example:
                            // "Hi\r\nthere" becomes "Hithere".
                            model.username = obj.optString("username").replaceAll("\r\n", "");
                            model.name = obj.optString("name").replaceAll("\r\n", "");
                            model.caption = obj.optString("caption").replaceAll("\r\n", "");
                            // optString gives an empty string for any missing key.
                            model.avatar_url = obj.optString("avatar_url");
                            model.status = obj.optString("status");
                            model.is_followed = obj.optString("is_followed");
                            HomeActivity.detail_list.add(model);
                        }

                        // Built after the loop, so the adapter sees every parsed entry.
                        CategoriesAdapter adapter=new CategoriesAdapter(getApplicationContext(),HomeActivity.detail_list);

                        list.setAdapter(adapter);

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
