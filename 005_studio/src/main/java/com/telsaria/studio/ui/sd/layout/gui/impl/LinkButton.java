package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.VaadinComponent;

/**
 * Design-time linkButton: a button drawn with Vaadin's "link" style.
 */
@VaadinComponent(com.vaadin.ui.Button.class)
@DisplayName("linkButton")
public class LinkButton extends Button {

    public LinkButton() {
        setStyleName("link");
    }
}
