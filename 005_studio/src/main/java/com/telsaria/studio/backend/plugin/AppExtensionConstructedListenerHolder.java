/*
 * Adds nothing to the inherited listener registry; it only gives this holder its own type.
 */
package com.telsaria.studio.backend.plugin;

public class AppExtensionConstructedListenerHolder extends AbstractExtensionConstructedListenerHolder {
}
