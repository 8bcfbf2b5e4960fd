/*
 * Checks and stores a size-like string property of a component, limited to a given set of units.
 * String input is parsed against the allowed units and stored in the string form of the resulting
 * SizeValue. Non-string values skip this check. A non-null classProperty supplies the getter and
 * setter names in place of the inherited ones, and a non-null position index overrides the
 * inherited one.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.ui.sd.layout.ComponentSizeUtils;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.value.SizeValue;
import com.vaadin.server.Sizeable.Unit;
import com.vaadin.ui.Component;

import java.util.Collection;

public class SizeComponentProperty extends StringComponentProperty {

    /**
     * The validator and the error message both receive these units, so the message matches what
     * was checked.
     */
    private final Collection<Unit> possibleUnits;

    private Integer positionIndex;
    private String classProperty;

    public SizeComponentProperty(String property,
                                 Collection<Unit> possibleUnits, Integer positionIndex,
                                 String classProperty, Class<?> ... testClasses) {
        super(property, null, testClasses);
        this.possibleUnits = possibleUnits;

        this.positionIndex = positionIndex;
        this.classProperty = classProperty;
    }

    @Override
    public String getGetterName() {
        // A null classProperty keeps the inherited accessor name. Otherwise the name is built by
        // prefixName from "get" and classProperty.
        return classProperty == null ? super.getGetterName() : prefixName("get", classProperty);
    }

    @Override
    public String getSetterName() {
        return classProperty == null ? super.getSetterName() : prefixName("set", classProperty);
    }

    @Override
    public int getPositionIndex() {
        return positionIndex == null ? super.getPositionIndex() : positionIndex;
    }

    @Override
    public void setValue(Component component, Object value) {
        if (value instanceof String) {
            SizeValue sizeValue = ComponentSizeUtils.getValidSizeValue((String) value, possibleUnits);
            // A null result means the text did not give a size with one of the allowed units.
            if (sizeValue == null) {
                throw new IllegalArgumentException(ComponentSizeUtils.createValidationErrorMessage(possibleUnits));
            }

            // The stored text is sizeValue's string form, not the raw input.
            super.setValue(component, sizeValue.toString());
        } else {
            super.setValue(component, value);
        }
    }
}
