/*
 * Fills the settings form from the GameSettings instance and, on Save, writes each field back
 * through its setter before returning RESULT_OK. Radio groups map to ints, the number fields to
 * longs through readNumber, and the difficulty slider to a float by a factor of 100.
 */
package com.belvetia.chess.free.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.belvetia.chess.free.GameSettings;
import com.belvetia.chess.free.R;

/**
 * Shows the game's settings for the player to change. Save stores them and returns RESULT_OK, so
 * the game screen starts a new game; back leaves them as they were.
 */
public class SettingsScreen extends OptimeActivity {
	
	private GameSettings settings = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.settings);
		
		// The form mirrors the stored values: game mode 0 checks the computer button and any other
		// mode the players button, player one colour 1 checks white, and the difficulty is scaled
		// by 100 and rounded, so 0.35 sets progress 35.
		settings = GameSettings.getInstance(this);
		
		((RadioGroup) findViewById(R.id.settings_game_mode)).check(settings.getGameMode() == 0 ? R.id.settings_mode_computer : R.id.settings_mode_players);
		((RadioGroup) findViewById(R.id.settings_player_one_color)).check(settings.getPlayerOneColor() == 1 ? R.id.settings_color_white : R.id.settings_color_black);
		((EditText) findViewById(R.id.settings_player_one_name)).setText(settings.getPlayerOneDisplayName(false));
		((EditText) findViewById(R.id.settings_player_two_name)).setText(settings.getPlayerTwoDisplayName(false));
		((CheckBox) findViewById(R.id.settings_move_clock)).setChecked(settings.isMoveClock());
		((EditText) findViewById(R.id.settings_initial_time)).setText(String.valueOf(settings.getInitialTime()));
		((EditText) findViewById(R.id.settings_time_addition)).setText(String.valueOf(settings.getTimeAddition()));
		((EditText) findViewById(R.id.settings_think_time)).setText(String.valueOf(settings.getThinkTime()));
		((CheckBox) findViewById(R.id.settings_rotate_board)).setChecked(settings.isRotateBoard());
		((CheckBox) findViewById(R.id.settings_sound)).setChecked(settings.isSoundEnabled());
		((OPSeekBar) findViewById(R.id.settings_difficulty)).setProgress(Math.round(settings.getDifficultyLevel() * 100));
		
		// Only Save writes and reports RESULT_OK; back or any other way out skips saveSettings.
		findViewById(R.id.settings_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveSettings();
				setResult(RESULT_OK);
				finish();
			}
		});
	}
	
	/**
	 * Reverses the mapping used in onCreate, one setter per field, in the form's order.
	 */
	private void saveSettings() {
		
		// getCheckedRadioButtonId gives -1 when nothing is checked, which falls to the else
		// branches: mode 1, the players button, and colour 0.
		int mode = ((RadioGroup) findViewById(R.id.settings_game_mode)).getCheckedRadioButtonId();
		int color = ((RadioGroup) findViewById(R.id.settings_player_one_color)).getCheckedRadioButtonId();
		
		settings.setGameMode(mode == R.id.settings_mode_computer ? 0 : 1);
		settings.setPlayerOneColor(color == R.id.settings_color_white ? 1 : 0);
		settings.setPlayerOneName(((EditText) findViewById(R.id.settings_player_one_name)).getText().toString());
		settings.setPlayerTwoName(((EditText) findViewById(R.id.settings_player_two_name)).getText().toString());
		settings.setMoveClock(((CheckBox) findViewById(R.id.settings_move_clock)).isChecked());
		settings.setInitialTime(readNumber(R.id.settings_initial_time, settings.getInitialTime()));
		settings.setTimeAddition(readNumber(R.id.settings_time_addition, settings.getTimeAddition()));
		settings.setThinkTime(readNumber(R.id.settings_think_time, settings.getThinkTime()));
		settings.setRotateBoard(((CheckBox) findViewById(R.id.settings_rotate_board)).isChecked());
		settings.setSoundEnabled(((CheckBox) findViewById(R.id.settings_sound)).isChecked());
		// Progress 35 becomes 0.35, and the rounding in onCreate brings it back to 35 on the next
		// visit.
		settings.setDifficultyLevel(((OPSeekBar) findViewById(R.id.settings_difficulty)).getProgress() / 100.0f);
	}
	
	/**
	 * An empty or unreadable field keeps the value it had.
	 */
	private long readNumber(int fieldId, long oldValue) {
		
		String text = ((EditText) findViewById(fieldId)).getText().toString().trim();
		
		try {
			return Long.parseLong(text);
		} catch(NumberFormatException ex) {
			return oldValue;
		}
	}
}
