/*
 * Holds a named index over an ordered set of attribute names plus a uniqueness flag, with plain
 * getters and setters for each part.
 */
package com.telsaria.studio.common.model;

import java.io.Serializable;
import java.util.LinkedHashSet;

import javax.annotation.Nonnull;

public class EntityIndex implements Serializable {

    public static final String NAME_ATTR = "name";
    public static final String UNIQUE_ATTR = "unique";

    private String name;
    private LinkedHashSet<String> attributes;
    private boolean unique;

    /**
     * The given set is stored as is, not copied, so the caller and getAttributes share that same
     * set and see each other's changes.
     */
    public EntityIndex(String name, @Nonnull LinkedHashSet<String> attributes, boolean unique) {
        this.name = name;
        this.attributes = attributes;
        this.unique = unique;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public LinkedHashSet<String> getAttributes() {
        return attributes;
    }

    public void setAttributes(LinkedHashSet<String> attributes) {
        this.attributes = attributes;
    }

    public boolean isUnique() {
        return unique;
    }

    public void setUnique(boolean unique) {
        this.unique = unique;
    }
}
