/*
 * Reads a property through the base string getter and writes it by reflection.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.vaadin.ui.Component;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class MethodInvokeComponentProperty extends ComponentProperty {

	public MethodInvokeComponentProperty(String property, Object defaultValue, Class<?> componentClass) {
		super(property, Type.OBJECT, defaultValue, componentClass);
	}

	@Override
	public Object getValue(Component component) {
		return getStringValue(component);
	}

	/**
	 * Looks up a public method named by getSetterName() that takes exactly one String and passes
	 * the value to it unchanged; reflection errors reach the caller.
	 */
	@Override
	public void setValue(Component component, Object value) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
		Method method = component.getClass().getMethod(getSetterName(), String.class);
		method.invoke(component, value);
	}
}
