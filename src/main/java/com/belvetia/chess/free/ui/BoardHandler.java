/*
 * Carries work from other threads onto the main thread, where handleMessage picks a board call by
 * msg.what; the piece updates take the board's lock, as ComputerMoveRunnable.finishMove does.
 */
package com.belvetia.chess.free.ui;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Runs the board's work that must happen on the UI thread: the game result (100), turning the
 * board after a move or an undo (3 and 6), and the computer's move once found (1).
 */
public class BoardHandler extends Handler {
	
	public static final int COMPUTER_MOVE = 1;
	
	private BoardSurface board = null;
	
	public BoardHandler(BoardSurface board) {
		// The main looper makes every message run on the UI thread, whoever sends it.
		super(Looper.getMainLooper());
		this.board = board;
	}
	
	@Override
	public void handleMessage(Message msg) {
		
		switch(msg.what) {
			case COMPUTER_MOVE:
				((ComputerMoveRunnable) msg.obj).finishMove();
				break;
			case 3:
			case 6:
				synchronized(board) {
					board.updatePieceStates(msg.what);
				}
				break;
			case 100:
				board.onGameEnded(msg.arg1, msg.arg2);
				break;
		}
	}
}
