package com.telsaria.studio.ui.sd.layout.gui;

/**
 * Marks the designer components that hold a value, so that value-change properties can offer their
 * ids.
 */
public interface HasValue {
}
