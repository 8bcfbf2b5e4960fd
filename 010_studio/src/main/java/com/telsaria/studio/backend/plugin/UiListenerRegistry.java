package com.telsaria.studio.backend.plugin;

/**
 * Scoped registry for listeners of ui extensions customization.
 */
public class UiListenerRegistry extends ListenerRegistry{
}
