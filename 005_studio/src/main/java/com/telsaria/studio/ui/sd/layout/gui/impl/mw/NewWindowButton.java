/*
 * A borderless button with a large-grid icon and its own style name; the Vaadin icon is set
 * directly, so getIconString stays null.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl.mw;

import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.VaadinComponent;
import com.vaadin.server.FontAwesome;
import com.vaadin.ui.Button;

@VaadinComponent(Button.class)
@DisplayName("newWindowButton")
public class NewWindowButton extends BaseMainButton {
    public NewWindowButton() {
        setIcon(FontAwesome.TH_LARGE);
        addStyleName("borderless");
        addStyleName("cuba-newwindow-button");
    }
}
