/*
 * Emits the OnDeleteInverse annotation when the attribute passes the shared cardinality check and
 * has an inverse delete policy set. The policy is written as a DeletePolicy constant in the
 * unnamed default param.
 */
package com.telsaria.studio.backend.ed.annotation.attr;

import com.telsaria.studio.backend.ed.annotation.Annotation;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

public class OnDeleteInverseAnnotation extends Annotation {

    public static final String NAME = "OnDeleteInverse";

    @Override
    public boolean isInsert(EntityAttribute attribute, Entity entity) {
        return AbstractCardinalityAnnotation.insertCondition(attribute)
                && attribute.getOnDeleteInverse() != null;
    }

    @Override
    public LinkedHashMap<String, String> getParams(EntityAttribute attribute) {
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        // getOnDeleteInverse() is not null-checked, so the precondition is that isInsert returned
        // true. A policy whose toString is X becomes DeletePolicy.X, which needs the second import
        // below.
        map.put("defaultParamKey", "DeletePolicy." + attribute.getOnDeleteInverse().toString());
        return map;
    }

    @Override
    public List<String> knownAttributes(EntityAttribute attribute) {
        return Arrays.asList("value", "defaultParamKey");
    }

    @Override
    public String getName(EntityAttribute attribute) {
        return NAME;
    }

    @Override
    public List<String> getImports(EntityAttribute attribute) {
        return Arrays.asList("com.telsaria.cuba.core.entity.annotation.OnDeleteInverse",
                "com.telsaria.cuba.core.global.DeletePolicy");
    }
}
