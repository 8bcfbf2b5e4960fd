/*
 * Base for every attribute annotation generator. A subclass decides applicability, names the
 * annotation and its imports, and supplies default parameters. toAnnotation(attribute) merges
 * those defaults with the attribute's unknown params for this annotation name and renders them, in
 * map order, as @Name or @Name(params).
 */
package com.telsaria.studio.backend.annotations;

import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.Project;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class AnnotationMapper {

    /**
     * Marker key: an entry stored under it is rendered as a bare value with no "key = " prefix.
     */
    public static final String DEFAULT_PARAM_KEY = "defaultParamKey";

    public abstract boolean isApplicable(EntityAttribute attribute, Entity entity, Project project);

    public boolean isEnabled(){
        return true;
    }

    public String toAnnotation(EntityAttribute attribute) {
        return toAnnotation(attribute, collectParams(attribute));
    }

    public String toAnnotation(EntityAttribute attribute, LinkedHashMap<String, String> params) {
        // An empty map gives just "@Name". {defaultParamKey=10, message="m"} gives @Name(10,
        // message = "m"), entries in insertion order separated by ", ".
        if (params.isEmpty()) {
            return String.format("@%s", getName(attribute));
        } else {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (sb.length() != 0)
                    sb.append(", ");
                // the default parameter is written without its key
                if (DEFAULT_PARAM_KEY.equals(param.getKey())) {
                    sb.append(param.getValue());
                } else {
                    sb.append(param.getKey())
                            .append(" = ")
                            .append(param.getValue());
                }
            }
            return String.format("@%s(%s)", getName(attribute), sb.toString());
        }
    }

    public LinkedHashMap<String, String> createDefaultParams(EntityAttribute attribute) {
        return new LinkedHashMap<>();
    }

    public LinkedHashMap<String, String> collectParams(EntityAttribute attribute) {
        LinkedHashMap<String, String> defaultParams = createDefaultParams(attribute);
        Map<String, String> paramMap = attribute.getAnnotationUnknownParams(getName(attribute));
        // Unknown params win on key clashes. A clashing key keeps the default's position in the
        // LinkedHashMap; new keys are appended last.
        defaultParams.putAll(paramMap);
        return defaultParams;
    }

    public List<String> getParamOrder(EntityAttribute attribute) {
        // The empty list returned here is immutable, so callers must not add to it.
        return Collections.emptyList();
    }

    public abstract String getName(EntityAttribute attribute);

    public abstract List<String> getClassNames(EntityAttribute attribute);
}
