/*
 * Handles a plain text property: the component is read as the text of its getter result, and
 * setting passes the value unchanged to a setter that takes a String.
 */
package com.telsaria.studio.ui.sd.layout.model.baseprop;

import com.vaadin.ui.Component;

import java.lang.reflect.InvocationTargetException;

import javax.annotation.Nullable;

public class StringComponentProperty extends ComponentProperty {

    public StringComponentProperty(String property) {
        super(property, Type.STRING);
    }

    public StringComponentProperty(String property, @Nullable Object defaultValue, Class<?> ... validBaseClass) {
        super(property, Type.STRING, defaultValue, validBaseClass);
    }

    @Override
    public Object getValue(Component component) {
    	// Returns null when the getter returns null or cannot be called.
    	return getStringValue(component);
    }

    @Override
    public void setValue(Component component, Object value)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // The value is not converted, so anything other than a String or null makes Method.invoke
        // throw IllegalArgumentException.
        invokeSetter(component, String.class, () -> value);
    }
}
