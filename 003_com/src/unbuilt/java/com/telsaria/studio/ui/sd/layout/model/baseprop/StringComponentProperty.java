/*
 * Reads a component property as text and writes values to its String setter by reflection, keeping
 * the component's read-only state intact.
 */
package com.telsaria.studio.ui.sd.layout.model.baseprop;

import com.vaadin.ui.Component;

import javax.annotation.Nullable;

public class StringComponentProperty extends ComponentProperty {

    public StringComponentProperty(String property) {
        super(property, Type.STRING);
    }

    public StringComponentProperty(String property, @Nullable Object defaultValue, Class<?>... validBaseClasses) {
        super(property, Type.STRING, defaultValue, validBaseClasses);
    }

    @Override
    public Object getValue(Component component) {
        // Getter results are converted with String.valueOf, and a null result stays null.
        return getStringValue(component);
    }

    @Override
    public void setValue(Component component, Object value) {
        try {
            boolean readOnly = component.isReadOnly();
            if (readOnly)
                component.setReadOnly(false);
            try {
                // value is passed without conversion, so it must be a String or null; any other
                // type makes invoke throw IllegalArgumentException, which is rethrown.
                component.getClass().getMethod(this.getSetterName(), String.class)
                        .invoke(component, value);
            } finally {
                if (readOnly)
                    component.setReadOnly(true);
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    // Rethrows any throwable, checked or not, without wrapping it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
