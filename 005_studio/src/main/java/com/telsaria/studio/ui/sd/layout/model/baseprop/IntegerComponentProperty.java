/*
 * Handles a whole-number property. The getter result is returned or 0 as a fallback, the XML
 * attribute is parsed to an Integer or null, and setting parses the value's text for a setter that
 * takes a primitive int.
 */
package com.telsaria.studio.ui.sd.layout.model.baseprop;

import com.vaadin.ui.Component;

import java.lang.reflect.InvocationTargetException;

import org.w3c.dom.Element;

public class IntegerComponentProperty extends ComponentProperty {

    public IntegerComponentProperty(String property, Object defaultValue, Class<?> ... validBaseClasses) {
        super(property, Type.INTEGER, defaultValue, validBaseClasses);
    }


    @Override
    public Object getValue(Component component) {
    	Object value = invokeGetter(this, component);
    	// A getter that returns a Long or that fails produces 0 here.
    	if(value instanceof Integer) {
    		return value;
    	}
    	return 0;
    }

    @Override
    public Integer fromXml(Element element) {
        String strValue = super.fromXml(element);
        // An empty attribute gives null, while text such as "3.5" throws NumberFormatException.
        return strValue == null ? null : Integer.parseInt(strValue);
    }

    @Override
    public void setValue(Component component, Object value)
            throws NoSuchMethodException, IllegalAccessException,
            InvocationTargetException {
        // The parsed text needs a public setter with a primitive int parameter.
        invokeSetter(component, int.class, () -> Integer.parseInt(value.toString()));
    }
}
