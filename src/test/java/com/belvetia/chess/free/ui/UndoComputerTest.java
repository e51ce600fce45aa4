/*
 * Plays white against the computer and checks that one undo removes the human move together with
 * the computer's reply, restoring captured pieces. The first test points the engine at a temporary
 * one-line book so that the replies are known. It puts the engine back on the app's data path in a
 * finally block, even when an assertion fails. The second test undoes while the computer is still
 * thinking.
 */
package com.belvetia.chess.free.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belvetia.chess.free.Move;
import com.belvetia.chess.free.data.EngineFiles;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

/**
 * Undo against the computer takes back the computer's reply with the human move.
 */
public class UndoComputerTest extends GameTestSupport {
	
	@Test
	public void undoTakesBackBothMovesAndRestoresCaptures() throws Exception {
		
		launch();
		
		// a book of one line makes the computer's replies known: it captures back on d5
		File folder = Files.createTempDirectory("book").toFile();
		// The computer answers e2e4 with d7d5, and answers exd5 with its queen taking back on d5.
		Files.write(new File(folder, EngineFiles.BOOK_FILE).toPath(), "e2e4 d7d5 e4d5 d8d5\n".getBytes());
		board.engine.initEngine(folder.getPath());
		
		try {
			play("e2", "e4");
			play("e4", "d5");
			
			// The queen (type 4) is now on d5 and d8 is empty.
			assertEquals(4, pieceAt("d5").getType());
			assertNull(pieceAt("d8"));
			
			undo();
			
			// One undo removes both exd5 and Qxd5: two moves remain, the white pawn is back on e4
			// and the black pawn on d5.
			assertEquals(2, board.moveHistory.size());
			assertEquals(0, pieceAt("e4").getType());
			assertEquals(1, pieceAt("e4").getColor());
			assertEquals(0, pieceAt("d5").getType());
			assertEquals(0, pieceAt("d5").getColor());
			assertEquals(4, pieceAt("d8").getType());
			
			undo();
			
			// The second undo removes e2e4 and d7d5, leaving the start position.
			assertEquals(0, board.moveHistory.size());
			assertEquals(1, pieceAt("e2").getColor());
			assertEquals(0, pieceAt("d7").getColor());
		} finally {
			board.engine.initEngine(EngineFiles.getDataPath(screen));
		}
	}
	
	@Test
	public void undoWhileTheComputerThinksCancelsItsMove() throws Exception {
		
		launch();
		
		tap("e2");
		tap("e4");
		// Frames are drawn only until the slide ends, so the computer is caught before it replies.
		while(pieceAt("e4").isMoving()) {
			drawFrame();
		}
		assertTrue(board.computerThinking);
		
		undo();
		
		assertEquals(0, board.moveHistory.size());
		assertEquals(1, pieceAt("e2").getColor());
		assertNull(pieceAt("e4"));
		Move again = new Move(Move.MOVE_PLAYER1);
		again.moveStr = "e2e4";
		// e2e4 is legal again, so the engine's position was also rolled back.
		assertTrue(board.engine.isMoveValid(again));
	}
}
