/*
 * Runs the engine search off the UI thread, then posts itself to the board's handler so that
 * finishMove applies the outcome under the board's lock. The move field carries the result from
 * one thread to the other.
 */
package com.belvetia.chess.free.ui;

import android.util.Log;

import com.belvetia.chess.free.Move;
import com.belvetia.chess.free.Piece;
import com.belvetia.chess.free.Square;
import com.belvetia.chess.free.util.Notation;

/**
 * Finds the computer's move on its own thread, then hands it to the UI thread, where it is played
 * on the board as a human move is. A search stopped by an undo plays nothing and lets the undo
 * go on; a move for a game that has since been replaced is dropped.
 */
public class ComputerMoveRunnable implements Runnable {
	
	private BoardSurface surface = null;
	private BoardSurface board = null;
	private int gameCounter = 0;
	private Move move = null;
	
	public ComputerMoveRunnable(BoardSurface surface, BoardSurface board) {
		this.surface = surface;
		this.board = board;
		this.gameCounter = board.gameCounter;
	}
	
	@Override
	public void run() {
		
		Move found = new Move(Move.MOVE_COMPUTER);
		
		if(board.engine.playComputerMove(found, board.settings.getDifficultyLevel())) {
			// move stays null when playComputerMove returns false, which finishMove reads as a
			// stopped search.
			move = found;
		}
		
		// Posted even when no move was found, so that finishMove still clears computerThinking and
		// runs a waiting undo.
		surface.handler.obtainMessage(BoardHandler.COMPUTER_MOVE, this).sendToTarget();
	}
	
	/**
	 * Runs on the UI thread.
	 */
	void finishMove() {
		
		synchronized(board) {
			// gameCounter was copied from the board when this runnable was built, so any game
			// started since then no longer matches it.
			if(gameCounter != board.gameCounter) {
				Log.v("GCC", "Dropping a computer move of an earlier game");
				return;
			}
			
			board.computerThinking = false;
			
			// An undo asked for while the computer was thinking takes back the human move. A move
			// the search had already played before the undo could stop it goes first.
			if(board.undoInProgress) {
				if(move != null) {
					board.engine.undoMove(move);
				}
				board.undoLastMove();
				return;
			}
			
			if(move == null) {
				return;
			}
			
			Log.v("GCC", "Computer played: " + move.moveStr);
			
			board.moveHistory.add(move);
			
			try {
				String[] strings = board.splitMoveAddresses(move.moveStr);
				// The unflipped king square is kept for performCastling, since the flip below
				// overwrites strings[0].
				String kingFrom = strings[0];
				
				// The board is mirrored when player two is the human
				if(board.isPlayerTwoHuman()) {
					strings[0] = Notation.flipAddress(strings[0]);
					strings[1] = Notation.flipAddress(strings[1]);
				}
				
				int[] source = Notation.toCoordinates(strings[0]);
				int[] dest = Notation.toCoordinates(strings[1]);
				
				if(move.castled != 0) {
					board.performCastling(kingFrom, move.castled);
				}
				
				Square from = board.squares[source[0]][source[1]];
				Piece piece = from.getPiece();
				
				// The piece leaves its source before it lands on the destination with the second
				// argument true, as in PromotionListener, with status 2 here where the human move
				// sets 1.
				from.setPiece(null, false);
				piece.setBoard(board);
				piece.setStatus(2);
				board.squares[dest[0]][dest[1]].setPiece(piece, true);
				
				board.playMoveSound(move);
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		}
	}
}
