/*
 * Two canvas icon sizes; StudioBoxComponent maps each to a pixel size.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl.meta;

public enum CanvasIconSize {
    SMALL,
    LARGE,
}
