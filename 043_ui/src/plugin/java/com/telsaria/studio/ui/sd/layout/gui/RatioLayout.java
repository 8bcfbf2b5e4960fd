package com.telsaria.studio.ui.sd.layout.gui;

/**
 * Marker interface for box layouts whose children take an expand ratio.
 */
public interface RatioLayout {
}
