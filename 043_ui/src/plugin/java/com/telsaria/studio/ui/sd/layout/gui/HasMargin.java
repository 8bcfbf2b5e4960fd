package com.telsaria.studio.ui.sd.layout.gui;

import com.vaadin.ui.Layout;

/**
 * Components whose margin is edited in the designer (the "margin" attribute).
 */
public interface HasMargin extends Layout.MarginHandler {
}
