/*
 * Long-valued property: XML text comes from the base attribute reader and is parsed with
 * Long.parseLong. The component is read through a reflective getter and written through a setter
 * that takes a primitive long, with read-only lifted during the call.
 */
package com.telsaria.studio.ui.sd.layout.model.baseprop;

import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.Component;

import java.lang.reflect.Method;

import org.jetbrains.annotations.NotNull;

public class LongComponentProperty extends ComponentProperty {
    public LongComponentProperty(String property, @NotNull Object defaultValue, Class... validBaseClasses) {
        super(property, Type.LONG, defaultValue, validBaseClasses);
    }

    @Override
    public Object getValue(Component component) {
        Object result = invokeGetter(this, component);
        if (result instanceof Long) {
            return result;
        }
        return 0;
    }

    @Override
    public Long fromXml(XmlTag xmlTag) {
        String value = super.fromXml(xmlTag);
        // A missing or empty attribute gives null and "10" gives 10L, while "1.0" or out-of-range
        // text throws NumberFormatException.
        return value == null ? null : Long.parseLong(value);
    }

    @Override
    public void setValue(Component component, Object value) {
        try {
            boolean readOnly = component.isReadOnly();
            // Read-only is cleared for the call and restored in finally, even when the setter
            // lookup, the parse or the setter fails.
            if (readOnly) {
                component.setReadOnly(false);
            }

            try {
                Method method = component.getClass().getMethod(getSetterName(), long.class);
                method.invoke(component, Long.parseLong(value.toString()));
            } finally {
                if (readOnly) {
                    component.setReadOnly(true);
                }
            }
        } catch (Throwable e) {
            // Rethrows the original Throwable unchanged, whether it is checked or not.
            throw sneakyThrow(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
