/*
 * Checks that leaving the game screen in the middle of a game and launching it again brings back
 * the board, the move history and both clocks. The computer's pending reply to the second human
 * move is made only after the restore.
 */
package com.belvetia.chess.free.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belvetia.chess.free.Move;
import com.belvetia.chess.free.Piece;

import org.junit.Test;

/**
 * Leaving the game screen saves the game; coming back restores the board, the moves and
 * the clocks, and the computer moves when it is its turn.
 */
public class SaveRestoreTest extends GameTestSupport {
	
	@Test
	public void leavingAndComingBackRestoresTheGame() throws Exception {
		
		launch();
		play("e2", "e4");
		String reply = board.moveHistory.get(1).moveStr;
		
		// the next human move is left before the computer answers it: holding the engine's lock
		// keeps its search from starting until the screen is gone
		long whiteSeconds = 0;
		long blackSeconds = 0;
		synchronized(board.engine) {
			tap("d2");
			tap("d4");
			// Frames are drawn by hand until the slide ends, instead of settling, because the
			// computer must not answer yet.
			while(pieceAt("d4").isMoving()) {
				drawFrame();
			}
			whiteSeconds = board.playerOneClock.getSeconds();
			blackSeconds = board.playerTwoClock.getSeconds();
			
			// Pause, loss of the surface, stop and destroy all happen while the engine's lock is
			// still held.
			controller.pause();
			destroySurface();
			controller.stop().destroy();
		}
		
		launch();
		
		// the moves were replayed into the engine, and the computer answered d2d4
		assertEquals(4, board.moveHistory.size());
		assertEquals(Move.MOVE_COMPUTER, board.moveHistory.get(3).getMoveType());
		
		// the squares as all four moves leave them (colour -1 for empty): the computer's answer
		// may have left or taken one of them
		String answer = board.moveHistory.get(3).moveStr;
		String[] squares = { "e4", "d4", "e2", reply.substring(2, 4) };
		int[] colors = { 1, 1, -1, 0 };
		for(int i = 0; i < squares.length; ++i) {
			// A square the answer starts from becomes empty (-1), and its target holds black (0).
			// For example, with reply "e7e5" and answer "e5d4", d4 expects 0, e5 expects -1, and
			// e4 and e2 keep 1 and -1.
			int expected = answer.startsWith(squares[i]) ? -1 : answer.startsWith(squares[i], 2) ? 0 : colors[i];
			Piece piece = pieceAt(squares[i]);
			assertEquals(squares[i], expected, piece == null ? -1 : piece.getColor());
		}
		// The clocks must not go back; an equal value is allowed.
		assertTrue(board.playerOneClock.getSeconds() >= whiteSeconds);
		assertTrue(board.playerTwoClock.getSeconds() >= blackSeconds);
		
		Move again = new Move(Move.MOVE_PLAYER1);
		again.moveStr = "e2e4";
		// e2e4 must be refused because that pawn has left e2, so the engine holds the replayed
		// moves and not a fresh position.
		assertFalse(board.engine.isMoveValid(again));
	}
}
