/*
 * Base activity that shows a promo screen on alternate resumes and opens and closes an analytics
 * session around each start and stop. The promoPending flag is set on a resume without a promo and
 * cleared when the promo is shown, when another activity is started, or on finish, so leaving
 * through either of those paths restarts the alternation.
 */
package com.belvetia.chess.free.ui;

import android.app.Activity;
import android.content.Intent;

import com.flurry.android.FlurryAgent;

public class OptimeActivity extends Activity {
	
	protected boolean promoPending = false;
	protected boolean promoShown = false;
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	// Shows the promo screen on every second resume, if one is available
	protected void showPromo() {
		if(promoPending && PromoScreen.isPromoAvailable()) {
			promoPending = false;
			promoShown = true;
			startActivity(new Intent(this, PromoScreen.class));
		}
		else {
			promoShown = false;
			promoPending = true;
		}
	}
	
	@Override
	protected void onResume() {
		showPromo();
		super.onResume();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		if(SplashScreen.edition.contains("free")) {
			FlurryAgent.onStartSession(this, "FLURRY_API_KEY_FREE");
		} else {
			FlurryAgent.onStartSession(this, "FLURRY_API_KEY_PAID");
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
	@Override
	public void startActivity(Intent intent){
		// Clearing here means that returning from any launched activity, the promo included, does
		// not show the promo on that resume.
		promoPending = false;
		super.startActivity(intent);
	}
	
	@Override
	public void finish(){
		promoPending = false;
		super.finish();
	}
}
