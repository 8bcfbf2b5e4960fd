/*
 * Maps a double component property between XML attribute text and a component's double getter and
 * setter, converting values through their text.
 */
package com.telsaria.studio.ui.sd.layout.model.baseprop;

import com.vaadin.ui.Component;

import javax.annotation.Nullable;

import org.w3c.dom.Element;

public class DoubleComponentProperty extends ComponentProperty {

    public DoubleComponentProperty(String property, @Nullable Object defaultValue, Class<?>... validBaseClasses) {
        super(property, Type.DOUBLE, defaultValue, validBaseClasses);
    }

    public Object getValue(Component component) {
        Object o =  super.invokeGetter(this, component);
        // A missing or non-Double getter result falls back to the Integer 0, not a Double.
        return (o instanceof Double) ? o : 0;
    }

    @Override
    public Double fromXml(Element element) {
        String value = super.fromXml(element);
        // An absent or empty attribute reads as 0.0 rather than null; otherwise the text is
        // parsed, so "2.5" gives 2.5 and non-numeric text throws NumberFormatException.
        return value == null ? 0 : Double.parseDouble(value);
    }

    @Override
    public void setValue(Component component, Object value) {
        try {
            boolean readOnly = component.isReadOnly();
            if (readOnly) component.setReadOnly(false);
            try {
                // Only a setter taking a primitive double matches; value must be non-null and its
                // toString must parse as a double.
                component.getClass().getMethod(this.getSetterName(), double.class)
                        .invoke(component, Double.parseDouble(value.toString()));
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
