/* Stand-in for the analytics tracker: it logs each activity start and stop. */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class EasyTracker {
	private static final EasyTracker INSTANCE = new EasyTracker();

	public static EasyTracker getInstance(Context context) {
		return INSTANCE;
	}

	public void activityStart(Activity activity) {
		Log.i("EasyTracker", "activityStart");
	}

	public void activityStop(Activity activity) {
		Log.i("EasyTracker", "activityStop");
	}
}
