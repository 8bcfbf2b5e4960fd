/*
 * Defines a "css" string property offered on GUI components, except on component types that are
 * CssNotSupported.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.ui.sd.layout.gui.CssNotSupported;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;

public class CssComponentProperty extends StringComponentProperty {

    public CssComponentProperty() {
        super("css", null, GuiComponent.class);
    }

    /**
     * Rejects any component type assignable to CssNotSupported, even when the parent check accepts
     * it.
     */
    @Override
    public boolean isValid(Class componentType) {
        return super.isValid(componentType) &&
                !CssNotSupported.class.isAssignableFrom(componentType);
    }
}
