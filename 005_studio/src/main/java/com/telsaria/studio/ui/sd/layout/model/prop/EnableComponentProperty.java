/*
 * Boolean "enable" property, defaulting to true, for GuiComponent classes. It is mapped to
 * isComponentEnabled and setComponentEnabled rather than the names derived from "enable".
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.ui.sd.layout.gui.EnableNotSupport;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.model.baseprop.BooleanComponentProperty;

public class EnableComponentProperty extends BooleanComponentProperty {

    private static final long serialVersionUID = 6662841749551492298L;
    public static final String ENABLE = "enable";

    public EnableComponentProperty() {
        super(ENABLE, Boolean.TRUE, GuiComponent.class);
    }

    @Override
    public boolean isValid(Class componentClass) {
        // A class marked EnableNotSupport is rejected even when the base class check would accept
        // it.
        return !EnableNotSupport.class.isAssignableFrom(componentClass) && super.isValid(componentClass);
    }

    @Override
    public String getGetterName() {
        return "isComponentEnabled";
    }

    @Override
    public String getSetterName() {
        return "setComponentEnabled";
    }
}
