/*
 * Holds one move's squares, capture, promotion and castling values together with the kind of
 * player who made it, and moves these to and from binary streams. writeToStream and readFromStream
 * handle the same nine values in the same order, so both must change together or saved moves will
 * be misread. toString prints every value for logging.
 */
package com.belvetia.chess.free;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Move {
	
	/**
	 * Values for moveType, passed to the constructor and written as the first int of the stream
	 * form.
	 */
	public static final int MOVE_PLAYER1 = 0;
	public static final int MOVE_PLAYER2 = 1;
	public static final int MOVE_COMPUTER = 2;
	
	public int from;
	public int target;
	public int captured;
	public int promoted;
	public String moveStr;
	public int castled;
	public int cap_num;
	public boolean ep;
	
	private int moveType;
	
	/**
	 * The first assignment is immediately replaced by the argument. moveStr starts null and the
	 * numeric fields start at 0.
	 */
	public Move(int moveType) {
		this.moveType = MOVE_PLAYER1;
		this.moveStr = null;
		this.moveType = moveType;
	}
	
	public int getMoveType() {
		return moveType;
	}
	
	/**
	 * Overwrites every field, moveType included, reading in exactly the order writeToStream uses.
	 * A stream that ends early throws EOFException, leaving the fields read so far already
	 * replaced.
	 */
	public void readFromStream(DataInputStream dataInputStream) throws IOException {
		
		moveType = dataInputStream.readInt();
		moveStr = dataInputStream.readUTF();
		ep = dataInputStream.readBoolean();
		from = dataInputStream.readInt();
		target = dataInputStream.readInt();
		captured = dataInputStream.readInt();
		promoted = dataInputStream.readInt();
		castled = dataInputStream.readInt();
		cap_num = dataInputStream.readInt();		
		
	}
	
	@Override
	public String toString() {
		
		return " Move type: " + moveType + " moveStr: " + moveStr + " ep: " + ep + " from: " + from +
				" target: " + target + " captured: " + captured + " promoted: " + promoted + " castled: "
				+ castled + " cap_num: " + this.cap_num;
	}
	
	/**
	 * moveStr must be set before this call, because writeUTF throws NullPointerException on null
	 * and the constructor leaves it null.
	 */
	public void writeToStream(DataOutputStream dataOutputStream) throws IOException {
		
		dataOutputStream.writeInt(moveType);
		dataOutputStream.writeUTF(moveStr);
		dataOutputStream.writeBoolean(ep);
		dataOutputStream.writeInt(from);
		dataOutputStream.writeInt(target);
		dataOutputStream.writeInt(captured);
		dataOutputStream.writeInt(promoted);
		dataOutputStream.writeInt(castled);
		dataOutputStream.writeInt(cap_num);	
		
	}
}
