/*
 * Keeps a square's address, its cell's window bounds and its piece, and passes the bounds on so
 * the piece is drawn centred there. setBounds re-places the piece when the layout changes, and
 * setPiece moves a piece in, animated or not. Pending pieces can first be set on all squares and
 * then applied, so no piece is overwritten before it has moved.
 */
package com.belvetia.chess.free;

import android.content.Context;

import com.belvetia.chess.free.util.Notation;

/**
 * One square of the board: its address, the window position of its cell view, and the piece on
 * it. The pending piece lets the board turn all pieces round in two passes.
 */
public class Square {
	
	private String address = null;
	
	private int x = 0;
	private int y = 0;
	private int width = 0;
	private int height = 0;
	
	private Piece piece = null;
	private Piece pendingPiece = null;
	
	public Square(Context context, int row, int col) throws ChessException {
		this.address = Notation.toAddress(row, col);
	}
	
	public String getAddress() {
		return address;
	}
	
	public void setBounds(int x, int y, int width, int height) {
		
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		
		// A resting piece jumps to the new bounds; a sliding one keeps sliding toward them.
		if(piece != null) {
			piece.moveTo(this, x, y, false);
		}
	}
	
	public int getWidth() {
		return width;
	}
	
	public int getHeight() {
		return height;
	}
	
	/**
	 * With animate the piece slides here from where it stands; else it is placed at once. A piece
	 * already here is replaced.
	 */
	public void setPiece(Piece piece, boolean animate) {
		
		this.piece = piece;
		
		if(piece != null) {
			piece.moveTo(this, x, y, animate);
		}
	}
	
	public Piece getPiece() {
		return piece;
	}
	
	public void setPendingPiece(Piece pendingPiece) {
		this.pendingPiece = pendingPiece;
	}
	
	public void applyPendingPiece() {
		
		// Cleared after use, so a second call does nothing.
		if(pendingPiece != null) {
			setPiece(pendingPiece, true);
			pendingPiece = null;
		}
	}
}
