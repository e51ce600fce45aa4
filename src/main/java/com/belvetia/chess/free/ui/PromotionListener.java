/*
 * Completes a pawn promotion chosen in a dialog: adds the piece letter to the pending move,
 * commits the move and puts the selected pawn on the destination stored at construction, all under
 * the surface's lock.
 */
package com.belvetia.chess.free.ui;

import android.content.DialogInterface;
import android.util.Log;

import com.belvetia.chess.free.Move;
import com.belvetia.chess.free.Square;

/**
 * Plays the promotion once the player picks the new piece. The items are Knight, Bishop, Rook and
 * Queen, in the order of PIECE_LETTERS. The new piece is put on the square by applySpecialMove
 * when the pawn's slide ends.
 */
public class PromotionListener implements DialogInterface.OnClickListener {
	
	/**
	 * Indexed by the dialog item: which 0 gives 'n' and 3 gives 'q', so a pending "e7e8" becomes
	 * "e7e8q".
	 */
	private static final String PIECE_LETTERS = "nbrq";
	
	private BoardSurface surface = null;
	private CharSequence[] items = null;
	private int playerType = 0;
	private BoardSurface board = null;
	private int destRow = 0;
	private int destCol = 0;
	
	public PromotionListener(BoardSurface surface, CharSequence[] items, int playerType, BoardSurface board, int destRow, int destCol) {
		this.surface = surface;
		this.items = items;
		this.playerType = playerType;
		this.board = board;
		this.destRow = destRow;
		this.destCol = destCol;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		
		Log.v("GCC", "Promoting to " + items[which]);
		
		synchronized(surface) {
			// Appended before commitHumanMove, so that the pending string already names the piece
			// when the move is committed; the engine refuses a promotion move without its letter.
			board.pendingMoveString += PIECE_LETTERS.charAt(which);
			
			Move move = new Move(playerType);
			board.commitHumanMove(move);
			
			Square selectedSquare = board.selectedPiece.getSquare();
			selectedSquare.setPiece(null, false);
			board.selectedPiece.setSelected(false);
			board.selectedPiece.setBoard(board);
			board.selectedPiece.setStatus(1);
			board.squares[destRow][destCol].setPiece(board.selectedPiece, true);
			
			board.playMoveSound(move);
		}
	}
}
