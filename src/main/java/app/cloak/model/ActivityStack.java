/*
 * Keeps Activity instances in one static, synchronized Vector shared process-wide.
 */
package app.cloak.model;

import android.app.Activity;

import java.util.Vector;

public class ActivityStack {

    public static Vector<Activity> activity = new Vector<Activity>();
}
