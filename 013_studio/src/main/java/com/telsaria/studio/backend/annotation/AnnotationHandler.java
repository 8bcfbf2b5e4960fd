package com.telsaria.studio.backend.annotation;

import static java.lang.String.format;

import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.Attribute;
import com.telsaria.studio.common.model.Project;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Base class for an entity annotation handler.
 */
public abstract class AnnotationHandler {

    /**
     * An entry key for unnamed parameter.
     */
    public static final String DEFAULT_PARAM_KEY = "defaultParamKey";

    /**
     * Check if this handler must be applied to the given meta property.
     */
    public abstract boolean isApplicable(Attribute property, Entity entity, Project project);

    /**
     * Returns true unless overridden. The handlers shown that return false all replace render with
     * their own multi-line output.
     */
    public boolean isStandalone() {
        return true;
    }

    /**
     * Renders an annotation for the given meta property.
     * Annotation can have multiple parameters.
     */
    public String render(Attribute property) {
        LinkedHashMap<String, String> params = getParams(property);
        return renderWithParams(property, params);
    }

    public String renderWithParams(Attribute property, LinkedHashMap<String, String> params) {
        if (params.isEmpty()) {
            return format("@%s", getName(property));
        }

        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (sb.length() != 0) {
                sb.append(", ");
            }

            // An entry under DEFAULT_PARAM_KEY is written as a bare value without "key = ", as for
            // a single unnamed annotation parameter.
            if (DEFAULT_PARAM_KEY.equals(entry.getKey())) {
                sb.append(entry.getValue());
            } else {
                sb.append(entry.getKey()).append(" = ").append(entry.getValue());
            }
        }
        return format("@%s(%s)", getName(property), sb.toString());
    }

    public LinkedHashMap<String, String> getParams(Attribute property) {
        return new LinkedHashMap<>();
    }

    public List<String> getAttributeNames() {
        return Collections.emptyList();
    }

    /**
     * Returns an annotation name.
     */
    public abstract String getName(Attribute property);

    /**
     * Returns list of imports for the given property annotation.
     */
    public abstract List<String> getImports(Attribute property);
}
