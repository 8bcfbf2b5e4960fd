/*
 * Adds min and max bounds after the inherited message for constraints that carry a range. Both
 * bounds come from the same constraint that findConstraint picks, and each is read only when that
 * constraint is a RangeConstraint; a missing bound is left out. Example: a range with min 1 and no
 * max gives message (if set) and min = 1, in that order.
 */
package com.telsaria.studio.backend.annotation.attributes;

import com.telsaria.studio.common.model.Constraint;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.RangeConstraint;

import java.util.LinkedHashMap;
import java.util.List;

import javax.annotation.Nullable;

public abstract class AbstractMinMaxConstraintAnnotation extends AbstractMessageConstraintAnnotation {
    public static final String minName = "min";
    public static final String maxName = "max";

    @Override
    public LinkedHashMap<String, String> createDefaultParams(EntityAttribute attribute) {
        LinkedHashMap<String, String> res = super.createDefaultParams(attribute);

        String min = findMin(attribute);
        if (min != null) {
            // Bounds are written as bare integer text; unlike the message, they are not passed
            // through wrap.
            res.put(minName, min);
        }
        String max = findMax(attribute);
        if (max != null) {
            res.put(maxName, max);
        }

        return res;
    }

    @Nullable
    private String findMin(EntityAttribute attribute) {
        Constraint constraint = findConstraint(attribute);
        // A matching constraint that is not a RangeConstraint yields no bounds.
        if (constraint != null
                && constraint instanceof RangeConstraint) {
            Integer min = ((RangeConstraint) constraint).getMin();
            return min != null ?
                    min.toString() :
                    null;
        }
        return null;

    }

    @Nullable
    private String findMax(EntityAttribute attribute) {
        Constraint constraint = findConstraint(attribute);
        if (constraint != null
                && constraint instanceof RangeConstraint) {
            Integer max = ((RangeConstraint) constraint).getMax();
            return max != null ?
                    max.toString() :
                    null;
        }
        return null;
    }

    @Override
    public List<String> getParamOrder(EntityAttribute attribute) {
        // Appends to the parent's list so that message stays first, followed by min and max.
        List<String> res = super.getParamOrder(attribute);
        res.add(minName);
        res.add(maxName);
        return res;
    }

}
