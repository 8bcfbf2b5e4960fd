/*
 * Double-valued property: XML text comes from the base attribute reader and is parsed with
 * Double.parseDouble. The component is read through a reflective getter and written through a
 * setter that takes a primitive double, with read-only lifted during the call.
 */
package com.telsaria.studio.ui.sd.layout.model.baseprop;

import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.Component;

import java.lang.reflect.Method;

import org.jetbrains.annotations.NotNull;

public class DoubleComponentProperty extends ComponentProperty {

    public DoubleComponentProperty(String property, @NotNull Object defaultValue, Class<?>... validBaseClasses) {
        super(property, Type.DOUBLE, defaultValue, validBaseClasses);
    }

    @Override
    public Object getValue(Component component) {
        Object value = invokeGetter(this, component);
        if (value instanceof Double) {
            return value;
        }
        // Any result that is not a Double, null included, reads as 0.
        return 0;
    }

    @Override
    public Double fromXml(XmlTag xmlTag) {
        String value = super.fromXml(xmlTag);
        // A missing or empty attribute gives null, "1.5" gives 1.5, and unparsable text throws
        // NumberFormatException.
        return value == null ? null : Double.parseDouble(value);
    }

    @Override
    public void setValue(Component component, Object value) {
        try {
            boolean readOnly = component.isReadOnly();
            if (readOnly) {
                component.setReadOnly(false);
            }

            try {
                Method method = component.getClass().getMethod(getSetterName(), double.class);
                // The value is parsed from its toString, so a Double, an Integer or a numeric
                // string all work; for example, 2 becomes 2.0.
                method.invoke(component, Double.parseDouble(value.toString()));
            } finally {
                if (readOnly) {
                    component.setReadOnly(true);
                }
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
