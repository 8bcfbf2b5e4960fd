/*
 * Base for properties that describe how a component sits in its parent layout rather than the
 * component itself.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.ui.sd.layout.gui.impl.GridRow;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.vaadin.ui.Component;

public abstract class LayoutComponentProperty extends ComponentProperty {
    public LayoutComponentProperty(String property, Object defaultValue, Class<?> componentClass) {
        super(property, Type.LAYOUT, defaultValue, componentClass);
    }

    @Override
    public boolean isValid(Component component) {
        // Validity is judged on the parent's class, so the same component can gain or lose these
        // properties when it moves. A component without a parent, or a GridRow, never gets them.
        return component != null &&
                component.getParent() != null &&
                !(component instanceof GridRow) &&
                super.isValid(component.getParent().getClass());
    }

    @Override
    public String getGetterName() {
        return null;
    }
}
