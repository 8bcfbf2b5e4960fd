/*
 * Stores a size property as a string, but first builds a SizeValue from any string value so the
 * size text is checked before it reaches the superclass; non-string values pass through unchecked.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.value.SizeValue;
import com.vaadin.ui.Component;

import javax.annotation.Nullable;

public class StringSizeComponentProperty extends StringComponentProperty {

    public StringSizeComponentProperty(String id, @Nullable Object defaultValue, Class<?>... supportClass) {
        super(id, defaultValue, supportClass);
    }

    @Override
    public void setValue(Component component, Object value) {
        if (value instanceof String) {
            // parsing validates the size string; the original value is passed on
            new SizeValue((String) value);
        }
        // If building the SizeValue throws, this line is never reached and the value is not
        // stored.
        super.setValue(component, value);
    }
}
