/*
 * Emits the OnDeleteInverse annotation for an association attribute whose inverse delete policy is
 * set. That policy becomes one bare DeletePolicy constant, and DeletePolicy is imported beside the
 * annotation so the reference resolves.
 */
package com.telsaria.studio.backend.annotation.attributes;

import com.telsaria.studio.backend.annotations.AnnotationMapper;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.Project;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

public class OnDeleteInverseAnnotation extends AnnotationMapper {

    public static final String ANNOTATION_NAME = "OnDeleteInverse";

    @Override
    public boolean isApplicable(EntityAttribute attribute, Entity entity, Project project) {
        return AbstractAssociationAnnotation.hasCardinality(attribute) && (attribute.getOnDeleteInverse() != null);
    }

    @Override
    public LinkedHashMap<String, String> createDefaultParams(EntityAttribute attribute) {
        LinkedHashMap<String, String> paramMap = new LinkedHashMap<>();
        // getOnDeleteInverse is not null-checked here; isApplicable must have seen it non-null. A
        // policy printing DENY gives @OnDeleteInverse(DeletePolicy.DENY) when no unknown params
        // are merged in.
        String strValue = "DeletePolicy." + attribute.getOnDeleteInverse().toString();
        paramMap.put(DEFAULT_PARAM_KEY, strValue);
        return paramMap;
    }

    @Override
    public List<String> getParamOrder(EntityAttribute attribute) {
        // Both spellings of the single parameter, value and the bare default key, share one
        // ordering slot.
        return Arrays.asList("value", DEFAULT_PARAM_KEY);
    }

    @Override
    public String getName(EntityAttribute attribute) {
        return ANNOTATION_NAME;
    }

    @Override
    public List<String> getClassNames(EntityAttribute attribute) {
        return Arrays.asList(
                "com.telsaria.cuba.core.entity.annotation.OnDeleteInverse",
                "com.telsaria.cuba.core.global.DeletePolicy"
        );
    }
}
