/*
 * Drives a full game screen under Robolectric's paused main looper. passTime moves that looper's
 * clock forward and draws one frame so the board reads the new time, and the asserts then check
 * clock values, the end dialog's intent and the stored game after a relaunch.
 */
package com.belvetia.chess.free.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/**
 * Clocks count up in an untimed game, and down with the increment in a timed one, where
 * running out ends the game.
 */
public class ClockTest extends GameTestSupport {
	
	private void passTime(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
		drawFrame();
	}
	
	@Test
	public void untimedGameCountsUp() throws Exception {
		
		launch();
		long before = board.playerOneClock.getSeconds();
		passTime(10);
		
		// The delta of one second allows for getSeconds truncating.
		assertEquals(before + 10, board.playerOneClock.getSeconds(), 1);
	}
	
	@Test
	public void timedGameCountsDownAddsIncrementAndRunsOut() throws Exception {
		
		// Two human players and a move clock, with initial time 1 and time addition 5 as
		// GameSettings stores them.
		settings().setGameMode(1);
		settings().setRotateBoard(false);
		settings().setMoveClock(true);
		settings().setInitialTime(1);
		settings().setTimeAddition(5);
		launch();
		
		passTime(10);
		long used = board.playerOneClock.getSeconds();
		assertTrue(used >= 10);
		
		play("e2", "e4");
		
		// the move took under two seconds of the clock, and five came back
		assertTrue(board.playerOneClock.getSeconds() <= used - 3);
		long blackUsed = board.playerTwoClock.getSeconds();
		assertTrue(blackUsed >= 0 && blackUsed < 2);
		
		// After e4 black's clock runs, and 61 more seconds on it end the game on time, with result
		// 7 and the win going to player one.
		passTime(61);
		
		Intent end = shadowOf(screen).getNextStartedActivity();
		assertEquals(GameEndDialog.class.getName(), end.getComponent().getClassName());
		assertEquals(7, end.getIntExtra("GameResult", 0));
		assertEquals("Out of Time!", ReflectionHelpers.getField(board, "message"));
		assertEquals(1, board.settings.getPlayerOneWinCount());
		
		// the stored game comes back ended: its result is shown again but not counted twice
		controller.pause();
		destroySurface();
		controller.stop().destroy();
		launch();
		passTime(1);
		
		// gameOver is private, so it is read by reflection.
		assertTrue((Boolean) ReflectionHelpers.getField(board, "gameOver"));
		assertEquals(1, board.settings.getPlayerOneWinCount());
		end = shadowOf(screen).getNextStartedActivity();
		assertEquals(7, end.getIntExtra("GameResult", 0));
		// On relaunch the dialog is started once and nothing after it.
		assertNull(shadowOf(screen).getNextStartedActivity());
	}
}
