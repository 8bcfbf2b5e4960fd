/*
 * Emits the JPA Temporal annotation for attributes that carry a temporal type and are neither meta
 * properties nor SQL-typed. The type becomes one bare TemporalType constant.
 */
package com.telsaria.studio.backend.annotation.attributes;

import com.telsaria.studio.backend.annotations.AnnotationMapper;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.Project;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

public class TemporalAnnotation extends AnnotationMapper {

    public static final String ANNOTATION_NAME = "Temporal";

    @Override
    public boolean isApplicable(EntityAttribute attribute,Entity entity, Project project) {
        return attribute.getTemporalType() != null &&
                !attribute.isMetaProperty() &&
                !attribute.isSqlType();
    }

    @Override
    public LinkedHashMap<String, String> createDefaultParams(EntityAttribute attribute) {
        LinkedHashMap<String, String> paramMap = new LinkedHashMap<>();
        // getTemporalType is not null-checked here and relies on isApplicable. A type printing
        // DATE gives @Temporal(TemporalType.DATE) when there are no other params.
        String strValue = "TemporalType." + attribute.getTemporalType().toString();
        paramMap.put(DEFAULT_PARAM_KEY, strValue);

        return paramMap;
    }

    @Override
    public List<String> getParamOrder(EntityAttribute attribute) {
        return Arrays.asList(
                "value", DEFAULT_PARAM_KEY
        );
    }

    @Override
    public String getName(EntityAttribute attribute) {
        return ANNOTATION_NAME;
    }

    @Override
    public List<String> getClassNames(EntityAttribute attribute) {
        // TemporalType is listed beside Temporal because the generated value names one of its
        // constants.
        return Arrays.asList(
                "javax.persistence.Temporal",
                "javax.persistence.TemporalType"
        );
    }
}
