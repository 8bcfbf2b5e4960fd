/*
 * Plain data holder for a list of imports and maps of attribute implementation text, attributes
 * and methods, with no logic of its own.
 */
package com.telsaria.studio.backend.ed;

import com.telsaria.studio.backend.model.EntityAttribute;

import java.util.List;
import java.util.Map;

public class Implementation {

    /**
     * Each field is null until its setter is called. Setters store the given collection itself, so
     * later changes a caller makes to it are visible through the getters.
     */
    private List<String> imports;
    private Map<String, String> attributesImplementation;
    private Map<String, EntityAttribute> attributes;
    private Map<String, MethodImpl> methods;

    public List<String> getImports() {
        return imports;
    }

    public void setImports(List<String> imports) {
        this.imports = imports;
    }

    public Map<String, String> getAttributesImplementation() {
        return attributesImplementation;
    }

    public void setAttributesImplementation(Map<String, String> attributesImplementation) {
        this.attributesImplementation = attributesImplementation;
    }

    public Map<String, EntityAttribute> getAttributes() {
        return attributes;
    }

    public void setAttributes(Map<String, EntityAttribute> attributes) {
        this.attributes = attributes;
    }

    public Map<String, MethodImpl> getMethods() {
        return methods;
    }

    public void setMethods(Map<String, MethodImpl> methods) {
        this.methods = methods;
    }
}
