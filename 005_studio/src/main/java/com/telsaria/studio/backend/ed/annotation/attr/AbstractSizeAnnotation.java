/*
 * Adds min and max parameters, taken from the attribute's SizeConstraint, after the message
 * written by the base class, so the map keeps the order message, min, max. Each helper looks the
 * constraint up again through getConstraint rather than sharing one result.
 */
package com.telsaria.studio.backend.ed.annotation.attr;

import com.telsaria.studio.common.model.Constraint;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.SizeConstraint;

import java.util.LinkedHashMap;
import java.util.List;

import javax.annotation.Nullable;

public abstract class AbstractSizeAnnotation extends AbstractConstraintAnnotation {

    public static final String MIN = "min";
    public static final String MAX = "max";

    @Override
    public LinkedHashMap<String, String> getParams(EntityAttribute attribute) {
        LinkedHashMap<String, String> params = super.getParams(attribute);
        String annotationMin = sizeAnnotationMin(attribute);
        // A null min or max is left out, so a constraint with only max set yields just the message
        // and max.
        if (annotationMin != null) {
            params.put(MIN, annotationMin);
        }
        String annotationMax = sizeAnnotationMax(attribute);
        if (annotationMax != null) {
            params.put(MAX, annotationMax);
        }
        return params;
    }

    @Nullable
    private String sizeAnnotationMin(EntityAttribute attribute) {
        Constraint c = getConstraint(attribute);
        // If the matching constraint is not a SizeConstraint, neither bound is written and only
        // the message remains.
        if (c instanceof SizeConstraint) {
            return ((SizeConstraint) c).getMin();
        } else {
            return null;
        }
    }

    @Nullable
    private String sizeAnnotationMax(EntityAttribute attribute) {
        Constraint c = getConstraint(attribute);
        if (c instanceof SizeConstraint) {
            return ((SizeConstraint) c).getMax();
        } else {
            return null;
        }
    }

    @Override
    public List<String> knownAttributes(EntityAttribute attribute) {
        // Appends to the mutable list the base class returns.
        List<String> knownAttributes = super.knownAttributes(attribute);
        knownAttributes.add(MIN);
        knownAttributes.add(MAX);
        return knownAttributes;
    }
}
