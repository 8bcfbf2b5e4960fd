package com.telsaria.studio.ui.sd.layout.gui;

import com.vaadin.server.Sizeable;

/**
 * Interface to be implemented by UI components that set one caption width for all their children.
 */
public interface HasChildrenCaptionWidth {
    float getChildrenCaptionWidth();

    Sizeable.Unit getChildrenCaptionUnits();

    void setChildrenCaptionWidth(float childrenCaptionWidth, Sizeable.Unit childrenCaptionWidthUnits);
}
