/*
 * Emits a Lookup annotation for single-valued association attributes that have a lookup type, with
 * a type parameter and an optional, ordered actions array. isApplicable gates the attribute,
 * createDefaultParams builds the parameter text, and getParamOrder fixes the order as type, then
 * actions.
 */
package com.telsaria.studio.backend.annotation.attributes;

import com.telsaria.studio.backend.annotations.AnnotationMapper;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.EntityAttribute.MappingType;
import com.telsaria.studio.common.model.Project;

import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.stream.Collectors;

public class LookupAnnotation extends AnnotationMapper {
    public static final String ANNOTATION_NAME = "Lookup";

    @Override
    public boolean isApplicable(EntityAttribute attr, Entity entity, Project project) {
        // A missing cardinality, a to-many cardinality or a non-association mapping each exclude
        // the attribute.
        return attr.getLookupType() != null && attr.getMappingType() == MappingType.ASSOCIATION
                && attr.getCardinality() != null && !attr.getCardinality().isMany();
    }

    @Override
    public LinkedHashMap<String, String> createDefaultParams(EntityAttribute attr) {
        LinkedHashMap<String, String> paramMap = new LinkedHashMap<>();
        // Relies on a non-null lookup type, which isApplicable checks; the enum constant name is
        // prefixed with LookupType, whose import getClassNames supplies.
        paramMap.put("type", "LookupType." + attr.getLookupType().toString());

        // getLookupActions must not return null; with no actions, the actions key is left out
        // entirely.
        if (!attr.getLookupActions().isEmpty()) {
            // Actions are ordered by LookupActionComparator, quoted and joined, so clear and
            // lookup become {"lookup", "clear"}.
            String actions = attr.getLookupActions().stream().sorted((Comparator<String>) new LookupActionComparator(this))
                    .map(s -> '"' + s + '"')
                    .collect(Collectors.joining(", "));
            paramMap.put("actions", "{" + actions + "}");
        }
        return paramMap;
    }

    @Override
    public List<String> getParamOrder(EntityAttribute entityAttribute) {
        return Arrays.asList("type", "actions");
    }

    @Override
    public String getName(EntityAttribute entityAttribute) {
        return ANNOTATION_NAME;
    }

    @Override
    public List<String> getClassNames(EntityAttribute entityAttribute) {
        return Arrays.asList(
                "com.telsaria.cuba.core.entity.annotation.Lookup",
                "com.telsaria.cuba.core.entity.annotation.LookupType"
        );
    }
}
