/*
 * Adds one quoted value from a ValueConstraint after the message parameter, for DecimalMin and
 * DecimalMax.
 */
package com.telsaria.studio.backend.annotations.mapping;

import com.telsaria.studio.backend.annotations.AnnotationUtils;
import com.telsaria.studio.common.model.Constraint;
import com.telsaria.studio.common.model.ModelProperty;
import com.telsaria.studio.common.model.ValueConstraint;

import java.util.LinkedHashMap;
import java.util.List;

import javax.annotation.Nullable;

public abstract class ValueConstraintBase extends MessageConstraintBase {

    public static final String VALUE_KEY = "value";

    @Override
    public LinkedHashMap<String, String> getDefaultParams(ModelProperty property) {
        LinkedHashMap<String, String> params = super.getDefaultParams(property);

        String value = getValueText(property);
        if (value != null) {
            // The value goes under defaultParamKey only when no message was added and the property
            // stores no params for this annotation; otherwise it goes under value. Value 10 with
            // neither gives {defaultParamKey=quoted 10}, and adding a message gives {message=...,
            // value=quoted 10}.
            String defaultParamKey = params.isEmpty() && property.getAnnotationParams(getAnnotationName(property))
                    .isEmpty() ? "defaultParamKey" : "value";
            params.put(defaultParamKey, AnnotationUtils.quote(value));
        }

        return params;
    }

    @Nullable
    private String getValueText(ModelProperty property) {
        Constraint constraint = findConstraint(property);
        if (constraint != null && constraint instanceof ValueConstraint) {
            return ((ValueConstraint) constraint).getValue();
        }
        return null;
    }

    @Override
    public List<String> getParamNames(ModelProperty property) {
        // Both keys are listed because either one may carry the value.
        List<String> list = super.getParamNames(property);
        list.add("value");
        list.add("defaultParamKey");
        return list;
    }
}
