/*
 * Binds the stylename XML attribute to HasStyleName components through getComponentStyleName and
 * setComponentStyleName instead of names derived from the attribute.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.ui.sd.layout.gui.HasStyleName;
import com.telsaria.studio.ui.sd.layout.gui.StyleNameNotSupported;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;

public class StyleNameComponentProperty extends StringComponentProperty {

    public StyleNameComponentProperty() {
        super("stylename", null, HasStyleName.class);
    }

    @Override
    public boolean isValid(Class componentClass) {
        // A class that also implements StyleNameNotSupported is rejected even when the base check
        // accepts it.
        return super.isValid(componentClass) && !StyleNameNotSupported.class.isAssignableFrom(componentClass);
    }

    @Override
    public String getGetterName() {
        return "getComponentStyleName";
    }

    @Override
    public String getSetterName() {
        return "setComponentStyleName";
    }
}
