/*
 * Emits @Digits for attributes holding an enabled constraint named "Digits", adding integer and
 * fraction digit counts after the inherited message. Both counts come from the one constraint that
 * findConstraint returns, and they are read only when that constraint is a NumericAttribute; a
 * missing count is omitted. Example: integer 5, fraction 2 and message "Bad amount" give message,
 * integer = 5, fraction = 2, in that order.
 */
package com.telsaria.studio.backend.annotation.attributes;

import com.telsaria.studio.common.model.Constraint;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.NumericAttribute;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import javax.annotation.Nullable;

public class DigitsAnnotation extends AbstractMessageConstraintAnnotation {
    public static final String digitsName = "Digits";
    public static final String integerName = "integer";
    public static final String fractionName = "fraction";

    @Override
    public String getName(EntityAttribute attribute) {
        return digitsName;
    }

    @Override
    public LinkedHashMap<String, String> createDefaultParams(EntityAttribute attribute) {
        LinkedHashMap<String, String> res = super.createDefaultParams(attribute);

        // findConstraint runs once for each count here and once more for the message, scanning the
        // constraint list each time.
        String integer = findInteger(attribute);
        if (integer != null) {
            res.put(integerName, integer);
        }
        String fraction = findFraction(attribute);
        if (fraction != null) {
            res.put(fractionName, fraction);
        }

        return res;
    }

    @Nullable
    private String findInteger(EntityAttribute attribute) {
        Constraint constraint = findConstraint(attribute);
        // A matching constraint that is not a NumericAttribute contributes neither count.
        if (constraint != null
                && constraint instanceof NumericAttribute) {
            Integer integer = ((NumericAttribute) constraint).getInteger();
            return integer != null ?
                    integer.toString() :
                    null;
        }
        return null;

    }

    @Nullable
    private String findFraction(EntityAttribute attribute) {
        Constraint constraint = findConstraint(attribute);
        if (constraint != null
                && constraint instanceof NumericAttribute) {
            Integer fraction = ((NumericAttribute) constraint).getFraction();
            // A null count is reported as null, so that key is left out of the map rather than
            // written empty.
            return fraction != null ?
                    fraction.toString() :
                    null;
        }
        return null;
    }

    @Override
    public List<String> getParamOrder(EntityAttribute attribute) {
        // Appended after message so the emitted order is message, integer, fraction.
        List<String> res = super.getParamOrder(attribute);
        res.add(integerName);
        res.add(fractionName);
        return res;
    }

    @Override
    public List<String> getClassNames(EntityAttribute attribute) {
        return Arrays.asList("javax.validation.constraints.Digits");
    }

}
