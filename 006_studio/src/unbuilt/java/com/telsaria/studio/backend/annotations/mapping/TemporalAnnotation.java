/*
 * Emits the JPA @Temporal annotation carrying the property's temporal type. It applies to
 * properties that have a temporal type and are neither meta properties nor SQL-typed.
 */
package com.telsaria.studio.backend.annotations.mapping;

import com.telsaria.studio.backend.annotations.AnnotationGenerator;
import com.telsaria.studio.common.model.ModelEntity;
import com.telsaria.studio.common.model.ModelProperty;
import com.telsaria.studio.common.model.Project;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

public class TemporalAnnotation extends AnnotationGenerator {

    public static final String TEMPORAL_NAME = "Temporal";

    @Override
    public boolean isApplicable(ModelProperty property,
                                ModelEntity entity,
                                Project project) {
        // The non-null temporal type checked here is also a precondition for getDefaultParams,
        // which calls toString on it.
        return property.getTemporalType() != null
                && !property.isMetaProperty()
                && !property.isSqlType();
    }

    @Override
    public LinkedHashMap<String, String> getDefaultParams(ModelProperty property) {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        // The type goes under defaultParamKey, not value. A temporal type whose toString is DATE
        // gives TemporalType.DATE, unquoted.
        params.put("defaultParamKey", "TemporalType." + property.getTemporalType().toString());
        return params;
    }

    @Override
    public List<String> getParamNames(ModelProperty property) {
        // Lists both value and defaultParamKey as recognised names, although getDefaultParams
        // fills only defaultParamKey.
        return Arrays.asList("value", "defaultParamKey");
    }

    @Override
    public String getAnnotationName(ModelProperty property) {
        return TEMPORAL_NAME;
    }

    @Override
    public List<String> getImports(ModelProperty property) {
        return Arrays.asList("javax.persistence.Temporal", "javax.persistence.TemporalType");
    }
}
