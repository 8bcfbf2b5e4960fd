package com.telsaria.studio.backend.plugin;

/**
 * Scoped registry for listeners of platform's extensions.
 */
public class ClientListenerRegistry extends ListenerRegistry{
}
