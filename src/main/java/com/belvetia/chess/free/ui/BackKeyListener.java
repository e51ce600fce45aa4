/*
 * On key up, closes the dialog and, under the board's lock, drops the selection and clears
 * waitingForComputer.
 */
package com.belvetia.chess.free.ui;

import android.content.DialogInterface;
import android.view.KeyEvent;

/**
 * The back key closes the promotion dialog without a move: the selection is dropped and touches
 * are let in again.
 */
public class BackKeyListener implements DialogInterface.OnKeyListener {
	
	private BoardSurface board = null;
	
	public BackKeyListener(BoardSurface board) {
		this.board = board;
	}
	
	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		
		if(keyCode != KeyEvent.KEYCODE_BACK) {
			return false;
		}
		
		if(event.getAction() == KeyEvent.ACTION_UP) {
			dialog.dismiss();
			
			synchronized(board) {
				if(board.selectedPiece != null) {
					board.selectedPiece.setSelected(false);
					board.selectedPiece = null;
				}
				board.waitingForComputer = false;
			}
		}
		
		// Both the down and up events of the back key are consumed, so the dialog never handles
		// back itself; other keys return false and follow their normal path.
		return true;
	}
}
