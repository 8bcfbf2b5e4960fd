/*
 * Puts the numeric value of a min/max constraint into the parameters of an attribute's constraint
 * annotation, and lists the keys it may write as known attributes.
 */
package com.telsaria.studio.backend.ed.annotation.attr;

import com.telsaria.studio.common.model.Constraint;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.MinMaxConstraint;

import java.util.LinkedHashMap;
import java.util.List;

import javax.annotation.Nullable;

public abstract class MinMaxAnnotation extends AbstractConstraintAnnotation {
    public static final String VALUE = "value";

    @Override
    public LinkedHashMap<String, String> getParams(EntityAttribute attribute) {
        LinkedHashMap<String, String> params = super.getParams(attribute);
        String annotationValue = minMaxAnnotationValue(attribute);
        if (annotationValue != null) {
            // Unknown params count too: a value of 5 with no other params is stored as
            // defaultParamKey=5, but alongside any other param it becomes value=5.
            boolean hasNoOtherParams = params.isEmpty() && attribute.getAnnotationUnknownParams(getName(attribute)).isEmpty();
            String key = hasNoOtherParams ? "defaultParamKey" : VALUE;
            params.put(key, annotationValue);
        }
        return params;
    }

    @Nullable
    private String minMaxAnnotationValue(EntityAttribute attribute) {
        Constraint c = getConstraint(attribute);
        // Any other constraint type gives no value, so the inherited params come back unchanged.
        if (c != null && c instanceof MinMaxConstraint) {
            Long value = ((MinMaxConstraint) c).getValue();
            return value != null ? value.toString() : null;
        } else
            return null;
    }

    @Override
    public List<String> knownAttributes(EntityAttribute attribute) {
        List<String> knownAttributes = super.knownAttributes(attribute);
        // Both keys are listed because getParams may write either one.
        knownAttributes.add(VALUE);
        knownAttributes.add("defaultParamKey");
        return knownAttributes;
    }
}
