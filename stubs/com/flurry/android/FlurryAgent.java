/*
 * Stand-in for the analytics service's client library, which no registry here serves. It sends
 * nothing anywhere: it only logs that a session starts, with its key, and that it ends.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public class FlurryAgent {
	
	public static void onStartSession(Context context, String apiKey) {
		Log.i("FlurryAgent", "Session started with key " + apiKey + " by " + context.getClass().getSimpleName());
	}
	
	public static void onEndSession(Context context) {
		Log.i("FlurryAgent", "Session ended by " + context.getClass().getSimpleName());
	}
}
