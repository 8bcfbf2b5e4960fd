/*
 * Adds min and max bounds from a RangeConstraint after the message parameter from
 * MessageConstraintBase. Each bound is written only when the matched constraint is a
 * RangeConstraint and that bound is set.
 */
package com.telsaria.studio.backend.annotations.mapping;

import com.telsaria.studio.common.model.Constraint;
import com.telsaria.studio.common.model.ModelProperty;
import com.telsaria.studio.common.model.RangeConstraint;

import java.util.LinkedHashMap;
import java.util.List;

import javax.annotation.Nullable;

public abstract class MinMaxConstraintBase extends MessageConstraintBase {

    public static final String MIN_KEY = "min";
    public static final String MAX_KEY = "max";

    @Override
    public LinkedHashMap<String, String> getDefaultParams(ModelProperty property) {
        // Insertion order is message, min, max. Min 1, max 50 and a message give {message=quoted
        // text, min=1, max=50}, with the bounds unquoted.
        LinkedHashMap<String, String> params = super.getDefaultParams(property);

        String min = getMinValue(property);
        if (min != null) {
            params.put(MIN_KEY, min);
        }

        String max = getMaxValue(property);
        if (max != null) {
            params.put(MAX_KEY, max);
        }
        return params;
    }

    @Nullable
    private String getMinValue(ModelProperty property) {
        Constraint constraint = findConstraint(property);
        // A matched constraint of another type gives no minimum, and likewise no maximum below.
        if (constraint != null && constraint instanceof RangeConstraint) {
            Integer min = ((RangeConstraint) constraint).getMin();
            return (min != null) ? min.toString() : null;
        }
        return null;
    }

    @Nullable
    private String getMaxValue(ModelProperty property) {
        Constraint constraint = findConstraint(property);
        if (constraint != null && constraint instanceof RangeConstraint) {
            Integer max = ((RangeConstraint) constraint).getMax();
            return (max != null) ? max.toString() : null;
        }
        return null;
    }

    @Override
    public List<String> getParamNames(ModelProperty property) {
        // Extends the superclass's fresh list so it reads message, min, max.
        List<String> list = super.getParamNames(property);
        list.add(MIN_KEY);
        list.add(MAX_KEY);
        return list;
    }
}
