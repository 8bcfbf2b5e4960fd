/*
 * Handles a property backed by a method with no arguments. setValue calls that method by name and
 * discards the value, isValid rejects every component and class, and getValue always throws.
 */
package com.telsaria.studio.ui.sd.layout.model.baseprop;

import com.vaadin.ui.Component;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Property whose setter takes no arguments; it is never reported as valid
 * for any component and has no readable value.
 */
public class ParameterlessComponentProperty extends ComponentProperty {

    public ParameterlessComponentProperty(String property) {
		super(property, Type.PARAMETERLESS);
	}

    public ParameterlessComponentProperty(String property,
            Class<?> validBaseClass) {
        // The base class given here is stored, but the overridden isValid methods never consult
        // it.
        super(property, Type.PARAMETERLESS, null, validBaseClass);
    }

	@Override
    public boolean isValid(Component component) {
        return false;
    }

    @Override
    public boolean isValid(Class componentClass) {
        return false;
    }

    @Override
	public String getValue(Component component) {
		// Any read attempt ends here with IllegalArgumentException.
		throw new IllegalArgumentException("Cannot get the value of a parameterless " +
				"component property");
	}

    @Override
    public void setValue(Component component, Object value) throws NoSuchMethodException,
            IllegalAccessException, InvocationTargetException {
        // Mirrors invokeSetter's read-only handling, so the state is restored in finally even when
        // the lookup or the call throws.
        boolean readonly = component.isReadOnly();
        if (readonly)
            component.setReadOnly(false);

        try {
            // Without parameter types, getMethod finds only a public method with no arguments and
            // throws NoSuchMethodException otherwise.
            Method setter = component.getClass().getMethod(getSetterName());
            // the value argument is ignored
            setter.invoke(component);
        } finally {
            if (readonly)
                component.setReadOnly(true);
        }
    }
}
