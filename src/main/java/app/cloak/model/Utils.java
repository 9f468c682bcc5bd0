/*
 * Holds the API endpoint URLs, app-wide mutable state in static fields, and small helpers for
 * connectivity checks, alert dialogs, hiding the keyboard, reading streams and loading fonts.
 * Every member is static, so any screen can read or overwrite the shared values without
 * synchronization.
 */
package app.cloak.model;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import app.cloak.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class Utils
{

	//********************************************************
	//	Api urls
	//********************************************************

	public static String base_url = System.getProperty("cloak.base_url", "http://backend.example/api/v1/");
	/**
	 * Each endpoint is concatenated once, when the class is initialized, so changing base_url
	 * afterwards does not change these strings.
	 */
	public static String sign_up = base_url+"accounts/register";
	public static String feed = base_url+"activeuser/feed";
	public static String profile = base_url+"activeuser/profile";
	public static String update_fields = base_url+"activeuser/update_profile_field";
	public static String unread = base_url+"activeuser/get_unread_count";
	public static String read = base_url+"activeuser/clear_unread_count";
	public static String likers = base_url+"posts/likers";
	public static String like = base_url+"posts/like";
	public static String update_location = base_url+"activeuser/update_location";
	public static String update_avatar = base_url+"activeuser/avatar";
	public static String interactions = base_url+"activeuser/interactionsnew";
	public static String edit_post = base_url+"posts/edit_caption";
	public static String get_authcode = base_url+"activeuser/auth";
	public static String explore_user = base_url+"explore/search_users";
	public static String cloak = base_url+"user/cloaked";
	public static String notification = base_url+"user/update_notification";
	public static String update_fb_token = base_url+"user/update_fbtoken";
	public static String update_insta_token = base_url+"user/update_instagramtoken";
	public static String update_twitter_token = base_url+"user/update_twittertoken";
	public static String get_fb_users = base_url+"user/getfbfrds";
	public static String get_insta_users = base_url+"user/getinstagramfrds";
	public static String get_twitter_users = base_url+"user/gettwitterfrds";
	public static String check_fb_user = base_url+"accounts/chkemail";
	public static String leave_chanel = base_url+"user/leavechannel";
	public static String get_chanel = base_url+"user/channelusers";
	public static String disconnect_fb = base_url+"user/fb_logout";
	public static String disconnect_insta = base_url+"user/instagram_logout";
	public static String disconnect_twitter = base_url+"user/twitter_logout";
	public static String check_uname = base_url+"accounts/chkusername";
	public static String new_post = base_url+"posts/new";
	public static String update_uname = base_url+"user/update_username";
	public static String update_aboutme = base_url+"user/update_abouturself";
	public static String get_followers = base_url+"user/myfollows";
	public static String get_requests = base_url+"activeuser/pendingrequest";
	public static String set_private = base_url+"user/update_usertype";
	public static String accept_req = base_url+"user/followaccept";
	public static String update_social = base_url+"user/update_insta_twitt_details";


	//*****************************************************


	//Global variables


	public static String token = "";
	/**
	 * Static fields outlive any one screen and are shared by every caller; set them before the
	 * screen that reads them starts.
	 */
	public static Bitmap croppedImage;
	public static Uri pimageUri = null;
	public static boolean change_image = true;

	/**
	 * Holds a count that starts at zero and is kept here for any screen to read or update.
	 */
	public static int unread_count = 0;
	public static double lat;
	public static double lng;
	public static String city;
public static String selected_loc = "";
public static String cat = "Place";
	public static Uri selected_image;


	/**
	 * Starts empty and is held only in memory, so its value is lost when the process ends.
	 */
	public static String passcode = "";

	/******************************************************************
	 Function to check internet connection.
	 ******************************************************************/

	public static boolean isNetworkConnected(Context context)
	{
		// Checks only that an active network is reported, not whether it is actually connected.
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo() != null;
	}

	/**
	 * Shows a dialog whose OK button opens the system wireless settings; the context must be able
	 * to show a dialog and start an activity.
	 */
	public static void conDialog(final Context context)
	{
		final AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setTitle(R.string.internet);
		alert.setMessage(R.string.connected);

		alert.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{

				context.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));

			}
		});
		alert.show();
	}

	/******************************************************************
	 Reusable dialog  function.
	 ******************************************************************/

	public static void dialog(Context ctx,String title,String msg)
	{
		// General alert with one button that only dismisses it; the title and message are shown as
		// given.
		new AlertDialog.Builder(ctx)
				.setTitle(title)
				.setMessage(msg)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

					}
				})
				.setIcon(android.R.drawable.ic_dialog_alert)
				.show();
	}

	public static void hidekeyboard(Context ctx){
		// The context must be an Activity or the cast throws ClassCastException; with no focused
		// view nothing happens.
		View view = ((Activity)ctx).getCurrentFocus();
		if (view != null)
		{
			InputMethodManager imm = (InputMethodManager)ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}

	}


	/******************************************************************
	 Reads the whole stream into a string, dropping line breaks.
	 ******************************************************************/

	public static String streamToString(InputStream stream) throws IOException {

		String string = "";
		// A null stream yields the empty string without an exception.
		if (stream != null) {
			StringBuilder stringBuilder = new StringBuilder();
			try {
				BufferedReader streamBufferedReader = new BufferedReader(new InputStreamReader(stream));
				String line;
				while ((line = streamBufferedReader.readLine()) != null) {
					stringBuilder.append(line);
				}
				streamBufferedReader.close();
			} finally {
				// Closes the stream in finally, so the caller's stream is closed even when reading
				// throws.
				stream.close();
			}
			string = stringBuilder.toString();
		}
		return string;
	}

	public static Typeface setfontlight(Context context){

		// Loads the font from assets on every call; callers that need it repeatedly can keep the
		// returned Typeface.
		Typeface typeface = Typeface.createFromAsset(context.getAssets(),
				"fonts/OpenSans-Regular.ttf");

		return typeface;
	}
	public static Typeface setfontbasic(Context context){

		Typeface typeface = Typeface.createFromAsset(context.getAssets(),
				"fonts/arial.ttf");

		return typeface;
	}
}
