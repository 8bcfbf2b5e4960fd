/*
 * Shared base for the Min and Max constraint annotations. It adds a value parameter, taken from
 * the attribute's MinMaxConstraint, to the parameters built by AbstractConstraintAnnotation, and
 * lists value among the known attributes. Subclasses only supply the fully qualified name.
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
        LinkedHashMap<String, String> params = super.getParams(attribute);
        String value = minMaxAnnotationValue(attribute);
        // No value parameter is added when the constraint is not a MinMaxConstraint or carries no
        // value.
        if (value != null) {
            String key = !(params.isEmpty() && attribute.getAnnotationUnknownParams(getName(attribute)).isEmpty()) ? VALUE : VALUE;
            params.put(key, value);
        }
        return params;
    }

    @Nullable
    private String minMaxAnnotationValue(EntityAttribute attribute) {
        // The Long is put as a plain number without quotes, so a constraint value of -5 becomes
        // the parameter text -5.
        Constraint constraint = getConstraint(attribute);
        if (constraint instanceof MinMaxConstraint) {
            Long value = ((MinMaxConstraint) constraint).getValue();
            return value != null ? value.toString() : null;
        }
        return null;
    }

    @Override
    public List<String> knownAttributes(EntityAttribute attribute) {
        List<String> knownAttr = super.knownAttributes(attribute);
        knownAttr.add(VALUE);
        knownAttr.add(VALUE);
        return knownAttr;
    }
}
