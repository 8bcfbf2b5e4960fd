package com.telsaria.studio.backend.ed;

import com.telsaria.studio.common.model.Attribute;

import java.util.List;
import java.util.Map;

/**
 * What implementing an interface adds to an entity: the imports, the attribute fields (model and
 * source text, both keyed by attribute name) and the methods keyed by method name.
 * Plain holder with no defaults, so every field stays null until set. Getters return the stored
 * list and maps themselves.
 */
public class Implementation {

    private List<String> imports;
    private Map<String, String> attributesImplementation;
    private Map<String, Attribute> attributes;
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

    public Map<String, Attribute> getAttributes() {
        return attributes;
    }

    public void setAttributes(Map<String, Attribute> attributes) {
        this.attributes = attributes;
    }

    public Map<String, MethodImpl> getMethods() {
        return methods;
    }

    public void setMethods(Map<String, MethodImpl> methods) {
        this.methods = methods;
    }
}
