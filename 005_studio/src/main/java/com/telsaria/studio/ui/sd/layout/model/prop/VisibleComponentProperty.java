/*
 * Defines a component's visible flag, default true, for Visibility components that do not also
 * implement VisibilityNotSupported.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.ui.sd.layout.gui.Visibility;
import com.telsaria.studio.ui.sd.layout.gui.VisibilityNotSupported;
import com.telsaria.studio.ui.sd.layout.model.baseprop.BooleanComponentProperty;

public class VisibleComponentProperty extends BooleanComponentProperty {
    public static final String VISIBLE = "visible";

    public VisibleComponentProperty() {
        super(VISIBLE, true, Visibility.class);
    }

    @Override
    public boolean isValid(Class componentClass) {
        return super.isValid(componentClass) && !(VisibilityNotSupported.class.isAssignableFrom(componentClass));
    }

    /**
     * Both accessor names are overridden, so reflective reads and writes target isComponentVisible
     * and setComponentVisible.
     */
    @Override
    public String getGetterName() {
        return "isComponentVisible";
    }

    @Override
    public String getSetterName() {
        return "setComponentVisible";
    }
}
