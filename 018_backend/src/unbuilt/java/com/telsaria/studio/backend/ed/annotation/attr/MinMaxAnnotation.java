/*
 * Base for min/max constraint annotations: it adds the numeric limit from a MinMaxConstraint to
 * the parameters the constraint base class builds, and registers the two extra keys. Subclasses
 * supply only the annotation name and imports.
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
        LinkedHashMap<String, String> defaultParams = super.getParams(attribute);
        String annotationValue = minMaxAnnotationValue(attribute);
        if (annotationValue != null) {
            // When no other parameter exists, whether known or unknown to this annotation, the
            // number is stored under defaultParamKey. If any other parameter is present, it goes
            // under value instead.
            boolean noParams = defaultParams.isEmpty()
                    && attribute.getAnnotationUnknownParams(getName(attribute)).isEmpty();
            defaultParams.put(noParams ? "defaultParamKey" : "value", annotationValue);
        }
        return defaultParams;
    }

    @Nullable
    private String minMaxAnnotationValue(EntityAttribute attribute) {
        Constraint constraint = getConstraint(attribute);
        if (constraint == null) {
            return null;
        }
        // A missing constraint, a constraint of another type or a null value all return null, so
        // getParams adds no limit.
        if (constraint instanceof MinMaxConstraint) {
            MinMaxConstraint minmaxConstraint = (MinMaxConstraint) constraint;
            Long value = minmaxConstraint.getValue();
            return value != null ? value.toString() : null;
        }

        return null;
    }

    @Override
    public List<String> knownAttributes(EntityAttribute attribute) {
        List<String> attributeNames = super.knownAttributes(attribute);
        attributeNames.add(VALUE);
        attributeNames.add("defaultParamKey");
        return attributeNames;
    }
}
