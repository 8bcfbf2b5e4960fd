/*
 * A no-argument callback that ListenerRegistry runs when its event is notified.
 */
package com.telsaria.studio.backend.plugin;

public interface Listener {
    void handle();
}
