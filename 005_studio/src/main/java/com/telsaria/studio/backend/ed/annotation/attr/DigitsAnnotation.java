/*
 * Writes a Digits validation annotation whose integer and fraction limits come from the
 * attribute's enabled DigitsConstraint, placed after the message the base class adds. The map
 * keeps the order message, integer, fraction, and these three keys are exactly those
 * knownAttributes reports.
 */
package com.telsaria.studio.backend.ed.annotation.attr;

import com.telsaria.studio.common.model.Constraint;
import com.telsaria.studio.common.model.DigitsConstraint;
import com.telsaria.studio.common.model.EntityAttribute;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import javax.annotation.Nullable;

public class DigitsAnnotation extends AbstractConstraintAnnotation {

    public static final String NAME = "Digits";

    public static final String INTEGER = "integer";
    public static final String FRACTION = "fraction";

    @Override
    public String getName(EntityAttribute attribute) {
        return NAME;
    }

    @Override
    public LinkedHashMap<String, String> getParams(EntityAttribute attribute) {
        LinkedHashMap<String, String> params = super.getParams(attribute);

        String annotationInteger = digitsAnnotationInteger(attribute);
        if (annotationInteger != null) {
            // Integer and fraction are copied as stored, unlike the message, which may be wrapped;
            // each one is left out when null.
            params.put(INTEGER, annotationInteger);
        }

        String annotationFraction = digitsAnnotationFraction(attribute);
        if (annotationFraction != null) {
            params.put(FRACTION, annotationFraction);
        }
        return params;
    }

    @Nullable
    private String digitsAnnotationInteger(EntityAttribute attribute) {
        Constraint c = getConstraint(attribute);
        // A constraint named Digits that is not a DigitsConstraint contributes only its message.
        if (c instanceof DigitsConstraint) {
            return ((DigitsConstraint) c).getInteger();
        } else {
            return null;
        }
    }

    @Nullable
    private String digitsAnnotationFraction(EntityAttribute attribute) {
        // Looks the constraint up a second time rather than reusing the result from
        // digitsAnnotationInteger.
        Constraint c = getConstraint(attribute);
        if (c instanceof DigitsConstraint) {
            return ((DigitsConstraint) c).getFraction();
        } else {
            return null;
        }
    }

    @Override
    public List<String> knownAttributes(EntityAttribute attribute) {
        List<String> knownAttributes = super.knownAttributes(attribute);
        knownAttributes.add(INTEGER);
        knownAttributes.add(FRACTION);
        return knownAttributes;
    }

    @Override
    public List<String> getImports(EntityAttribute attribute) {
        return Arrays.asList("javax.validation.constraints.Digits");
    }
}
