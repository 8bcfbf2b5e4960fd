/*
 * A plain mutable holder for four collections describing an entity: a list of names, a
 * string-to-string map, a map of Property objects and a map of GeneratedMethod objects. Each
 * setter stores the given collection itself rather than a copy, and every field stays null until
 * it is set.
 */
package com.telsaria.studio.backend.entity;

import com.telsaria.studio.common.model.Property;

import java.util.List;
import java.util.Map;

public class EntityDescriptor {

    private List<String> names;

    private Map<String, String> values;

    private Map<String, Property> entities;

    private Map<String, GeneratedMethod> attributes;

    public List<String> getNames() {
        return names;
    }

    public void setNames(List<String> names) {
        this.names = names;
    }

    public Map<String, String> getValues() {
        return values;
    }

    public void setValues(Map<String, String> values) {
        this.values = values;
    }

    public Map<String, Property> getEntities() {
        return entities;
    }

    public void setEntities(Map<String, Property> entities) {
        this.entities = entities;
    }

    public Map<String, GeneratedMethod> getAttributes() {
        return attributes;
    }

    public void setAttributes(Map<String, GeneratedMethod> attributes) {
        this.attributes = attributes;
    }
}
