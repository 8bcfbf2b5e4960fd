package com.telsaria.studio.ui.sd.layout.gui;

/**
 * Marks components that use external model.
 */
public interface Modeled {
}
