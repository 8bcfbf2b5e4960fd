package com.telsaria.studio.common.model;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashSet;

import javax.annotation.Nonnull;

public class Index implements Serializable {
    private String name;
    private LinkedHashSet<String> attributes;
    private boolean unique;

    /**
     * The copy gets its own attribute set, so changes to it do not reach the source index.
     * Insertion order is kept.
     */
    public Index(@Nonnull Index index) {
        this(index.getName(), new LinkedHashSet<>(index.getAttributes()), index.isUnique());
    }

    public Index(@Nonnull String name, boolean unique) {
        this(name, new LinkedHashSet<>(), unique);
    }

    public Index(@Nonnull String name, @Nonnull LinkedHashSet<String> attributes, boolean unique) {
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

    /**
     * Returns the live set, so changes made through it change this index.
     */
    public LinkedHashSet<String> getAttributes() {
        return attributes;
    }

    /**
     * Copies into a new LinkedHashSet, so later changes to the argument are not seen. Duplicates
     * collapse and iteration order is kept.
     */
    public void setAttributes(Collection<String> attributes) {
        this.attributes = new LinkedHashSet<>(attributes);
    }

    /**
     * Stores the given set itself, not a copy. A LinkedHashSet argument resolves to this overload
     * rather than the copying one.
     */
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
