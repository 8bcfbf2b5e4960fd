/*
 * Exposes the boolean "enable" attribute of HasEnable components, defaulting to true, through
 * isComponentEnabled and setComponentEnabled.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.ui.sd.layout.gui.EnableNotSupport;
import com.telsaria.studio.ui.sd.layout.gui.HasEnable;
import com.telsaria.studio.ui.sd.layout.model.baseprop.BooleanComponentProperty;

public class EnableComponentProperty extends BooleanComponentProperty {
    private static final long serialVersionUID = 6662841749551492298L;
    /**
     * ENABLE is public so other code can refer to this property's name.
     */
    public static final String ENABLE = "enable";

    public EnableComponentProperty() {
        super(ENABLE, true, HasEnable.class);
    }

    @Override
    public boolean isValid(Class type) {
        // Types marked EnableNotSupport are rejected before the base check, even if they implement
        // HasEnable.
        return !EnableNotSupport.class.isAssignableFrom(type) &&  super.isValid(type);
    }

    @Override
    public String getGetterName() {
        // Reads and writes go through isComponentEnabled and setComponentEnabled, not accessors
        // named after "enable".
        return "isComponentEnabled";
    }

    @Override
    public String getSetterName() {
        return "setComponentEnabled";
    }
}
