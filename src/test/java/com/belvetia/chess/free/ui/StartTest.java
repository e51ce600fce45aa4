/*
 * Launches the game, checks every square of the starting position through board.squares, then
 * draws one frame with native graphics, writes it out as a PNG and samples two of its pixels.
 */
package com.belvetia.chess.free.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.belvetia.chess.free.Piece;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The launcher opens the game with the pieces on their start squares, and the picture of
 * the screen (target/screen.png) shows the board.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends GameTestSupport {
	
	@Test
	public void launcherOpensGameWithPiecesOnStartSquares() throws Exception {
		
		launch();
		
		// Type codes by file a to h: 3 rook, 1 knight, 5 bishop, 4 queen, 2 king; pawns are 0.
		int[] backRank = { 3, 1, 5, 4, 2, 5, 1, 3 };
		
		for(int col = 0; col < 8; ++col) {
			// Row 0 is rank 8 and holds black (colour 0); row 7 is rank 1 and holds white (colour
			// 1).
			assertPiece(board.squares[0][col].getPiece(), backRank[col], 0);
			assertPiece(board.squares[1][col].getPiece(), 0, 0);
			assertPiece(board.squares[6][col].getPiece(), 0, 1);
			assertPiece(board.squares[7][col].getPiece(), backRank[col], 1);
			
			for(int row = 2; row < 6; ++row) {
				assertEquals(null, board.squares[row][col].getPiece());
			}
		}
		
		drawFrame();
		new File("target").mkdirs();
		try(FileOutputStream out = new FileOutputStream("target/screen.png")) {
			frame.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		
		// a3 is a dark square, a8 holds a black rook drawn over a light square
		assertEquals(Color.rgb(0xb5, 0x88, 0x63), frame.getPixel(20, 5 * 40 + 20));
		// (20, 20) is the centre of a8; the rook drawn there must change that pixel from the light
		// square colour.
		assertNotEquals(Color.rgb(0xf0, 0xd9, 0xb5), frame.getPixel(20, 20));
	}
	
	/**
	 * An empty square gives a NullPointerException here instead of a failed assertion.
	 */
	private void assertPiece(Piece piece, int type, int color) {
		assertEquals(type, piece.getType());
		assertEquals(color, piece.getColor());
	}
}
