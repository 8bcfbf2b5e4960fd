/*
 * String property for sizes that checks each string against a collection of allowed units and
 * stores the parsed value's string form. Optional constructor arguments can override the accessor
 * names and the position index. Each applies only when non-null; otherwise the inherited behaviour
 * is used.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.ui.sd.layout.ComponentSizeUtils;
import com.telsaria.studio.ui.sd.layout.model.SizeProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.value.SizeValue;
import com.vaadin.server.Sizeable.Unit;
import com.vaadin.ui.Component;

import java.util.Collection;

public class SizeComponentProperty extends StringComponentProperty implements SizeProperty {
    private final Collection<Unit> possibleUnits;
    private Integer positionIndex;
    private String classProperty;

    public SizeComponentProperty(String name, Collection<Unit> possibleUnits, Integer positionIndex, String classProperty, Class<?>... componentClasses) {
        super(name, null, componentClasses);
        this.possibleUnits = possibleUnits;
        this.positionIndex = positionIndex;
        this.classProperty = classProperty;
    }

    @Override
    public String getGetterName() {
        // When classProperty is set, both accessor names are built from it through prefixName
        // rather than from the property name.
        return classProperty == null ? super.getGetterName() : prefixName("get", classProperty);
    }

    @Override
    public String getSetterName() {
        return classProperty == null ? super.getSetterName() : prefixName("set", classProperty);
    }

    @Override
    public int getPositionIndex() {
        // A null positionIndex falls back to the inherited index.
        return positionIndex == null ? super.getPositionIndex() : positionIndex;
    }

    @Override
    public void setValue(Component component, Object newValue) {
        if (newValue instanceof String) {
            // A null result means the text was not accepted for possibleUnits, and the method
            // throws IllegalArgumentException with a message built from those units. Otherwise it
            // stores the SizeValue's toString, not the raw input.
            final SizeValue value = ComponentSizeUtils.getValidSizeValue((String) newValue, possibleUnits);
            if (value == null) {
                throw new IllegalArgumentException(ComponentSizeUtils.createValidationErrorMessage(possibleUnits));
            }
            super.setValue(component, value.toString());
        } else {
            // Values that are not strings, null included, are passed on without validation.
            super.setValue(component, newValue);
        }
    }
}
