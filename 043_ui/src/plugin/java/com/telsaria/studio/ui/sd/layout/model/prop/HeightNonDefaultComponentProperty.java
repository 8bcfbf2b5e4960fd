/*
 * Height property whose class check only tests whether the class extends or implements one of
 * validBaseClasses, without the HeightNotSupported exclusion the parent adds.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

public class HeightNonDefaultComponentProperty extends HeightComponentProperty {

    public HeightNonDefaultComponentProperty(Object defaultValue, Class... classes) {
        super(defaultValue, classes);
    }

    @Override
    public boolean isValid(Class clazz) {
        for (Class validBaseClass : this.validBaseClasses) {
            if (validBaseClass.isAssignableFrom(clazz)) {
                return true;
            }
        }
        return false;
    }
}
