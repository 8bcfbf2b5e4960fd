package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.ui.sd.layout.gui.HasStyleName;
import com.telsaria.studio.ui.sd.layout.gui.StyleNameNotSupported;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;

/**
 * The "stylename" string property for HasStyleName components. It is reached through
 * getComponentStyleName and setComponentStyleName rather than accessor names derived from the
 * property.
 */
public class StyleNameComponentProperty extends StringComponentProperty {

    public StyleNameComponentProperty() {
        super("stylename", null, HasStyleName.class);
    }

    @Override
    public boolean isValid(Class componentClass) {
        // A class that implements HasStyleName and also StyleNameNotSupported is rejected, so the
        // marker type can opt a component out.
        return super.isValid(componentClass) &&
                !StyleNameNotSupported.class.isAssignableFrom(componentClass);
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
