package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.VaadinComponent;

/**
 * Design-time flowBox: children are laid out in a row like an hbox (whose properties it shares)
 * and wrap at run time.
 */
@VaadinComponent(com.vaadin.ui.CssLayout.class)
@DisplayName("flowBox")
public class FlowBox extends HBox {
}
