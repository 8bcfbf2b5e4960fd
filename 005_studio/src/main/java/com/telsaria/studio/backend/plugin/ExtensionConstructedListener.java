/*
 * Callback with no arguments that the listener holders invoke when they are fired.
 */
package com.telsaria.studio.backend.plugin;

public interface ExtensionConstructedListener {
    void extensionConstructed();
}
