/*
 * Hosts the board surface and passes the player's Undo, the settings result and the activity's
 * pause and resume on to it. A new game starts either from GameEndDialog's intent through
 * onNewIntent or from a saved settings screen through onActivityResult, and both paths go through
 * startNewGame.
 */
package com.belvetia.chess.free.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.belvetia.chess.free.GameSettings;
import com.belvetia.chess.free.R;

/**
 * The screen that holds the board, with the Undo and Settings buttons.
 */
public class GameScreen extends OptimeActivity {
	
	/**
	 * Extra of the intent that brings this screen back for a new game.
	 */
	public static final String EXTRA_NEW_GAME = "NewGame";
	
	/**
	 * Request code that ties the settings screen's result to onActivityResult.
	 */
	private static final int REQUEST_SETTINGS = 1;
	
	private BoardSurface boardSurface = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.game);
		
		boardSurface = findViewById(R.id.game_board);
		boardSurface.setBaseLayout(findViewById(R.id.game_layout));
		
		findViewById(R.id.game_undo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boardSurface.onUndoClicked();
			}
		});
		
		findViewById(R.id.game_settings).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Leaving the settings screen with back returns RESULT_CANCELED, so the current
				// game goes on untouched.
				startActivityForResult(new Intent(GameScreen.this, SettingsScreen.class), REQUEST_SETTINGS);
			}
		});
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// Only an intent carrying the extra as true resets; any other new intent is ignored here.
		if(intent.getBooleanExtra(EXTRA_NEW_GAME, false)) {
			startNewGame();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// The settings screen saved through its own GameSettings instance: read them again.
		if(requestCode == REQUEST_SETTINGS && resultCode == RESULT_OK) {
			boardSurface.settings = GameSettings.getInstance(this);
			startNewGame();
		}
	}
	
	/**
	 * The stored game is dropped, so that the board is not restored (and a finished game not
	 * ended again) before it resets.
	 */
	private void startNewGame() {
		boardSurface.settings.setGameSaved(false);
		boardSurface.startNewGame(false);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Called on every pause, including when GameEndDialog or the settings screen covers this
		// screen.
		boardSurface.pauseGame();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		boardSurface.refreshClocks();
	}
}
