/*
 * Base for rendering a Java annotation's source text for an entity attribute. Subclasses supply
 * the name, the imports and the decision whether to insert the annotation. generate merges the
 * parameters from getParams with any unknown parameters kept on the attribute and renders them in
 * map order.
 */
package com.telsaria.studio.backend.ed.annotation;

import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class Annotation {
    public static final String DEFAULT_PARAM_KEY = "defaultParamKey";

    public abstract boolean isInsert(EntityAttribute ea, Entity attrEntity);

    public boolean isModify() {
        return true;
    }

    public String generate(EntityAttribute ea) {
        LinkedHashMap<String, String> allParams = getAllParams(ea);
        return generate(ea, allParams);
    }

    public String generate(EntityAttribute ea, LinkedHashMap<String, String> allParams) {
        if (allParams.isEmpty()) {
            return String.format("@%s", getName(ea));
        }

        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : allParams.entrySet()) {
            if (sb.length() != 0) sb.append(", ");

            if (DEFAULT_PARAM_KEY.equals(entry.getKey())) {
                sb.append(entry.getValue());
            } else {
                sb.append(entry.getKey()).append(" = ").append(entry.getValue());
            }
        }
        return String.format("@%s(%s)", getName(ea), sb.toString());
    }

    public LinkedHashMap<String, String> getParams(EntityAttribute ea) {
        return new LinkedHashMap<>();
    }

    /**
     * The unknown params are put after getParams, so an unknown param with the same key replaces
     * the known value. This relies on getParams returning a new mutable map on each call, as the
     * base version does.
     */
    public LinkedHashMap<String, String> getAllParams(EntityAttribute ea) {
        LinkedHashMap<String, String> allParams = getParams(ea);
        allParams.putAll(ea.getAnnotationUnknownParams(getName(ea)));
        return allParams;
    }

    public List<String> knownAttributes(EntityAttribute ea) {
        return Collections.emptyList();
    }

    public abstract String getName(EntityAttribute ea);

    public abstract List<String> getImports(EntityAttribute ea);
}
