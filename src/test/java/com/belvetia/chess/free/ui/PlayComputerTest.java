/*
 * Plays white and black against the computer by tapping squares and drawing frames, then checks
 * the board squares, the move history, the piece bitmaps and the sounds. The first two tests keep
 * white at the bottom. The third sets player one to black before launching, so the computer moves
 * first, and its opening must begin a line of the book file in the engine's data path.
 */
package com.belvetia.chess.free.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.belvetia.chess.free.BitmapResources;
import com.belvetia.chess.free.Move;
import com.belvetia.chess.free.Piece;
import com.belvetia.chess.free.data.EngineFiles;
import com.belvetia.chess.free.util.Notation;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

/**
 * A game against the computer, as white and as black, with its sounds and opening book.
 */
public class PlayComputerTest extends GameTestSupport {
	
	@Test
	public void humanMoveSlidesAndComputerAnswers() throws Exception {
		
		launch();
		
		tap("e2");
		Piece pawn = pieceAt("e2");
		// A selected pawn shows the bitmap whose last argument is 1; the untouched pawn in
		// wrongTapsDropTheSelection is compared with the variant ending in 0.
		assertSame(BitmapResources.getInstance().getBitmap(0, 1, 1), pawn.getBitmap());
		
		tap("e4");
		// The board already holds the pawn on e4 while its slide is still running.
		assertSame(pawn, pieceAt("e4"));
		assertTrue(pawn.isMoving());
		
		settle();
		
		assertNull(pieceAt("e2"));
		// After the slide, x is four square widths, since e is column 4; with 40-pixel squares
		// that is 160, within one pixel.
		assertEquals(board.squares[4][4].getWidth() * 4f, pawn.getX(), 1f);
		// The two entries are the human move and the computer's reply.
		assertEquals(2, board.moveHistory.size());
		
		Move reply = board.moveHistory.get(1);
		assertEquals(Move.MOVE_COMPUTER, reply.getMoveType());
		// moveStr holds the from square and then the to square, so for "e7e5" e7 must be empty and
		// e5 must hold a colour 0 (black) piece.
		assertNull(pieceAt(reply.moveStr.substring(0, 2)));
		assertEquals(0, pieceAt(reply.moveStr.substring(2, 4)).getColor());
		// Any one of the three move sounds is accepted.
		assertTrue(soundPlayed("sound-moved-1") || soundPlayed("sound-moved-2") || soundPlayed("sound-moved-3"));
	}
	
	@Test
	public void wrongTapsDropTheSelection() throws Exception {
		
		launch();
		
		// a black piece cannot be picked by white; then an illegal pawn move drops the selection
		tap("e7");
		// Black's e7 was refused, so this tap selects the pawn; e5 is three squares ahead, so the
		// pawn cannot move there.
		tap("e2");
		tap("e5");
		settle();
		
		assertEquals(0, board.moveHistory.size());
		assertNull(board.selectedPiece);
		assertSame(BitmapResources.getInstance().getBitmap(0, 1, 0), pieceAt("e2").getBitmap());
		assertNull(pieceAt("e5"));
	}
	
	@Test
	public void computerOpensFromItsBookWhenPlayerOneIsBlack() throws Exception {
		
		settings().setPlayerOneColor(0);
		launch();
		
		// mirrored board: the human's black king stands on the d-file at the bottom
		assertEquals(2, pieceAt("d1").getType());
		assertEquals(0, pieceAt("d1").getColor());
		
		assertEquals(1, board.moveHistory.size());
		String opening = board.moveHistory.get(0).moveStr;
		// The board is mirrored, so the target square is flipped before it is looked up: "e2e4"
		// puts the white (colour 1) pawn on the square shown as d5.
		assertEquals(1, pieceAt(Notation.flipAddress(opening.substring(2, 4))).getColor());
		
		File book = new File(EngineFiles.getDataPath(screen), EngineFiles.BOOK_FILE);
		boolean fromBook = false;
		for(String line : Files.readAllLines(book.toPath())) {
			// A space is added to both sides so the opening must match a whole first move: "e2e4"
			// matches "e2e4 e7e5" and a line that is only "e2e4".
			fromBook |= (line + " ").startsWith(opening + " ");
		}
		assertTrue(fromBook);
	}
}
