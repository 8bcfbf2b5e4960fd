/*
 * Defines the base contract for turning one entity attribute into Java annotation source text plus
 * the imports that text needs. A subclass decides through isApplicable whether it applies, names
 * the annotation, and may supply ordered parameters through getAttributes. toAnnotation feeds
 * those parameters into toAnnotationWithAttributes, which renders them.
 */
package com.telsaria.studio.backend.annotation;

import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.EntityDescriptor;
import com.telsaria.studio.common.model.Project;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class AnnotationHandler {

    public final static String DEFAULT_PARAM_KEY = "defaultParamKey";

    public abstract boolean isApplicable(EntityAttribute a, EntityDescriptor ed, Project project);

    public boolean isSingle() {
        return true;
    }

    /**
     * Rendering goes through getAttributes, so a subclass that only overrides getAttributes gets
     * the standard format.
     */
    public String toAnnotation(EntityAttribute a) {
        LinkedHashMap<String, String> params = getAttributes(a);
        return toAnnotationWithAttributes(a, params);
    }

    public String toAnnotationWithAttributes(EntityAttribute a, LinkedHashMap<String, String> params) {
        if (params.isEmpty())
            return String.format("@%s", getAnnotationName(a));
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (sb.length() != 0)
                sb.append(", ");
            // the default parameter is written without its name
            if (DEFAULT_PARAM_KEY.equals(entry.getKey()))
                sb.append(entry.getValue());
            else
                sb.append(entry.getKey()).append(" = ").append(entry.getValue());
        }
        return String.format("@%s(%s)", getAnnotationName(a), sb.toString());
    }

    public LinkedHashMap<String, String> getAttributes(EntityAttribute a) {
        return new LinkedHashMap<>();
    }

    public List<String> getAttributeNames() {
        return Collections.emptyList();
    }

    public abstract String getAnnotationName(EntityAttribute entityModelAttribute);

    public abstract List<String> getImports(EntityAttribute entityModelAttribute);

}
