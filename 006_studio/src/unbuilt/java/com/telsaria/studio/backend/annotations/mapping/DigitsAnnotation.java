/*
 * Emits @Digits from an enabled model constraint named Digits. It adds integer and fraction bounds
 * after the message parameter inherited from MessageConstraintBase. Each bound is written only
 * when the matched constraint is a DigitsConstraint and that bound is set.
 */
package com.telsaria.studio.backend.annotations.mapping;

import com.telsaria.studio.common.model.Constraint;
import com.telsaria.studio.common.model.DigitsConstraint;
import com.telsaria.studio.common.model.ModelProperty;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import javax.annotation.Nullable;

public class DigitsAnnotation extends MessageConstraintBase {

    public static final String DIGITS_NAME = "Digits";

    public static final String INTEGER_KEY = "integer";
    public static final String FRACTION_KEY = "fraction";

    @Override
    public String getAnnotationName(ModelProperty property) {
        return DIGITS_NAME;
    }

    @Override
    public LinkedHashMap<String, String> getDefaultParams(ModelProperty property) {
        // Starts from the inherited map, so a message, when present, comes first. Integer 5,
        // fraction 2 and no message give {integer=5, fraction=2}, with the numbers unquoted.
        LinkedHashMap<String, String> params = super.getDefaultParams(property);

        String integerPart = getIntegerPart(property);
        if (integerPart != null) {
            params.put(INTEGER_KEY, integerPart);
        }

        String fractionPart = getFractionPart(property);
        if (fractionPart != null) {
            params.put(FRACTION_KEY, fractionPart);
        }

        return params;
    }

    @Nullable
    private String getIntegerPart(ModelProperty property) {
        Constraint constraint = findConstraint(property);
        // A constraint named Digits that is not a DigitsConstraint yields no integer bound,
        // leaving only the message if there is one.
        if (constraint != null && constraint instanceof DigitsConstraint) {
            Integer integer = ((DigitsConstraint) constraint).getInteger();
            return (integer != null) ? integer.toString() : null;
        }
        return null;
    }

    @Nullable
    private String getFractionPart(ModelProperty property) {
        Constraint constraint = findConstraint(property);
        if (constraint != null && constraint instanceof DigitsConstraint) {
            // A null fraction drops the key entirely rather than writing a placeholder.
            Integer fraction = ((DigitsConstraint) constraint).getFraction();
            return (fraction != null) ? fraction.toString() : null;
        }
        return null;
    }

    @Override
    public List<String> getParamNames(ModelProperty property) {
        // Appends to the new list the superclass builds on each call, giving message, integer,
        // fraction.
        List<String> list = super.getParamNames(property);
        list.add(INTEGER_KEY);
        list.add(FRACTION_KEY);
        return list;
    }

    @Override
    public List<String> getImports(ModelProperty property) {
        return Arrays.asList("javax.validation.constraints.Digits");
    }
}
