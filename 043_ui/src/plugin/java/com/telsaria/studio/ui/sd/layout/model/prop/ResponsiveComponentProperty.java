/*
 * A boolean responsive flag, false by default, offered for GuiComponent classes except those
 * assignable to ResponsiveNotSupported.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.ResponsiveNotSupported;
import com.telsaria.studio.ui.sd.layout.model.baseprop.BooleanComponentProperty;

public class ResponsiveComponentProperty extends BooleanComponentProperty {
    public ResponsiveComponentProperty() {
        super("responsive", false, GuiComponent.class);
    }

    @Override
    public boolean isValid(Class c) {
        // isAssignableFrom also excludes every subclass or implementer of ResponsiveNotSupported.
        return super.isValid(c) && !ResponsiveNotSupported.class.isAssignableFrom(c);
    }
}
