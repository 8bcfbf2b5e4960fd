/*
 * Supplies the @OnDeleteInverse annotation for a persistent relation property that carries an
 * inverse delete policy. The policy is written as a DeletePolicy constant reference, and both the
 * annotation and DeletePolicy are imported.
 */
package com.telsaria.studio.backend.annotation.handler;

import com.telsaria.studio.backend.annotation.AnnotationHandler;
import com.telsaria.studio.common.model.MetaPropertyInfo;
import com.telsaria.studio.common.model.ClassMetadata;
import com.telsaria.studio.common.model.Project;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Generates a code for @OnDeleteInverse annotation
 */
public class OnDeleteInverseGenerator extends AnnotationHandler {

    public static final String NAME = "OnDeleteInverse";

    @Override
    public boolean isApplicable(MetaPropertyInfo property, ClassMetadata classMetadata, Project project) {
        return BaseRelationHandler.isPersistentRelation(property) && property.getOnDeleteInverse() != null;
    }

    @Override
    public LinkedHashMap<String, String> getParams(MetaPropertyInfo property) {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();

        // Relies on isApplicable having passed, since a null inverse policy would throw here; a
        // policy whose toString is DENY becomes DeletePolicy.DENY, unquoted.
        params.put("defaultParamKey", "DeletePolicy." + property.getOnDeleteInverse().toString());

        return params;
    }

    @Override
    public List<String> getAttributeNames() {
        // Both value and defaultParamKey are listed, while getParams only fills defaultParamKey.
        return Arrays.asList("value", "defaultParamKey");
    }

    @Override
    public String getName(MetaPropertyInfo property) {
        return NAME;
    }

    @Override
    public List<String> getImports(MetaPropertyInfo property) {
        return Arrays.asList("com.telsaria.cuba.core.entity.annotation.OnDeleteInverse", "com.telsaria.cuba.core.global.DeletePolicy");
    }
}
