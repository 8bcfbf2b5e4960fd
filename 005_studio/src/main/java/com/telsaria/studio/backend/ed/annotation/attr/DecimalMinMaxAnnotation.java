/*
 * Shared parameter logic for DecimalMin and DecimalMax: the value comes from the matching
 * DecimalMinMaxConstraint and is added after the inherited message. The key chosen for the value
 * depends on whether the annotation carries anything else, so knownAttributes lists both value and
 * defaultParamKey.
 */
package com.telsaria.studio.backend.ed.annotation.attr;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.ed.annotation.AnnotationHelper;
import com.telsaria.studio.common.model.Constraint;
import com.telsaria.studio.common.model.DecimalMinMaxConstraint;
import com.telsaria.studio.common.model.EntityAttribute;

import java.util.LinkedHashMap;
import java.util.List;

import javax.annotation.Nullable;

public abstract class DecimalMinMaxAnnotation extends AbstractConstraintAnnotation {

    public static final String VALUE = "value";

    @Override
    public LinkedHashMap<String, String> getParams(EntityAttribute attribute) {
        LinkedHashMap<String, String> params = super.getParams(attribute);
        String annotationValue = minMaxAnnotationValue(attribute);
        if (annotationValue != null) {
            // a lone value is written without the "value =" key
            boolean hasNoOtherParams = params.isEmpty() && attribute.getAnnotationUnknownParams(getName(attribute)).isEmpty();
            String key = hasNoOtherParams ? "defaultParamKey" : VALUE;
            params.put(key, annotationValue);
        }
        return params;
    }

    @Nullable
    private String minMaxAnnotationValue(EntityAttribute attribute) {
        Constraint c = getConstraint(attribute);
        if (c instanceof DecimalMinMaxConstraint) {
            String value = ((DecimalMinMaxConstraint) c).getValue();
            // Non-editable values are returned raw, even if null. Editable ones become null when
            // empty and are otherwise passed through AnnotationHelper.wrap; for example, an
            // editable 10.5 is wrapped, and an empty value gives no parameter.
            if (!c.isEditableProperty(VALUE)) {
                return value;
            } else {
                return Strings.isNullOrEmpty(value) ? null : AnnotationHelper.wrap(value);
            }
        } else {
            return null;
        }
    }

    @Override
    public List<String> knownAttributes(EntityAttribute attribute) {
        // Appends both possible value keys to the mutable list from the base class.
        List<String> knownAttributes = super.knownAttributes(attribute);
        knownAttributes.add(VALUE);
        knownAttributes.add("defaultParamKey");
        return knownAttributes;
    }
}
