/*
 * A hidden vertical box that holds a popup's body, takes at most one GUI component, and reports
 * "popup" where an id would go.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.telsaria.studio.ui.sd.layout.gui.CssNotSupported;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.IdNotSupported;
import com.telsaria.studio.ui.sd.layout.gui.ResponsiveNotSupported;
import com.vaadin.ui.Component;

@DisplayName("popup")
public class PopupContent extends EmptyVBoxComponent implements CssNotSupported, IdNotSupported, ResponsiveNotSupported {
    public PopupContent() {
        setVisible(false);
    }

    @Override
    public boolean canContain(Component component) {
        // A GuiComponent is accepted only while the box is empty, so a second child is refused;
        // anything that is not a GuiComponent is always refused.
        return component instanceof GuiComponent && getComponentCount() == 0;
    }

    @Override
    public String getInsteadOfIdValue() {
        return "popup";
    }
}
