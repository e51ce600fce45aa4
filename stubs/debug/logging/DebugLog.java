/*
 * Stand-in for the outside debug logging library, which is not to be had here. It writes each
 * message to the Android log under its tag.
 */
package debug.logging;

import android.util.Log;

public class DebugLog {
	
	public static void log(String tag, String message) {
		Log.d(tag, message);
	}
}
