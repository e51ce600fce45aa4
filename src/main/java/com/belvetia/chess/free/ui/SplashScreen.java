/*
 * Loads the shared bitmaps and sounds once, starts the game screen and closes itself.
 */
package com.belvetia.chess.free.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.belvetia.chess.free.BitmapResources;
import com.belvetia.chess.free.sound.SoundPlayer;

/**
 * The launcher: loads the bitmaps and the sounds, then opens the game.
 */
public class SplashScreen extends Activity {
	
	/**
	 * This package is the free edition. OptimeActivity picks the analytics key by it.
	 */
	public static String edition = "free";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		BitmapResources.getInstance().loadBitmaps(this, getResources().getDisplayMetrics());
		// The application context is passed because the sound player outlives this activity, which
		// finishes at once.
		SoundPlayer.getInstance().loadSounds(getApplicationContext());
		
		startActivity(new Intent(this, GameScreen.class));
		// Finishing here keeps the splash off the back stack, so back from the game does not
		// return to it.
		finish();
	}
}
