/*
 * Holds one piece's kind, colour, selection and drawn position, and animates its moves. A Square
 * calls moveTo with its cell's window corner, which sets the target as the spot that centres the
 * image in the cell. The drawing loop then calls updatePosition once per frame until isMoving
 * turns false, and the last step passes the piece to the listener given by setBoard.
 */
package com.belvetia.chess.free;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * One chess piece on the board. Type 0 pawn, 1 horse, 2 king, 3 rook, 4 queen, 5 bishop; color 0
 * black, 1 brown (white). A piece drawn at its square is centred in it; a move with animation
 * slides it there over MOVE_STEPS drawn frames and then tells its board through onGameEvent.
 */
public class Piece {
	
	/**
	 * Frames per animated slide; each frame covers an equal share of the way.
	 */
	private static final int MOVE_STEPS = 8;
	
	private int type = 0;
	private int color = 0;
	private int cellWidth = 0;
	private int cellHeight = 0;
	
	private boolean selected = false;
	private Square square = null;
	private GameEventListener board = null;
	private int status = 0;
	
	private float x = 0;
	private float y = 0;
	private float targetX = 0;
	private float targetY = 0;
	/**
	 * Frames still to draw; above 0 while the piece slides.
	 */
	private int stepsLeft = 0;
	
	public Piece(Context context, int type, int color, int cellWidth, int cellHeight) {
		this.type = type;
		this.color = color;
		this.cellWidth = cellWidth;
		this.cellHeight = cellHeight;
	}
	
	public int getType() {
		return type;
	}
	
	public int getColor() {
		return color;
	}
	
	/**
	 * The selected flag picks the second image for the same type and colour.
	 */
	public Bitmap getBitmap() {
		return BitmapResources.getInstance().getBitmap(type, color, selected ? 1 : 0);
	}
	
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	
	public float getX() {
		return x;
	}
	
	public float getY() {
		return y;
	}
	
	public Square getSquare() {
		return square;
	}
	
	public void setBoard(GameEventListener board) {
		this.board = board;
	}
	
	public int getStatus() {
		return status;
	}
	
	public void setStatus(int status) {
		this.status = status;
	}
	
	public boolean isMoving() {
		return stepsLeft > 0;
	}
	
	/**
	 * Called by the square the piece is put on, with the square's window position. Without
	 * animation a piece at rest is placed at once; a sliding piece keeps sliding to the new spot.
	 */
	void moveTo(Square square, int squareX, int squareY, boolean animate) {
		
		this.square = square;
		
		Bitmap bitmap = getBitmap();
		
		targetX = squareX;
		targetY = squareY;
		
		if(bitmap != null) {
			// Integer halving centres the image: a 100 pixel cell and an 80 pixel image give an
			// offset of 10. Without a bitmap the target is the cell's corner.
			targetX += (cellWidth - bitmap.getWidth()) / 2;
			targetY += (cellHeight - bitmap.getHeight()) / 2;
		}
		
		// An animated move restarts the count from the current spot, so a new target set mid-slide
		// starts a fresh eight-frame slide.
		if(animate) {
			stepsLeft = MOVE_STEPS;
		} else if(!isMoving()) {
			x = targetX;
			y = targetY;
		}
	}
	
	/**
	 * One animation step, once per drawn frame. The last step reports the finished slide.
	 */
	public void updatePosition() {
		
		if(!isMoving()) {
			return;
		}
		
		// Dividing the rest of the way by the frames left gives equal steps: from 0 to 80, each
		// frame adds 10 and the eighth frame lands exactly on 80.
		x += (targetX - x) / stepsLeft;
		y += (targetY - y) / stepsLeft;
		stepsLeft--;
		
		if(stepsLeft == 0 && board != null) {
			board.onGameEvent(this);
		}
	}
	
	@Override
	public String toString() {
		return "Piece type: " + type + " color: " + color + " status: " + status + " x: " + x + " y: " + y;
	}
}
