/*
 * Supplies the JPA @Temporal annotation for a property with a temporal type that is neither a meta
 * property nor flagged as an SQL type. The temporal type is written as a TemporalType constant
 * reference, and both Temporal and TemporalType are imported.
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
 * Generates a code for @Temporal annotation
 */
public class TemporalGenerator extends AnnotationHandler {

    public static final String NAME = "Temporal";

    @Override
    public boolean isApplicable(MetaPropertyInfo property, ClassMetadata classMetadata, Project project) {
        return property.getTemporalType() != null &&
                !property.isMetaProperty() &&
                !property.isSqlType();
    }

    @Override
    public LinkedHashMap<String, String> getParams(MetaPropertyInfo property) {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();

        // Relies on isApplicable having passed, since a null temporal type would throw; a type
        // whose toString is TIMESTAMP gives TemporalType.TIMESTAMP, unquoted.
        params.put("defaultParamKey", "TemporalType." + property.getTemporalType().toString());

        return params;
    }

    @Override
    public List<String> getAttributeNames() {
        return Arrays.asList("value", "defaultParamKey");
    }

    @Override
    public String getName(MetaPropertyInfo property) {
        return NAME;
    }

    @Override
    public List<String> getImports(MetaPropertyInfo property) {
        return Arrays.asList("javax.persistence.Temporal", "javax.persistence.TemporalType");
    }
}
