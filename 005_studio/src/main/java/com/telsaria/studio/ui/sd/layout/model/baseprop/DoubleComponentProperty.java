/*
 * Handles a decimal property. The component value is read as a Double, the XML attribute is read
 * as a double, and setting parses the value's text for a setter that takes a primitive double.
 */
package com.telsaria.studio.ui.sd.layout.model.baseprop;

import com.vaadin.ui.Component;

import java.lang.reflect.InvocationTargetException;

import javax.annotation.Nullable;

import org.w3c.dom.Element;

public class DoubleComponentProperty extends ComponentProperty {

    public DoubleComponentProperty(String property, @Nullable Object defaultValue, Class<?> ... validBaseClass) {
        super(property, Type.DOUBLE, defaultValue, validBaseClass);
    }

    @Override
    public Object getValue(Component component) {
    	Object value = invokeGetter(this, component);
    	// Any other result type, such as Float, also falls back to 0.0.
    	if(value instanceof Double) {
    		return value;
    	}
    	// The fallback is Double 0.0 when the getter fails or returns another type.
    	return 0d;
    }

    @Override
    public Double fromXml(Element element) {
        String strValue = super.fromXml(element);
        // Unlike the integer and long properties, a missing or empty attribute gives 0.0 rather
        // than null; non-numeric text throws NumberFormatException.
        return strValue == null ? 0d : Double.parseDouble(strValue);
    }

    @Override
    public void setValue(Component component, Object value)
            throws NoSuchMethodException, IllegalAccessException,
            InvocationTargetException {
        // The value's text is parsed, so Integer 3 arrives as 3.0.
        invokeSetter(component, double.class, () -> Double.parseDouble(value.toString()));
    }
}
