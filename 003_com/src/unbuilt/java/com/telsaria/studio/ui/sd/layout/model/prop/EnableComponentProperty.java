/*
 * Maps the "enable" flag, defaulting to true, onto GUI components through isComponentEnabled and
 * setComponentEnabled, excluding classes marked EnableNotSupport.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.ui.sd.layout.gui.EnableNotSupport;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.model.baseprop.BooleanComponentProperty;

public class EnableComponentProperty extends BooleanComponentProperty {

    private static final long serialVersionUID = 6662841749551492298L;
    public static final String ENABLE = "enable";

    public EnableComponentProperty() {
        super(ENABLE, true, GuiComponent.class);
    }

    @Override
    public boolean isValid(Class clazz) {
        // The marker check runs first, so any class implementing EnableNotSupport is rejected
        // whatever the base check would say.
        return !EnableNotSupport.class.isAssignableFrom(clazz) && super.isValid(clazz);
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
