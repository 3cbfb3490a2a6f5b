/*
 * Lets the service tell its bound client whether the player is currently buffering.
 */
package io.garravio.bitradio.BitradioPlayer;

public interface BitradioServiceCallbacks {
    void BitradioPlayerIsBuffering(boolean val);
}
