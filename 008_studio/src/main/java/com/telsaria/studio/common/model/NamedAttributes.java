/*
 * A serializable pair of a name and a set of attribute strings, both replaceable through setters.
 */
package com.telsaria.studio.common.model;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

public class NamedAttributes implements Serializable {

    public static final String NAME = "name";
    private String name;
    /**
     * The LinkedHashSet initializer is overwritten by the constructor argument. Ordering,
     * mutability and null-ness therefore come from the caller's set, and getAttributes returns
     * that same object.
     */
    private Set<String> attributes = new LinkedHashSet<>();

    public NamedAttributes(String name, Set<String> attributes) {
        this.name = name;
        this.attributes = attributes;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Set<String> getAttributes() {
        return attributes;
    }

    public void setAttributes(Set<String> attributes) {
        this.attributes = attributes;
    }
}
