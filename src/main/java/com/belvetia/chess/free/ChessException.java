/*
 * Checked exception that carries only a message, with no cause or extra state.
 */
package com.belvetia.chess.free;

public class ChessException  extends Exception {
	
	public ChessException(String message) {
		super(message);
	}
	
}
