/*
 * Maps an integer component property between XML attribute text and a component's int getter and
 * setter.
 */
package com.telsaria.studio.ui.sd.layout.model.baseprop;

import com.vaadin.ui.Component;

import org.w3c.dom.Element;

public class IntegerComponentProperty extends ComponentProperty {

    public IntegerComponentProperty(String property, Object defaultValue, Class<?>... validBaseClasses) {
        super(property, Type.INTEGER, defaultValue, validBaseClasses);
    }

    @Override
    public Object getValue(Component component) {
        Object o = super.invokeGetter(this, component);
        // Falls back to 0 when the getter is missing, fails or returns a non-Integer.
        return (o instanceof Integer) ? o : 0;
    }

    @Override
    public Integer fromXml(Element element) {
        String value = super.fromXml(element);
        // An absent attribute stays null; "42" reads as 42, while text such as "4.2" throws
        // NumberFormatException.
        return value == null ? null : Integer.parseInt(value);
    }

    @Override
    public void setValue(Component component, Object value) {
        try {
            boolean readOnly = component.isReadOnly();
            if (readOnly) component.setReadOnly(false);
            try {
                // The setter must take a primitive int; value is converted through its toString,
                // so the Integer 7 and the String "7" both set 7, and null fails.
                component.getClass().getMethod(this.getSetterName(), int.class)
                        .invoke(component, Integer.parseInt(value.toString()));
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
