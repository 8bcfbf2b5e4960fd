/*
 * Holds a datasource property's name, datatype and class name together with inheritance tracking:
 * a link to an ancestor property, a state and a per-key state map. The copy constructor duplicates
 * the map but shares the ancestor, so later edits to either copy's map stay local.
 */
package com.telsaria.studio.common.model;

import java.util.HashMap;
import java.util.Map;

public class DatasourceProperty implements InheritanceMapHolder {

    public static final String NAME = "name";
    public static final String DATATYPE = "datatype";
    public static final String CLAZZ = "clazz";

    private String name;
    private String datatype;
    private String clazz;

    private DatasourceProperty ancestor;
    /**
     * Null until set, unlike DatasourceElement, which starts as NEW.
     */
    private InheritanceState inheritanceState;
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();


    public DatasourceProperty(DatasourceProperty source) {
        this.name = source.getName();
        this.datatype = source.getDatatype();
        this.clazz = source.getClazz();
        this.ancestor = source.getAncestor();
        this.inheritanceState = source.getInheritanceState();
        // A new HashMap makes the copy's map independent. The source map is never null, because it
        // is created at construction and has no setter.
        this.inheritanceMap = new HashMap<>(source.getInheritanceMap());
    }

    public DatasourceProperty() {
    }

    @Override
    public Map<String, InheritanceState> getInheritanceMap() {
        return inheritanceMap;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDatatype() {
        return datatype;
    }

    public void setDatatype(String datatype) {
        this.datatype = datatype;
    }

    public String getClazz() {
        return clazz;
    }

    public void setClazz(String clazz) {
        this.clazz = clazz;
    }

    public InheritanceState getInheritanceState() {
        return inheritanceState;
    }

    public void setInheritanceState(InheritanceState inheritanceState) {
        this.inheritanceState = inheritanceState;
    }

    public DatasourceProperty getAncestor() {
        return ancestor;
    }

    public void setAncestor(DatasourceProperty ancestor) {
        this.ancestor = ancestor;
    }

    /**
     * Returns the name, which is null on a default-constructed property.
     */
    @Override
    public String toString() {
        return name;
    }
}
