/*
 * Shared parameter logic for the DecimalMin and DecimalMax annotations. The bound comes from a
 * matched DecimalMinMaxConstraint. It is placed under the default param key when it would be the
 * only param, and under value otherwise.
 */
package com.telsaria.studio.backend.ed.annotation.attr;

import com.telsaria.studio.backend.ed.annotation.Annotation;
import com.telsaria.studio.backend.ed.annotation.AnnotationHelper;
import com.telsaria.studio.backend.model.Constraint;
import com.telsaria.studio.backend.model.DecimalMinMaxConstraint;
import com.telsaria.studio.backend.model.EntityAttribute;

import java.util.LinkedHashMap;
import java.util.List;

import javax.annotation.Nullable;

public abstract class DecimalMinMaxAnnotation extends AbstractConstraintAnnotation {

    public static final String VALUE = "value";

    @Override
    public LinkedHashMap<String, String> getParams(EntityAttribute attribute) {
        LinkedHashMap<String, String> params = super.getParams(attribute);
        String minMaxValue = minMaxAnnotationValue(attribute);

        if (minMaxValue != null) {
            // with no other params the value is written as the annotation's default param
            boolean noCustomAttributes = params.isEmpty() && attribute.getAnnotationUnknownParams(getName(attribute)).isEmpty();
            // With no message and no unknown params for this annotation name, the bound goes under
            // DEFAULT_PARAM_KEY. With a message present it goes under value, after message.
            String minMaxDefaultParamKey = noCustomAttributes ? Annotation.DEFAULT_PARAM_KEY : VALUE;
            params.put(minMaxDefaultParamKey, AnnotationHelper.wrap(minMaxValue));
        }
        return params;
    }

    @Nullable
    private String minMaxAnnotationValue(EntityAttribute attribute) {
        Constraint constraint = getConstraint(attribute);
        if(constraint instanceof DecimalMinMaxConstraint) {
            // Any other constraint type gives null, and then no bound param is written.
            return ((DecimalMinMaxConstraint) constraint).getValue();
        } else {
            return null;
        }
    }

    @Override
    public List<String> knownAttributes(EntityAttribute attribute) {
        // Extends the parent's mutable list, giving message, value, defaultParamKey in that order.
        List<String> attributes = super.knownAttributes(attribute);
        attributes.add(VALUE);
        attributes.add("defaultParamKey");
        return attributes;
    }
}
