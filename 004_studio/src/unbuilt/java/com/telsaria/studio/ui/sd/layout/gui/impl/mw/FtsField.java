/*
 * Main-window label with the display name ftsField, backed by a Vaadin Label; the constructor only
 * sets fixed caption text.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl.mw;

import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.VaadinComponent;
import com.vaadin.ui.Label;

@VaadinComponent(Label.class)
@DisplayName("ftsField")
public class FtsField extends BaseMainLabel {

    public FtsField() {
        super();
        setValue("Fts field");
    }
}
