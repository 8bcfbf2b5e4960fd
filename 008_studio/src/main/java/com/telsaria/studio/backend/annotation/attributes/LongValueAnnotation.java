/*
 * Supplies the numeric parameter for annotations such as Min and Max. A Long read from the
 * attribute's matching constraint is added, as text, to the parameters that the message-constraint
 * parent creates. Subclasses give only the annotation name and its import.
 */
package com.telsaria.studio.backend.annotation.attributes;

import com.telsaria.studio.common.model.Constraint;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.LongAttribute;

import java.util.LinkedHashMap;
import java.util.List;

import javax.annotation.Nullable;

public abstract class LongValueAnnotation extends AbstractMessageConstraintAnnotation {

    public static final String VALUE_KEY = "value";

    @Override
    public LinkedHashMap<String, String> createDefaultParams(EntityAttribute attribute) {
        LinkedHashMap<String, String> paramMap = super.createDefaultParams(attribute);
        String strValue = getValueString(attribute);
        if (strValue != null) {
            // the value is written without its key when it is the only parameter
            boolean isDefaultParam = paramMap.isEmpty() && attribute.getAnnotationUnknownParams(getName(attribute)).isEmpty();
            // Both the parent's map and the attribute's unknown params must be empty, because
            // collectParams merges the unknown params in afterwards and would otherwise sit beside
            // a bare value.
            paramMap.put((isDefaultParam ? DEFAULT_PARAM_KEY : VALUE_KEY), strValue);

        }
        return paramMap;
    }


    @Nullable
    private String getValueString(EntityAttribute attribute) {
        // Returns null, so no parameter is added, when there is no constraint, when it is not a
        // LongAttribute, or when its value is unset. A value of 10 becomes "10".
        Constraint constraint = findConstraint(attribute);
        if (constraint == null || !(constraint instanceof LongAttribute)) {
            return null;
        }
        Long value = ((LongAttribute) constraint).getValue();
        return (value != null) ? value.toString() : null;
    }

    @Override
    public List<String> getParamOrder(EntityAttribute attribute) {
        List<String> paramOrder = super.getParamOrder(attribute);
        // Both keys are listed because the value is stored under either one, depending on the
        // check above.
        paramOrder.add(VALUE_KEY);
        paramOrder.add(DEFAULT_PARAM_KEY);
        return paramOrder;
    }
}
