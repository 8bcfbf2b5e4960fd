/*
 * Applies a property by calling the component's String setter through reflection; reading goes
 * through the inherited string lookup.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.vaadin.ui.Component;

import java.lang.reflect.Method;

public class MethodInvokeComponentProperty extends ComponentProperty {

    public MethodInvokeComponentProperty(String property, Object defaultValue, Class<?> supportedComponent) {
        super(property, Type.OBJECT, defaultValue, supportedComponent);
    }

    @Override
    public Object getValue(Component component) {
        return getStringValue(component);
    }

    @Override
    public void setValue(Component component, Object value) {
        try {
            // Looks up a public setter named by getSetterName() that takes one String; reflection
            // exceptions such as NoSuchMethodException are rethrown unwrapped.
            Method method = component.getClass().getMethod(getSetterName(), String.class);
            method.invoke(component, value);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
