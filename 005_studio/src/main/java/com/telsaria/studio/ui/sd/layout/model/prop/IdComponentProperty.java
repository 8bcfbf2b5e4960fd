/*
 * Declares the "id" property as a SPECIAL-type property, valid for every class the base accepts
 * except Layout subclasses. It has no getter name, and both getValue and setValue throw
 * IllegalArgumentException. The id value must therefore be handled outside the generic get and set
 * path.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.ui.sd.layout.gui.impl.Layout;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.vaadin.ui.Component;

public class IdComponentProperty extends ComponentProperty {

    public IdComponentProperty() {
        super("id", Type.SPECIAL);
    }

    @Override
    public boolean isValid(Class componentClass) {
        return super.isValid(componentClass) && !Layout.class.isAssignableFrom(componentClass);
    }

    @Override
    public String getGetterName() {
        // With no getter name there is nothing for reflective reading to call.
        return null;
    }

    @Override
    public String getValue(Component component) {
        throw new IllegalArgumentException("Getting the name through ComponentProperty.getValue() is not supported");
    }

    @Override
    public void setValue(Component component, Object value) {
        throw new IllegalArgumentException("Setting the name through ComponentProperty.setValue() is not supported");
    }

}
