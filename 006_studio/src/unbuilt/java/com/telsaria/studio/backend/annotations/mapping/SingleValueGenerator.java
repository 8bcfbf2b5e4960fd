/*
 * Base for constraints that carry one numeric value, taken from the property's LongConstraint and
 * added on top of MessageConstraintBase's parameters.
 */
package com.telsaria.studio.backend.annotations.mapping;

import com.telsaria.studio.common.model.Constraint;
import com.telsaria.studio.common.model.LongConstraint;
import com.telsaria.studio.common.model.ModelProperty;

import java.util.LinkedHashMap;
import java.util.List;

import javax.annotation.Nullable;

public abstract class SingleValueGenerator extends MessageConstraintBase {

    public final static String VALUE_KEY = "value";

    @Override
    public LinkedHashMap<String, String> getDefaultParams(ModelProperty property) {
        LinkedHashMap<String, String> params = super.getDefaultParams(property);
        String value = getNumericValue(property);
        if (value != null) {
            // The value is left unnamed only when it would be the sole parameter: with nothing
            // else, 10 renders @Max(10). If the superclass or the stored parameters add anything,
            // it renders @Max(value = 10, ...).
            String key = params.isEmpty() && property.getAnnotationParams(getAnnotationName(property)).isEmpty() ?
                    DEFAULT_PARAM_KEY : VALUE_KEY;
            params.put(key, value);
        }
        return params;
    }

    @Nullable
    private String getNumericValue(ModelProperty property) {
        Constraint minConstraint = findConstraint(property);
        if (minConstraint != null && minConstraint instanceof LongConstraint) {
            Long value = ((LongConstraint) minConstraint).getValue();
            // A LongConstraint with a null value, or a constraint of any other kind, adds no
            // value.
            return value != null ? value.toString() : null;
        }
        return null;
    }

    @Override
    public List<String> getParamNames(ModelProperty property) {
        List<String> params = super.getParamNames(property);
        params.add(VALUE_KEY);
        params.add(DEFAULT_PARAM_KEY);
        return params;
    }
}
