/*
 * Accumulates elapsed uptime for one player between update calls; start and pause switch the
 * counting on and off, addTime credits an increment, and every state change is synchronized.
 */
package com.belvetia.chess.free.util;

import android.os.SystemClock;

/**
 * Counts the time one player has used, in milliseconds. It only advances when update is called
 * while it runs; the board calls update on every drawn frame.
 */
public class ChessClock {
	
	private long millisUsed = 0;
	private long lastUpdate = 0;
	private boolean running = false;
	
	public ChessClock(long millisUsed) {
		this.millisUsed = millisUsed;
	}
	
	public synchronized void start() {
		
		if(!running) {
			running = true;
			// Set only when a stopped clock starts, so a second start does not throw away time
			// already counted from lastUpdate.
			lastUpdate = SystemClock.uptimeMillis();
		}
	}
	
	public synchronized void pause() {
		
		// Counts the time up to the pause before stopping.
		update();
		running = false;
	}
	
	public synchronized void reset() {
		
		millisUsed = 0;
		lastUpdate = SystemClock.uptimeMillis();
	}
	
	public synchronized void update() {
		
		if(running) {
			long now = SystemClock.uptimeMillis();
			millisUsed += now - lastUpdate;
			lastUpdate = now;
		}
	}
	
	public synchronized long getSeconds() {
		// Integer division truncates toward zero: 1999 ms gives 1 and -1500 ms gives -1.
		return millisUsed / 1000L;
	}
	
	/**
	 * Gives the player more time: the time used goes down by millis.
	 */
	public synchronized void addTime(long millis) {
		// millisUsed may drop below zero, which getSeconds then reports as a negative number.
		millisUsed -= millis;
	}
	
	/**
	 * Formats seconds as m:ss, for example 125 as "2:05" and -5 as "-0:05".
	 */
	public String format(long seconds) {
		
		String sign = seconds < 0 ? "-" : "";
		long total = Math.abs(seconds);
		
		return String.format("%s%d:%02d", sign, total / 60, total % 60);
	}
}
