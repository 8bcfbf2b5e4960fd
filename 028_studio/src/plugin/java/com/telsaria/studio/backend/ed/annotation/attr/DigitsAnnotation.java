/*
 * Writes @Digits from a matched DigitsConstraint. The inherited message param comes first,
 * followed by integer and fraction, and each is written only when set. For example, integer 10 and
 * fraction 2 with no message gives {integer=10, fraction=2}. Each getParams call looks the
 * constraint up three times: once for the message and once for each bound.
 */
package com.telsaria.studio.backend.ed.annotation.attr;

import com.telsaria.studio.backend.model.Constraint;
import com.telsaria.studio.backend.model.DigitsConstraint;
import com.telsaria.studio.backend.model.EntityAttribute;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

import javax.annotation.Nullable;

public class DigitsAnnotation extends AbstractConstraintAnnotation {

    public static final String NAME = "Digits";

    public static final String INTEGER = "integer";
    public static final String FRACTION = "fraction";

    @Override
    public String getFqn(EntityAttribute attribute) {
        return "javax.validation.constraints.Digits";
    }

    @Override
    public String getName(EntityAttribute attribute) {
        return NAME;
    }

    @Override
    public LinkedHashMap<String, String> getParams(EntityAttribute attribute) {
        // Starts from the parent's map, so message, when present, stays first.
        LinkedHashMap<String, String> params = super.getParams(attribute);
        String digitsInteger = digitsAnnotationInteger(attribute);
        if (digitsInteger != null)
            params.put(INTEGER, digitsInteger);
        String digitsFraction = digitsAnnotationFraction(attribute);
        if (digitsFraction != null)
            params.put(FRACTION, digitsFraction);

        return params;
    }

    @Nullable
    private String digitsAnnotationInteger(EntityAttribute attribute) {
        // A constraint that is not a DigitsConstraint, or no constraint at all, gives null, so
        // integer is omitted.
        Constraint constraint = getConstraint(attribute);
        if (constraint instanceof DigitsConstraint) {
            Integer integer = ((DigitsConstraint) constraint).getInteger();
            return integer != null ? integer.toString() : null;
        } else {
            return null;
        }
    }

    @Nullable
    private String digitsAnnotationFraction(EntityAttribute attribute) {
        // Same rule as for integer; a null fraction on a DigitsConstraint is also omitted,
        // independently of integer.
        Constraint constraint = getConstraint(attribute);
        if(constraint instanceof DigitsConstraint) {
            Integer fraction = ((DigitsConstraint) constraint).getFraction();
            return fraction != null ? fraction.toString() : null;
        } else {
            return null;
        }
    }

    @Override
    public List<String> knownAttributes(EntityAttribute attribute) {
        // Relies on the parent returning a mutable list; the result is message, integer, fraction.
        List<String> attributes = super.knownAttributes(attribute);
        attributes.add(INTEGER);
        attributes.add(FRACTION);
        return attributes;
    }

    @Override
    public List<String> getImports(EntityAttribute attribute) {
        return Collections.singletonList("javax.validation.constraints.Digits");
    }
}
