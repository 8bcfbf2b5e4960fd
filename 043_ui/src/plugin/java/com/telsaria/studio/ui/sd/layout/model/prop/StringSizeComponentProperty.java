/*
 * A string size property that, before delegating to the inherited setter, rejects any String value
 * ComponentSizeUtils does not accept as a valid unit.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.ui.sd.layout.ComponentSizeUtils;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.vaadin.ui.Component;

public class StringSizeComponentProperty extends StringComponentProperty {

    public StringSizeComponentProperty(String property, Class<?>... componentClasses) {
        super(property, null, componentClasses);
    }

    @Override
    public void setValue(Component component, Object value) {
        // Only String values are checked; null and other types pass straight to super. A rejected
        // value throws before super.setValue, so the component is left unchanged.
        if (value instanceof String) {
            String unit = (String) value;
            if (!ComponentSizeUtils.isValidUnit(unit)) {
                throw new IllegalArgumentException(ComponentSizeUtils.createValidationErrorMessage());
            }
        }
        super.setValue(component, value);
    }
}
