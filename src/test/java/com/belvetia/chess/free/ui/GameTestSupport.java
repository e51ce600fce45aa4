/*
 * Shared base for the board's Robolectric tests. launch runs the launcher, builds GameScreen from
 * the intent it starts and creates the surface; tests then act through tap, play and undo, which
 * end in settle, and inspect the board's fields and the played sounds.
 */
package com.belvetia.chess.free.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.media.SoundPool;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import com.belvetia.chess.free.GameSettings;
import com.belvetia.chess.free.Piece;
import com.belvetia.chess.free.R;
import com.belvetia.chess.free.sound.SoundPlayer;
import com.belvetia.chess.free.util.Notation;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/**
 * Starts the app from its launcher and does the host's part: creates the board's surface, draws
 * frames, runs the UI thread and taps squares.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestSupport {
	
	protected ActivityController<GameScreen> controller = null;
	protected GameScreen screen = null;
	protected BoardSurface board = null;
	/**
	 * Off-screen target for drawFrame, so frames are drawn on the test thread without locking the
	 * surface.
	 */
	protected Bitmap frame = Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888);
	
	/** Settings as the user leaves them before the game screen reads them. */
	protected GameSettings settings() {
		return GameSettings.getInstance(RuntimeEnvironment.getApplication());
	}
	
	protected void launch() {
		
		// setup takes the splash through its lifecycle, which loads resources and starts
		// GameScreen; that intent is checked and reused so the game opens as it would on a device.
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(GameScreen.class.getName(), next.getComponent().getClassName());
		
		// Cleared after the splash has loaded the sounds, so soundPlayed only sees sounds from
		// this game.
		soundPool().clearPlayed();
		controller = Robolectric.buildActivity(GameScreen.class, next).setup();
		screen = controller.get();
		board = (BoardSurface) screen.findViewById(R.id.game_board);
		// The fake holder makes no surface by itself, so the board gets the created and changed
		// callbacks here, in that order and with the view's own size.
		createSurface();
	}
	
	protected void createSurface() {
		
		SurfaceHolder holder = board.getHolder();
		
		for(SurfaceHolder.Callback callback : ((ShadowSurfaceView.FakeSurfaceHolder) holder).getCallbacks()) {
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, PixelFormat.RGBA_8888, board.getWidth(), board.getHeight());
		}
		settle();
	}
	
	protected void destroySurface() {
		
		SurfaceHolder holder = board.getHolder();
		
		for(SurfaceHolder.Callback callback : ((ShadowSurfaceView.FakeSurfaceHolder) holder).getCallbacks()) {
			callback.surfaceDestroyed(holder);
		}
	}
	
	@After
	public void stopDrawing() {
		
		// Only a board that still reports surfaceReady gets the destroyed callback.
		if(board != null && board.surfaceReady) {
			destroySurface();
		}
	}
	
	protected void drawFrame() {
		// Calls onDraw directly, the same call CanvasThread makes, so each call is one frame.
		board.onDraw(new Canvas(frame));
	}
	
	/**
	 * Draws frames and runs the UI thread until, for 750 ms of its clock, no piece has slid and
	 * the computer has not been thinking (the board turns 500 ms after a move).
	 */
	protected void settle() {
		
		// A 30-second wall-clock cap ends the wait even if the board never settles.
		long giveUp = System.currentTimeMillis() + 30000L;
		int stillFrames = 0;
		
		while(stillFrames < 15 && System.currentTimeMillis() < giveUp) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			drawFrame();
			
			if(board.computerThinking) {
				// The search runs on a real thread that idle looper time does not advance, so it
				// is given some wall time here.
				try { Thread.sleep(20); } catch(InterruptedException e) {}
			}
			// Any frame with thinking or a sliding piece starts the count again; 15 still frames
			// of 50 ms make the 750 ms.
			stillFrames = (board.computerThinking || isAnyPieceMoving()) ? 0 : stillFrames + 1;
		}
	}
	
	private boolean isAnyPieceMoving() {
		
		for(int i = 0; i < 8; ++i) {
			for(int j = 0; j < 8; ++j) {
				if(board.squares[i][j].getPiece() != null && board.squares[i][j].getPiece().isMoving()) {
					return true;
				}
			}
		}
		return false;
	}
	
	protected Piece pieceAt(String address) throws Exception {
		
		int[] square = Notation.toCoordinates(address);
		
		return board.squares[square[0]][square[1]].getPiece();
	}
	
	/** Taps the square at a board address (as the board shows it, not flipped) and lets go. */
	protected void tap(String address) throws Exception {
		
		int[] square = Notation.toCoordinates(address);
		// Cells carry the tag cell_row_column, so "e2" finds cell_6_4.
		View cell = screen.findViewById(R.id.game_layout).findViewWithTag("cell_" + square[0] + "_" + square[1]);
		int[] location = new int[2];
		cell.getLocationInWindow(location);
		
		float x = location[0] + cell.getWidth() / 2f;
		float y = location[1] + cell.getHeight() / 2f;
		
		board.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		board.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
	}
	
	private ShadowSoundPool soundPool() {
		// SoundPlayer keeps its pool in a private field, so reflection reaches it to read the
		// shadow's record of played sounds.
		return shadowOf((SoundPool) ReflectionHelpers.getField(SoundPlayer.getInstance(), "soundPool"));
	}
	
	protected boolean soundPlayed(String name) {
		// Raw resource names cannot hold hyphens, so a name such as "a-b" is looked up as "a_b".
		return soundPool().wasResourcePlayed(screen.getResources().getIdentifier(name.replace('-', '_'), "raw", screen.getPackageName()));
	}
	
	protected void undo() {
		// Clicks the real button, so the same path as a player's Undo runs, then waits for the
		// board to come to rest.
		screen.findViewById(R.id.game_undo).performClick();
		settle();
	}
	
	/** Plays from, to by taps and lets the game run until it is still again. */
	protected void play(String from, String to) throws Exception {
		
		tap(from);
		tap(to);
		settle();
	}
}
