package com.telsaria.studio.common;

/**
 * Used to execute a callback
 *
 */
public interface StatusListener {

    /**
     * Receives no result or error, only the signal to proceed.
     */
    public void onDone();
}
