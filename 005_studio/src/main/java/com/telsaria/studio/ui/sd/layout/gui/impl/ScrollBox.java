package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.vaadin.ui.AbstractOrderedLayout;

/**
 * Implemented by the design-time scroll boxes (horizontal and vertical): their children sit in an
 * internal layout, not directly in the component.
 */
public interface ScrollBox {

    /**
     * The layout that holds the scroll box's children.
     */
    AbstractOrderedLayout getInternalLayout();
}
