/*
 * Mutable holder for per-entity metadata: an ordered list of field names and three string-keyed
 * maps of titles, model properties and method specs. Setters store the given references as they
 * are and getters return them directly; each field stays null until its setter runs.
 */
package com.telsaria.studio.backend.entitydesigner;

import com.telsaria.studio.common.model.ModelProperty;

import java.util.List;
import java.util.Map;

public class EntityMetadata {

    private List<String> fieldNames;

    private Map<String, String> titles;

    private Map<String, ModelProperty> entities;

    private Map<String, MethodSpec> views;

    public List<String> getFieldNames() {
        return fieldNames;
    }

    public void setFieldNames(List<String> fieldNames) {
        this.fieldNames = fieldNames;
    }

    public Map<String, String> getTitles() {
        return titles;
    }

    public void setTitles(Map<String, String> titles) {
        this.titles = titles;
    }

    public Map<String, ModelProperty> getEntities() {
        return entities;
    }

    public void setEntities(Map<String, ModelProperty> entities) {
        this.entities = entities;
    }

    public Map<String, MethodSpec> getViews() {
        return views;
    }

    public void setViews(Map<String, MethodSpec> views) {
        this.views = views;
    }
}
