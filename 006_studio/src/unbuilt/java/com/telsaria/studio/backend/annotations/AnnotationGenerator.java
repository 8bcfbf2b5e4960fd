/*
 * Base for generators that turn a model property into Java annotation source and name the imports
 * it needs. Callers check isApplicable, then renderAnnotation joins the result of getParams into
 * @Name or @Name(k = v, ...), keeping the map's order.
 */
package com.telsaria.studio.backend.annotations;

import com.telsaria.studio.common.model.ModelEntity;
import com.telsaria.studio.common.model.ModelProperty;
import com.telsaria.studio.common.model.Project;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class AnnotationGenerator {

    public final static String DEFAULT_PARAM_KEY = "defaultParamKey";

    public abstract boolean isApplicable(ModelProperty property, ModelEntity entity, Project project);

    public boolean isEnabled() {
        return true;
    };

    public String renderAnnotation(ModelProperty property) {
        return renderAnnotationWith(property, getParams(property));
    }

    public String renderAnnotationWith(ModelProperty property, LinkedHashMap<String, String> params) {
        if (params.isEmpty()) {
            return String.format("@%s", getAnnotationName(property));
        } else {
            StringBuilder args = new StringBuilder();
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (args.length() != 0)
                    args.append(", ");
                if (DEFAULT_PARAM_KEY.equals(e.getKey()))
                    args.append(e.getValue());
                else
                    args.append(e.getKey()).append(" = ").append(e.getValue());
            }
            return String.format("@%s(%s)", getAnnotationName(property), args.toString());
        }
    }

    public LinkedHashMap<String, String> getDefaultParams(ModelProperty p) {
        return new LinkedHashMap<>();
    }

    /**
     * Stored values replace defaults that have the same key but keep the default's position in the
     * LinkedHashMap, and new keys go after them. This mutates the map returned by
     * getDefaultParams, so any override must return a fresh mutable map.
     */
    public LinkedHashMap<String, String> getParams(ModelProperty property) {
        LinkedHashMap<String, String> params = getDefaultParams(property);
        params.putAll(property.getAnnotationParams(getAnnotationName(property)));
        return params;
    }

    public List<String> getParamNames(ModelProperty property) {
        return Collections.emptyList();
    }

    public abstract String getAnnotationName(ModelProperty property);

    public abstract List<String> getImports(ModelProperty property);
}
