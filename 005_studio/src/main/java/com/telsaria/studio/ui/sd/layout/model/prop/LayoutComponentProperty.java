/*
 * Base for LAYOUT-type properties, whose validity is judged on the class of the component's parent
 * rather than on the component's own class. Components without a parent, and GridRow components,
 * never qualify. No getter name is given, so subclasses supply getValue themselves.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.ui.sd.layout.gui.impl.GridRow;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.vaadin.ui.Component;

public abstract class LayoutComponentProperty extends ComponentProperty {

    public LayoutComponentProperty(String property,
                                   Object defaultValue,
                                   Class<?> validBaseClass) {
        super(property, Type.LAYOUT, defaultValue, validBaseClass);
    }

    @Override
    public boolean isValid(Component component) {
        // The parent is checked for null before its class is passed to the base check.
        return component != null && component.getParent() != null
                && !(component instanceof GridRow)
                && super.isValid(component.getParent().getClass());
    }

    @Override
    public String getGetterName() {
        return null;
    }
}
