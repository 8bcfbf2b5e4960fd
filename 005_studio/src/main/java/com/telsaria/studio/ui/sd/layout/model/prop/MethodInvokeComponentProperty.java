/*
 * Object-typed property that reads through the inherited string getter. It writes by reflection to
 * a public setter that takes one String on the component's runtime class.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.vaadin.ui.Component;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class MethodInvokeComponentProperty extends ComponentProperty {

    public MethodInvokeComponentProperty(String property, Object defaultValue, Class<?> validBaseClass) {
        super(property, Type.OBJECT, defaultValue, validBaseClass);
    }

    @Override
    public Object getValue(Component component) {
        return getStringValue(component);
    }

    @Override
    public void setValue(Component component, Object value) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // getMethod finds only public methods, so a component without such a setter throws
        // NoSuchMethodException. A value that is not a String makes invoke throw
        // IllegalArgumentException.
        Method setter = component.getClass().getMethod(getSetterName(), String.class);
        setter.invoke(component, value);
    }

}
