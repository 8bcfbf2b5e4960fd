package com.telsaria.studio.ui.sd.layout.gui.impl;

/**
 * Marker for the design-time scroll boxes (horizontal and vertical): their children sit in an
 * internal layout, not directly in the component.
 */
public interface ScrollBox {
}
