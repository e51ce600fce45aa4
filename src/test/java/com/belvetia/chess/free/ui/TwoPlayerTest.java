/*
 * Plays two-player games by setting mode 1 before launch and tapping squares for both sides. It
 * then checks the board, the history, the sounds, undo, and the board's private message, which is
 * read by reflection. With rotation on, black's moves are tapped at flipped addresses, because
 * pieceAt and tap use the squares as shown. The last test follows a checkmate through the game-end
 * screen and back into a new game, and checks that the win count is kept.
 */
package com.belvetia.chess.free.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;

import com.belvetia.chess.free.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Two-player games (mode 1), with and without rotation: special moves, game ends and undo.
 */
public class TwoPlayerTest extends GameTestSupport {
	
	/**
	 * Settings are written before launch so the board starts with them.
	 */
	private void launchTwoPlayers(boolean rotate) {
		settings().setGameMode(1);
		settings().setRotateBoard(rotate);
		launch();
	}
	
	private String message() {
		// message is private on the board, so it is read by reflection.
		return ReflectionHelpers.getField(board, "message");
	}
	
	@Test
	public void rotationTurnsTheBoardForEachPlayer() throws Exception {
		
		launchTwoPlayers(true);
		play("e2", "e4");
		
		// black's turn: its king (e8) stands at the bottom, the white pawn on e4 shows on d5
		assertEquals(0, pieceAt("d1").getColor());
		assertEquals(2, pieceAt("d1").getType());
		assertEquals(1, pieceAt("d5").getColor());
		
		// black plays e7e5 on the turned board, then it turns back
		play("d2", "d4");
		
		assertEquals(2, board.moveHistory.size());
		assertEquals(1, pieceAt("e4").getColor());
		assertEquals(0, pieceAt("e5").getColor());
		// It is white's turn again, so the board is unturned and the king shows on e1.
		assertEquals(2, pieceAt("e1").getType());
	}
	
	@Test
	public void withoutRotationBlackMovesFromTheTop() throws Exception {
		
		launchTwoPlayers(false);
		play("e2", "e4");
		play("e7", "e5");
		
		assertEquals(2, board.moveHistory.size());
		assertEquals(1, pieceAt("e4").getColor());
		assertEquals(0, pieceAt("e5").getColor());
		assertNull(pieceAt("e7"));
	}
	
	@Test
	public void enPassantCastlingAndCheck() throws Exception {
		
		launchTwoPlayers(false);
		play("e2", "e4");
		play("a7", "a6");
		play("e4", "e5");
		play("d7", "d5");
		// After e4-e5 and d7-d5, the pawn on e5 takes on d6 en passant, which removes the black
		// pawn from d5.
		play("e5", "d6");
		
		assertNull(pieceAt("d5"));
		// Index 4 is the fifth move, the en passant capture.
		assertTrue(board.moveHistory.get(4).ep);
		drawFrame();
		assertEquals("En passent capture", message());
		assertTrue(soundPlayed("sound-enpassent"));
		
		play("c7", "c6");
		play("g1", "f3");
		play("a6", "a5");
		play("f1", "c4");
		play("a5", "a4");
		// Castling is tapped as a two-square king move; Nf3 and Bc4 have cleared f1 and g1.
		play("e1", "g1");
		
		assertEquals(2, pieceAt("g1").getType());
		assertEquals(3, pieceAt("f1").getType());
		assertNull(pieceAt("h1"));
		assertTrue(soundPlayed("sound-castle"));
		
		play("h7", "h6");
		// The bishop takes on f7 and gives check to the king on e8.
		play("c4", "f7");
		
		assertEquals("Check!", message());
		assertTrue(soundPlayed("sound-check"));
		
		// undo takes back the capture, then the castling with its rook
		undo();
		assertEquals(0, pieceAt("f7").getColor());
		assertEquals(5, pieceAt("c4").getType());
		
		// The second undo takes back h7-h6, and the third takes back the castling, rook included.
		undo();
		undo();
		assertEquals(2, pieceAt("e1").getType());
		assertEquals(3, pieceAt("h1").getType());
		assertNull(pieceAt("f1"));
	}
	
	@Test
	public void promotionAsksForThePieceAndBackCancels() throws Exception {
		
		launchTwoPlayers(false);
		// h4, g5, hxg5, h6, gxh6, Bg7, hxg7, Nf6 leaves a white pawn on g7 that can take the rook
		// on h8.
		String[] moves = { "h2", "h4", "g7", "g5", "h4", "g5", "h7", "h6", "g5", "h6", "f8", "g7", "h6", "g7", "g8", "f6" };
		for(int i = 0; i < moves.length; i += 2) {
			play(moves[i], moves[i + 1]);
		}
		
		play("g7", "h8");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// Back closes the promotion dialog without promoting: the selection is dropped and the
		// rook stays on h8.
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(dialog.isShowing());
		assertNull(board.selectedPiece);
		assertEquals(3, pieceAt("h8").getType());
		
		play("g7", "h8");
		// Item 0 gives a knight, type 1, as checked below.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		settle();
		
		assertEquals(1, pieceAt("h8").getType());
		assertEquals(1, pieceAt("h8").getColor());
		assertNull(pieceAt("g7"));
		assertTrue(soundPlayed("sound-promoted"));
		
		// undo turns the knight back into a pawn on g7 and puts the rook back
		undo();
		assertEquals(0, pieceAt("g7").getType());
		assertEquals(1, pieceAt("g7").getColor());
		assertEquals(3, pieceAt("h8").getType());
		assertEquals(0, pieceAt("h8").getColor());
	}
	
	@Test
	public void foolsMateEndsTheGameOnceAndNewGameResets() throws Exception {
		
		launchTwoPlayers(false);
		play("f2", "f3");
		play("e7", "e5");
		play("g2", "g4");
		// f3, e5, g4, Qh4 is mate for black.
		play("d8", "h4");
		
		Intent end = shadowOf(screen).getNextStartedActivity();
		assertEquals(GameEndDialog.class.getName(), end.getComponent().getClassName());
		// GameResult 2 goes with the "Black wins." text shown on the end screen.
		assertEquals(2, end.getIntExtra("GameResult", 0));
		assertEquals("Checkmate!", message());
		assertTrue(soundPlayed("sound-won"));
		settle();
		// The win count is read after settling.
		assertEquals(1, board.settings.getPlayerTwoWinCount());
		assertEquals(0, board.settings.getPlayerOneWinCount());
		
		// the dialog covers the game: it is saved and its surface goes
		controller.pause();
		destroySurface();
		ActivityController<GameEndDialog> dialog = Robolectric.buildActivity(GameEndDialog.class, end).setup();
		assertEquals("Checkmate! Black wins.", ((TextView) dialog.get().findViewById(R.id.game_end_result)).getText().toString());
		dialog.get().findViewById(R.id.game_end_new_game).performClick();
		
		Intent back = shadowOf(dialog.get()).getNextStartedActivity();
		assertEquals(GameScreen.class.getName(), back.getComponent().getClassName());
		// The new-game intent goes back to the same game screen controller, followed by a resume.
		controller.newIntent(back).resume();
		createSurface();
		
		// No second end screen is started, so the finished game is not ended again.
		assertNull(shadowOf(screen).getNextStartedActivity());
		assertEquals(0, board.moveHistory.size());
		assertEquals(1, pieceAt("f2").getColor());
		assertNull(pieceAt("h4"));
		assertEquals(4, pieceAt("d8").getType());
		// Black's win survives the new game.
		assertEquals(1, board.settings.getPlayerTwoWinCount());
	}
}
