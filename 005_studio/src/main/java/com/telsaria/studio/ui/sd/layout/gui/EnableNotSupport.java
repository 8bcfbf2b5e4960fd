package com.telsaria.studio.ui.sd.layout.gui;

/**
 * Marker interface for components, that does not support <code>enable</code> property.
 */
public interface EnableNotSupport {
}
