/*
 * Builds the params for a min/max-style constraint annotation whose name comes from a subclass. It
 * adds the constraint's numeric value to the params the parent class produces. The value goes
 * under one of two keys, depending on whether any other params exist.
 */
package com.telsaria.studio.backend.ed.annotation.attr;

import com.telsaria.studio.backend.model.Constraint;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.MinMaxConstraint;

import java.util.LinkedHashMap;
import java.util.List;

import javax.annotation.Nullable;

public abstract class MinMaxAnnotation extends AbstractConstraintAnnotation {

    public static final String VALUE = "value";

    @Override
    public LinkedHashMap<String, String> getParams(EntityAttribute attribute) {
        LinkedHashMap<String, String> map = super.getParams(attribute);

        // Null when the constraint is not a MinMaxConstraint or has no value; in that case no
        // value key is added and the parent's map is returned unchanged.
        String value = minMaxAnnotationValue(attribute);
        if (value != null) {
            // with no other known or unknown params the value is written as the unnamed default param,
            // e.g. @Max(10) instead of @Max(value = 10)
            boolean adjustValueParam = map.isEmpty()
                    && attribute.getAnnotationUnknownParams(getName(attribute)).isEmpty();

            map.put(adjustValueParam ? "defaultParamKey" : VALUE, value);
        }

        return map;
    }

    @Nullable
    private String minMaxAnnotationValue(EntityAttribute attribute) {
        Constraint constraint = getConstraint(attribute);
        if (constraint instanceof MinMaxConstraint) {
            Long value = ((MinMaxConstraint) constraint).getValue();
            return value != null ? value.toString() : null;
        }
        return null;
    }

    @Override
    public List<String> knownAttributes(EntityAttribute attribute) {
        List<String> attrs = super.knownAttributes(attribute);
        // Both keys are listed, so the value counts as known whether it is written as the default
        // param or as value =.
        attrs.add(VALUE);
        attrs.add("defaultParamKey");
        return attrs;
    }
}
