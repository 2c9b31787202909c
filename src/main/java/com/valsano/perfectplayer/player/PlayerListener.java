package com.valsano.perfectplayer.player;

// Receives events sent by the player engine.
public interface PlayerListener {

    /**
     * Gets an event code and an optional payload, which may be null.
     */
    public void onEvent(int event, Object extra);
}
