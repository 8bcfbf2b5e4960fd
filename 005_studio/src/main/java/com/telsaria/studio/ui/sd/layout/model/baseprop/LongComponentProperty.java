/*
 * Handles a long-integer property. The getter result is returned or 0 as a fallback, the XML
 * attribute is parsed to a Long or null, and setting parses the value's text for a setter that
 * takes a primitive long.
 */
package com.telsaria.studio.ui.sd.layout.model.baseprop;

import com.vaadin.ui.Component;

import java.lang.reflect.InvocationTargetException;

import org.w3c.dom.Element;

public class LongComponentProperty extends ComponentProperty {

    public LongComponentProperty(String property, Object defaultValue, Class ... validBaseClasses) {
        super(property, Type.LONG, defaultValue, validBaseClasses);
    }

    @Override
    public Object getValue(Component component) {
    	Object value = invokeGetter(this, component);
    	// A failing getter or a result that is not a Long yields 0.
    	if(value instanceof Long) {
    		return value;
    	}
    	return 0;
    }

    @Override
    public Long fromXml(Element element) {
        String strValue = super.fromXml(element);
        // An empty attribute gives null, and text beyond the long range throws
        // NumberFormatException.
        return strValue == null ? null : Long.parseLong(strValue);
    }

    @Override
    public void setValue(Component component, Object value)
            throws NoSuchMethodException, IllegalAccessException,
            InvocationTargetException {
        // The parsed text needs a public setter with a primitive long parameter.
        invokeSetter(component, long.class, () -> Long.parseLong(value.toString()));
    }
}
