package com.telsaria.studio.ui.sd.layout.gui;

/**
 * Marker interface for components, that does not support size.
 */
public interface SizeNotSupported extends WidthNotSupported, HeightNotSupported {
}
