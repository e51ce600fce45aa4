/*
 * Shows the game result picked from the game_results array and, on New Game, sends the player back
 * to the game screen with an extra asking for a new game.
 */
package com.belvetia.chess.free.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.belvetia.chess.free.R;

/**
 * Shows how the game ended (extra "GameResult", 1 to 7) with a New Game button. It covers the
 * whole screen, so the game's surface is made anew when the player comes back.
 */
public class GameEndDialog extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.game_end);
		
		int result = getIntent().getIntExtra("GameResult", 0);
		String[] results = getResources().getStringArray(R.array.game_results);
		
		// Index 0, the default when the extra is missing, and values past the array's end leave
		// the text as the layout sets it.
		if(result > 0 && result < results.length) {
			((TextView) findViewById(R.id.game_end_result)).setText(results[result]);
		}
		
		findViewById(R.id.game_end_new_game).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(GameEndDialog.this, GameScreen.class);
				intent.putExtra(GameScreen.EXTRA_NEW_GAME, true);
				// With CLEAR_TOP and SINGLE_TOP, a GameScreen already in the task gets the intent
				// in onNewIntent instead of a second copy being made.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				finish();
			}
		});
	}
}
