/*
 * Button that opens a new window, drawn as a borderless Vaadin Button with a large grid icon; it
 * adds only styling and the runtime class name to BaseMainButton.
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
        // Added after borderless, so both style names stay on the Button.
        addStyleName("cuba-newwindow-button");
    }

    @Override
    public String getClassQualifiedName() {
        return "com.telsaria.cuba.gui.components.mainwindow.NewWindowButton";
    }
}
