/*
 * Adds a delete-policy annotation to a relation attribute that has an on-delete policy set.
 * isInsert reuses the relation test in AbstractCardinalityAnnotation.insertCondition. getParams
 * renders the policy as a DeletePolicy constant, so both the annotation and DeletePolicy are
 * imported.
 */
package com.telsaria.studio.backend.ed.annotation.attr;

import com.telsaria.studio.backend.ed.annotation.Annotation;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.Project;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

public class OnDeleteAnnotation extends Annotation {

    public static final String NAME = "OnDelete";

    @Override
    public boolean isInsert(EntityAttribute attribute, Entity entity, Project project) {
        return AbstractCardinalityAnnotation.insertCondition(attribute) && attribute.getOnDelete() != null;
    }

    @Override
    public LinkedHashMap<String, String> getParams(EntityAttribute property) {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        // The policy's toString is prefixed, so a policy that prints X becomes DeletePolicy.X.
        // getOnDelete is dereferenced here, and isInsert is the check that it is non-null.
        params.put("defaultParamKey", "DeletePolicy." + property.getOnDelete().toString());
        return params;
    }

    @Override
    public String getName(EntityAttribute property) {
        return NAME;
    }

    @Override
    public List<String> knownAttributes(EntityAttribute property) {
        return Arrays.asList("value", "defaultParamKey");
    }

    @Override
    public List<String> getImports(EntityAttribute property) {
        return Arrays.asList("com.telsaria.cuba.core.entity.annotation.OnDelete", "com.telsaria.cuba.core.global.DeletePolicy");
    }
}
