/*
 * Models a property whose setter takes no arguments, so setting it calls a method and reading it
 * is not possible.
 */
package com.telsaria.studio.ui.sd.layout.model.baseprop;

import com.vaadin.ui.Component;

public class ParameterlessComponentProperty extends ComponentProperty {

    public ParameterlessComponentProperty(String property) {
        super(property, Type.PARAMETERLESS);
    }

    public ParameterlessComponentProperty(String property, Class<?> validBaseClass) {
        super(property, Type.PARAMETERLESS, null, validBaseClass);
    }

    @Override
    public boolean isValid(Component component) {
        // Both isValid overloads return false, so this property never counts as eligible for any
        // component, whatever base class was given.
        return false;
    }

    @Override
    public boolean isValid(Class componentClass) {
        return false;
    }

    @Override
    public String getValue(Component component) {
        // Every read fails, so callers must not treat this property like a valued one.
        throw new IllegalArgumentException("Cannot get the value of a parameterless component property");
    }

    @Override
    public void setValue(Component component, Object value) {
        try {
            boolean readOnly = component.isReadOnly();
            if (readOnly) component.setReadOnly(false);
            try {
                // value is ignored: a property named "sizeFull" calls setSizeFull() with no
                // arguments.
                component.getClass().getMethod(this.getSetterName()).invoke(component);
            } finally {
                if (readOnly) component.setReadOnly(true);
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
