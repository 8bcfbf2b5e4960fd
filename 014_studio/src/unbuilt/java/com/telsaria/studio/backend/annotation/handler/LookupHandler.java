/*
 * Emits @Lookup for a to-one association that has a lookup type. The type is rendered as a
 * LookupType constant and any lookup actions as a quoted array. Parameters come from getAttributes
 * and are rendered by AnnotationHandler.toAnnotationWithAttributes.
 */
package com.telsaria.studio.backend.annotation.handler;

import com.telsaria.studio.backend.annotation.AnnotationHandler;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.EntityDescriptor;
import com.telsaria.studio.common.model.MappingType;
import com.telsaria.studio.common.model.Project;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.stream.Collectors;

public class LookupHandler extends AnnotationHandler {

    public static final String ANNOTATION_NAME = "Lookup";

    @Override
    public boolean isApplicable(EntityAttribute a, EntityDescriptor ed, Project project) {
        // A null cardinality is rejected before isMany is called. Composition attributes are
        // excluded even when they have a lookup type.
        return  (a.getLookupType() != null &&
                a.getMappingType() == MappingType.ASSOCIATION &&
                a.getCardinality() != null &&
                !a.getCardinality().isMany());
    }

    @Override
    public LinkedHashMap<String, String> getAttributes(EntityAttribute a) {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();

        // getLookupType is non-null here only because isApplicable checks it. For an attribute
        // without a lookup type, this line throws a NullPointerException.
        params.put("type", "LookupType." + a.getLookupType().toString());

        // Actions are optional. Example: actions a and b give actions = {"a", "b"}, so the whole
        // text reads @Lookup(type = LookupType.T, actions = {"a", "b"}), where T is the lookup
        // type.
        if (!a.getLookupActions().isEmpty()) {
            String actions = a.getLookupActions().stream()
                    .map(item -> "\"" + item + "\"")
                    .collect(Collectors.joining(", "));

            params.put("actions", "{" + actions + "}");
        }

        return params;
    }

    @Override
    public List<String> getAttributeNames() {
        return Arrays.asList(
                "type",
                "actions"
        );
    }

    @Override
    public String getAnnotationName(EntityAttribute entityModelAttribute) {
        return ANNOTATION_NAME;
    }

    @Override
    public List<String> getImports(EntityAttribute entityModelAttribute) {
        return Arrays.asList(
                "com.telsaria.cuba.core.entity.annotation.Lookup",
                "com.telsaria.cuba.core.entity.annotation.LookupType"
        );
    }
}
