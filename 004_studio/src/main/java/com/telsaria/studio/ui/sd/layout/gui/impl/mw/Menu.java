/*
 * Main-window label with the display name menu, backed by a Vaadin Label, whose constructor sets
 * fixed caption text.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl.mw;

import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.VaadinComponent;
import com.vaadin.ui.Label;

@VaadinComponent(Label.class)
@DisplayName("menu")
public class Menu extends BaseMainLabel {

    public Menu() {
        super();
        setValue("Main menu");
    }
}
