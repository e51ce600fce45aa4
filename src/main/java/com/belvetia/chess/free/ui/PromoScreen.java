/*
 * A plain full-screen promo whose Close button finishes it, returning to the screen that started
 * it.
 */
package com.belvetia.chess.free.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.belvetia.chess.free.R;

/**
 * The promo that OptimeActivity shows on every second resume: the image the app ships, with a
 * Close button.
 */
public class PromoScreen extends Activity {
	
	/**
	 * The app ships its promo (layout promo), so there is always one to show.
	 */
	public static boolean isPromoAvailable() {
		return true;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.promo);
		
		findViewById(R.id.promo_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// finish only closes this activity; nothing is returned to the caller.
				finish();
			}
		});
	}
}
