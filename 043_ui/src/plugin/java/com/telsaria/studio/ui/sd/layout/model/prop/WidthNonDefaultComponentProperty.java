/*
 * Width property with a caller-given default, whose class check accepts any class assignable to
 * one of validBaseClasses.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

public class WidthNonDefaultComponentProperty extends WidthComponentProperty {

    public WidthNonDefaultComponentProperty(Object defaultValue, Class... classes) {
        super(PROPERTY_NAME, defaultValue, classes);
    }

    @Override
    public boolean isValid(Class componentClass) {
        // Skips the inherited checks, including the WidthNotSupported exclusion; an empty
        // validBaseClasses rejects every class.
        for (Class baseClass : validBaseClasses) {
            if (baseClass.isAssignableFrom(componentClass)) {
                return true;
            }
        }
        return false;
    }
}
