/*
 * Redraws the board on its own thread until setRunning(false), locking the surface's canvas for
 * each frame, posting it afterwards and pausing 30 ms before the next.
 */
package com.belvetia.chess.free.ui;

import android.graphics.Canvas;
import android.view.SurfaceHolder;

/**
 * Draws the board in a loop while running. Without a surface lockCanvas gives null: the board
 * still gets its onDraw call (clocks go on), but nothing is posted.
 */
public class CanvasThread extends Thread {
	
	private static final long FRAME_DELAY = 30L;
	
	private SurfaceHolder surfaceHolder = null;
	private BoardSurface board = null;
	/**
	 * Volatile so that setRunning called from another thread stops the loop at its next check.
	 */
	private volatile boolean running = false;
	
	public CanvasThread(SurfaceHolder surfaceHolder, BoardSurface board) {
		this.surfaceHolder = surfaceHolder;
		this.board = board;
	}
	
	public void setRunning(boolean running) {
		this.running = running;
	}
	
	@Override
	public void run() {
		
		while(running) {
			Canvas canvas = null;
			
			try {
				canvas = surfaceHolder.lockCanvas(null);
				
				synchronized(surfaceHolder) {
					board.onDraw(canvas);
				}
			} finally {
				if(canvas != null) {
					surfaceHolder.unlockCanvasAndPost(canvas);
				}
			}
			
			try {
				sleep(FRAME_DELAY);
			} catch(InterruptedException e) {}
		}
	}
}
