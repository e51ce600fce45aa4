/*
 * Static checks and conversions between a square's row and column and its two-character address;
 * flipping goes through an address, so both directions share the range checks.
 */
package com.belvetia.chess.free.util;

import com.belvetia.chess.free.ChessException;

/**
 * Converts between board coordinates and square addresses. Row 0 is rank 8 and column 0 is file
 * a, so row 0 column 0 is "a8". Flipping turns the board half round: "e2" becomes "d7".
 */
public class Notation {
	
	public static String toAddress(int row, int col) throws ChessException {
		
		if(row < 0 || row > 7 || col < 0 || col > 7) {
			throw new ChessException("No square at row " + row + " column " + col);
		}
		
		return "" + (char)('a' + col) + (char)('8' - row);
	}
	
	public static int[] toCoordinates(String address) throws ChessException {
		
		if(address == null || address.length() != 2) {
			throw new ChessException("Malformed address: " + address);
		}
		
		// For "e2", '8' - '2' is 6 and 'e' - 'a' is 4; an upper-case "E2" gives a negative column
		// and is refused.
		int row = '8' - address.charAt(1);
		int col = address.charAt(0) - 'a';
		
		if(row < 0 || row > 7 || col < 0 || col > 7) {
			throw new ChessException("Malformed address: " + address);
		}
		
		return new int[] { row, col };
	}
	
	public static String flipAddress(String address) throws ChessException {
		
		int[] coordinates = toCoordinates(address);
		
		// Both coordinates are mirrored: "a8", at (0, 0), maps to (7, 7), which is "h1".
		return toAddress(7 - coordinates[0], 7 - coordinates[1]);
	}
	
	public static int[] flipCoordinates(int row, int col) throws ChessException {
		
		// Off-board input throws from toAddress; (6, 4) comes back as (1, 3).
		return toCoordinates(toAddress(7 - row, 7 - col));
	}
}
