/*
 * Declares "id" as a SPECIAL property for every class the superclass accepts, except Layout
 * subclasses. getGetterName returns null, and getValue and setValue always throw
 * IllegalArgumentException. The id is therefore never read or written through the generic accessor
 * path.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.ui.sd.layout.gui.impl.Layout;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.Type;
import com.vaadin.ui.Component;

public class IdComponentProperty extends ComponentProperty {

    public IdComponentProperty() {
        super("id", Type.SPECIAL);
    }

    @Override
    public boolean isValid(Class clazz) {
        return super.isValid(clazz) && !Layout.class.isAssignableFrom(clazz);
    }

    @Override
    public String getGetterName() {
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
