/*
 * Emits the javax.persistence Temporal annotation with a TemporalType constant for attributes that
 * have a temporal type and are neither meta-properties nor SQL-typed.
 */
package com.telsaria.studio.backend.annotation.handler;

import com.telsaria.studio.backend.annotation.AnnotationHandler;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.EntityDescriptor;
import com.telsaria.studio.common.model.Project;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

public class TemporalHandler extends AnnotationHandler {

    public static final String TEMPORAL_ANNOTATION = "Temporal";

    @Override
    public boolean isApplicable(EntityAttribute attribute, EntityDescriptor entity, Project app) {
        // The non-null temporal type check guards the toString call in getAttributes.
        return (attribute.getTemporalType() != null) && !attribute.isMetaProperty()
                && !attribute.isSqlType();
    }

    @Override
    public LinkedHashMap<String, String> getAttributes(EntityAttribute attribute) {
        LinkedHashMap<String, String> parameters = new LinkedHashMap<>();

        // A temporal type TIMESTAMP becomes TemporalType.TIMESTAMP under defaultParamKey, which is
        // why TemporalType is imported alongside the annotation.
        String temporalType = "TemporalType." + attribute.getTemporalType().toString();
        parameters.put("defaultParamKey", temporalType);

        return parameters;
    }

    @Override
    public List<String> getAttributeNames() {
        // value and defaultParamKey are the declared parameter names; only defaultParamKey is
        // filled.
        return Arrays.asList("value", "defaultParamKey");
    }

    @Override
    public String getAnnotationName(EntityAttribute attribute) {
        return TEMPORAL_ANNOTATION;
    }

    @Override
    public List<String> getImports(EntityAttribute attribute) {
        return Arrays.asList("javax.persistence.Temporal", "javax.persistence.TemporalType");
    }
}
