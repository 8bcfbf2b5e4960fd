/*
 * A serializable pairing of a name with a set of attribute strings.
 */
package com.telsaria.studio.common.model;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

public class NamedAttributes implements Serializable {
    public static final String NAME_ATTR = "name";

    private String name;
    private Set<String> attributes = new LinkedHashSet<>();

    /**
     * Replaces the empty LinkedHashSet from the field initializer with the given set, stored as
     * passed, so ordering and nulls follow the caller's set.
     */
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
