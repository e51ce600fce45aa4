package com.belvetia.chess.free.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belvetia.chess.free.Move;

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
			while(pieceAt("d4").isMoving()) {
				drawFrame();
			}
			whiteSeconds = board.playerOneClock.getSeconds();
			blackSeconds = board.playerTwoClock.getSeconds();
			
			controller.pause();
			destroySurface();
			controller.stop().destroy();
		}
		
		launch();
		
		assertEquals(1, pieceAt("e4").getColor());
		assertEquals(1, pieceAt("d4").getColor());
		assertNull(pieceAt("e2"));
		assertEquals(0, pieceAt(reply.substring(2, 4)).getColor());
		assertTrue(board.playerOneClock.getSeconds() >= whiteSeconds);
		assertTrue(board.playerTwoClock.getSeconds() >= blackSeconds);
		
		// the moves were replayed into the engine, and the computer answered d2d4
		assertEquals(4, board.moveHistory.size());
		assertEquals(Move.MOVE_COMPUTER, board.moveHistory.get(3).getMoveType());
		Move again = new Move(Move.MOVE_PLAYER1);
		again.moveStr = "e2e4";
		assertFalse(board.engine.isMoveValid(again));
	}
}
