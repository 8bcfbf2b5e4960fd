package com.telsaria.studio.ui.sd.layout.gui.impl.nogui;

/**
 * Marker interface for components that can be placed in {@link Facets}
 */
public interface Facet {
}
