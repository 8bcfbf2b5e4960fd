package com.telsaria.studio.backend.ed.annotation;

import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.Project;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Abstract class for attribute annotations processing
 */
public abstract class Annotation {

    public static final String DEFAULT_PARAM_KEY = "defaultParamKey";

    /**
     * Checks if this annotation should be inserted for specified attribute.
     */
    public abstract boolean isInsert(EntityAttribute attribute, Entity entity, Project project);

    /**
     * Checks if annotation should be inserted again if it was added previously
     */
    public boolean isModify() {
        return true;
    }

    /**
     * Generates string that represents this annotation
     *
     * @param attribute attribute to generate string for
     */
    public String generate(EntityAttribute attribute) {
        return generate(attribute, getAllParams(attribute));
    }

    public String generate(EntityAttribute attr, LinkedHashMap<String, String> params) {
        if (params.isEmpty()) {
            return String.format("@%s", getName(attr));
        } else {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> parameter : params.entrySet()) {
                if (sb.length() != 0) {
                    sb.append(", ");
                }
                if (DEFAULT_PARAM_KEY.equals(parameter.getKey())) {
                    sb.append(parameter.getValue());
                } else {
                    sb.append(parameter.getKey()).append(" = ").append(parameter.getValue());
                }
            }

            return String.format("@%s(%s)", getName(attr), sb.toString());
        }
    }

    /**
     * Collects annotation's param values.
     * If annotation param is not specified explicitly it needs to be added with default value
     *
     * @param attribute attribute to get param
     * @return param name and value map
     */
    public LinkedHashMap<String, String> getParams(EntityAttribute attribute) {
        return new LinkedHashMap<>();
    }

    /**
     * Unknown parameters read from source are added after the known ones. On a shared key, putAll
     * keeps the key's position but the unknown value replaces the known one. This relies on
     * getParams returning a fresh mutable map.
     */
    public LinkedHashMap<String, String> getAllParams(EntityAttribute attribute) {
        LinkedHashMap<String, String> params = getParams(attribute);
        params.putAll(attribute.getAnnotationUnknownParams(getName(attribute)));
        return params;
    }

    public List<String> knownAttributes(EntityAttribute attribute) {
        return Collections.emptyList();
    }

    /**
     * @param attribute attribute to get annotation name for
     * @return annotation name for specified attribute
     */
    public abstract String getName(EntityAttribute attribute);

    public abstract List<String> getImports(EntityAttribute attribute);

    public enum GenerationStrategy {

        JAVA, KOTLIN
    }
}
