/*
 * Stand-in for the outside app-store rating prompt. It asks for a rating in a plain dialog whose
 * button only closes it; it opens no store.
 */
package rating.app.dialog;

import android.app.AlertDialog;
import android.content.Context;

public class RatingPrompt {
	
	public static void showRatingDialog(Context context) {
		new AlertDialog.Builder(context)
			.setTitle("Rate this app")
			.setMessage("If you enjoy playing, please rate the app in the store.")
			.setPositiveButton("Close", null)
			.show();
	}
}
