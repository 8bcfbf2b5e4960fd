/*
 * Handles a yes/no property. An XML attribute is read as a Boolean, or as null when it is missing.
 * The component is read through an "is"-prefixed getter, and a value is written by parsing its
 * text and passing the result to a setter that takes a primitive boolean.
 */
package com.telsaria.studio.ui.sd.layout.model.baseprop;

import com.google.common.base.Strings;
import com.vaadin.ui.Component;

import java.lang.reflect.InvocationTargetException;

import org.w3c.dom.Element;

public class BooleanComponentProperty extends ComponentProperty {

    public BooleanComponentProperty(String property, Object defaultValue) {
        super(property, Type.BOOLEAN, defaultValue);
    }

    public BooleanComponentProperty(String property, Object defaultValue, Class<?> ... validBaseClasses) {
        super(property, Type.BOOLEAN, defaultValue, validBaseClasses);
    }
    
    @Override
    public Boolean fromXml(Element element) {
    	String attribute = element.getAttribute(getProperty());
    	
    	// A missing or empty attribute gives null rather than false, so an absent attribute can
    	// still be told apart from an explicit false.
    	if(Strings.emptyToNull(attribute) == null) {
    		return null;
    	}
    	
        // Boolean.valueOf ignores case: "TRUE" gives true, and any other text, such as "yes",
        // gives false.
        return Boolean.valueOf(attribute);
    }

    @Override
    public String getGetterName() {
        // The property "enabled" gives the getter "isEnabled", while the setter name stays
        // "setEnabled".
        return prefixName("is", getProperty());
    }

    @Override
    public Object getValue(Component component) {
        Object value = invokeGetter(this, component);
        // A getter that cannot be found or that fails leaves null here, and this method reports
        // that as false.
        if (value instanceof Boolean)
            return value;
        else
            return false;
    }

    @Override
    public void setValue(Component component, Object value)
            throws NoSuchMethodException, IllegalAccessException,
            InvocationTargetException {
        // The parse runs only after the boolean setter is found, and a primitive boolean parameter
        // is required.
        invokeSetter(component, boolean.class, () -> Boolean.parseBoolean(value.toString()));
    }
}
