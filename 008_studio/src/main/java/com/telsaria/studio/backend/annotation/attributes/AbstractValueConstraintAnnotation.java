/*
 * Adds a single string value, read from the matched constraint when it is a StringAttribute, to
 * the inherited message parameter. The key it uses depends on what else the annotation carries, so
 * the parameter order lists both possible keys.
 */
package com.telsaria.studio.backend.annotation.attributes;

import com.telsaria.studio.backend.ed.annotation.AnnotationHelper;
import com.telsaria.studio.common.model.Constraint;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.StringAttribute;

import java.util.LinkedHashMap;
import java.util.List;

import javax.annotation.Nullable;

public abstract class AbstractValueConstraintAnnotation extends AbstractMessageConstraintAnnotation {
    public static final String valueName = "value";
    // value, message exists

    @Override
    public LinkedHashMap<String, String> createDefaultParams(EntityAttribute attribute) {
        LinkedHashMap<String, String> res = super.createDefaultParams(attribute);
        String value = findValue(attribute);
        if (value != null) {
            // The value goes under "defaultParamKey" only when no message was added and the
            // attribute has no unknown parameters for this annotation. For example, a value "10.5"
            // with no message lands there; with a message it lands under "value".
            boolean onlyParameter = res.isEmpty()
                    && attribute.getAnnotationUnknownParams(getName(attribute)).isEmpty();
            res.put(onlyParameter ? "defaultParamKey" : valueName, AnnotationHelper.wrap(value));
        }
        return res;
    }

    @Nullable
    private String findValue(EntityAttribute attribute) {
        // A constraint of another kind leaves the value null, and nothing is added.
        Constraint constraint = findConstraint(attribute);
        if (constraint != null
                && constraint instanceof StringAttribute) {
            return ((StringAttribute) constraint).getValue();
        }
        return null;
    }

    @Override
    public List<String> getParamOrder(EntityAttribute attribute) {
        List<String> res = super.getParamOrder(attribute);
        res.add(valueName);
        res.add("defaultParamKey");
        return res;
    }

}
