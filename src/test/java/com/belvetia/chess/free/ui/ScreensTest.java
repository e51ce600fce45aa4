/*
 * Runs the game screen together with the settings and promo screens under Robolectric. In the
 * first test, the game screen starts the settings screen for a result. That screen is built from
 * the same intent and saved, and its OK result is delivered between pause and resume. The board
 * must then be new, and the choices must be stored in GameSettings. The second test checks that a
 * pause and resume right after launch starts the promo screen.
 */
package com.belvetia.chess.free.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.RadioButton;

import com.belvetia.chess.free.GameSettings;
import com.belvetia.chess.free.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * The settings screen starts a new game with what the user chose, and the
 * promo shows on the second resume.
 */
public class ScreensTest extends GameTestSupport {
	
	@Test
	public void savedSettingsStartANewGameAndStay() throws Exception {
		
		launch();
		play("e2", "e4");
		
		screen.findViewById(R.id.game_settings).performClick();
		ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
		// The settings button starts SettingsScreen for a result, not as a plain activity.
		assertEquals(SettingsScreen.class.getName(), request.intent.getComponent().getClassName());
		
		SettingsScreen settingsScreen = Robolectric.buildActivity(SettingsScreen.class, request.intent).setup().get();
		((RadioButton) settingsScreen.findViewById(R.id.settings_mode_players)).setChecked(true);
		((EditText) settingsScreen.findViewById(R.id.settings_player_one_name)).setText("Ada");
		((EditText) settingsScreen.findViewById(R.id.settings_initial_time)).setText("");
		// The initial time is left empty; after saving, the stored value reads 5.
		settingsScreen.findViewById(R.id.settings_save).performClick();
		
		assertTrue(settingsScreen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(settingsScreen).getResultCode());
		
		// The steps follow a real return: pause, surface lost, result delivered, resume, surface
		// back.
		controller.pause();
		destroySurface();
		shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, null);
		controller.resume();
		createSurface();
		
		// The e2e4 played before is gone, so saving started a new game.
		assertEquals(0, board.moveHistory.size());
		assertEquals(1, pieceAt("e2").getColor());
		assertEquals(1, board.settings.getGameMode());
		assertEquals("Ada", board.settings.getPlayerOneDisplayName(true));
		// Player two's name was never set, so the default text is shown.
		assertEquals("Player 2", board.settings.getPlayerTwoDisplayName(true));
		
		// Read again through GameSettings.getInstance with the application context, the values
		// show what was stored.
		GameSettings fresh = GameSettings.getInstance(RuntimeEnvironment.getApplication());
		assertEquals(1, fresh.getGameMode());
		assertEquals("Ada", fresh.getPlayerOneDisplayName(false));
		assertEquals(5, fresh.getInitialTime());
	}
	
	@Test
	public void secondResumeOpensThePromo() throws Exception {
		
		launch();
		// The launch is the first resume, so this pause and resume is the second.
		controller.pause().resume();
		
		assertEquals(PromoScreen.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}
}
