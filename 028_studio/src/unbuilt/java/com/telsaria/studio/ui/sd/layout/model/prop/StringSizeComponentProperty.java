/*
 * String property that throws IllegalArgumentException for any string failing
 * ComponentSizeUtils.isValidUnit. Accepted strings are stored unchanged, and values that are not
 * strings, null included, go straight to the inherited setter.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.ui.sd.layout.ComponentSizeUtils;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.vaadin.ui.Component;

public class StringSizeComponentProperty extends StringComponentProperty {

    public StringSizeComponentProperty(String name, Class<?>... componentClasses) {
        super(name, null, componentClasses);
    }

    @Override
    public void setValue(Component component, Object newValue) {
        if (newValue instanceof String) {
            if (!ComponentSizeUtils.isValidUnit((String) newValue)) {
                throw new IllegalArgumentException(ComponentSizeUtils.createValidationErrorMessage());
            }
        }
        // Reached only after a string passes the check or when the value is not a string. Unlike
        // SizeComponentProperty, the string is stored as given.
        super.setValue(component, newValue);
    }
}
