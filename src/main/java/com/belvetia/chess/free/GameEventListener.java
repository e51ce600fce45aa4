/*
 * Callback interface whose one method receives the Piece tied to a game event.
 */
package com.belvetia.chess.free;

public interface GameEventListener {
    public void onGameEvent(Piece piece);
}
