/*
 * Main-window label with the display name userIndicator, backed by a Vaadin Label; the constructor
 * sets fixed caption text after base setup.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl.mw;

import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.VaadinComponent;
import com.vaadin.ui.Label;

@VaadinComponent(Label.class)
@DisplayName("userIndicator")
public class UserIndicator extends BaseMainLabel {

    public UserIndicator() {
        super();
        setValue("User indicator");
    }
}
