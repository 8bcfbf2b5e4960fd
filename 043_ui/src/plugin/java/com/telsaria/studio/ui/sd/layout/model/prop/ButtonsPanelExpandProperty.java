/*
 * Keeps the inherited expand property but accepts only ButtonsPanel and its subclasses when
 * checked by class.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.ui.sd.layout.gui.impl.ButtonsPanel;

public class ButtonsPanelExpandProperty extends ExpandComponentProperty {

    public ButtonsPanelExpandProperty() {
    }

    @Override
    public boolean isValid(Class type) {
        return ButtonsPanel.class.isAssignableFrom(type);
    }
}
