/*
 * Describes a database index or unique constraint over an ordered set of attribute names and
 * renders it as JPA-style annotation text. The unique and constraint setters keep the two flags
 * consistent: turning the constraint on also turns unique on, and turning unique off also turns
 * the constraint off. The constructors do not enforce this. equals and hashCode use the name, the
 * attributes and unique, but not the constraint flag.
 */
package com.telsaria.studio.backend.model;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

public class Index implements Serializable {

    /**
     * Название индекса
     */
    private String name;
    /**
     * Список свойств, на которых строится индекс
     */
    private LinkedHashSet<String> attributes;
    /**
     * Признак того, что индекс является уникальным
     */
    private boolean unique;

    /**
     * True when the index is rendered as a unique constraint instead of an index.
     */
    private boolean isConstraint;

    /**
     * Copies the attribute set, so later changes to either index's attributes do not affect the
     * other.
     */
    public Index(@NotNull Index index) {
        this(index.getName(), new LinkedHashSet<>(index.getAttributes()), index.isUnique(), index.isConstraint());
    }

    /**
     * Starts with an empty attribute set.
     */
    public Index(@NotNull String name, boolean unique, boolean isConstraint) {
        this(name, new LinkedHashSet<>(), unique, isConstraint);
    }

    /**
     * Stores the given set itself, without copying it.
     */
    public Index(@NotNull String name, @NotNull LinkedHashSet<String> attributes, boolean unique, boolean isConstraint) {
        this.name = name;
        this.attributes = attributes;
        this.unique = unique;
        this.isConstraint = isConstraint;
    }

    public boolean isConstraint() {
        return isConstraint;
    }

    public void setConstraint(boolean constraint) {
        this.isConstraint = constraint;
        // For example, setConstraint(true) forces unique to true, while setConstraint(false)
        // leaves unique as it was.
        this.unique = constraint || unique;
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

    /**
     * Copies into a new LinkedHashSet, which drops duplicates and keeps first-seen order. A
     * LinkedHashSet argument selects the overload below instead, which keeps the reference.
     */
    public void setAttributes(Collection<String> attributes) {
        this.attributes = new LinkedHashSet<>(attributes);
    }

    public void setAttributes(LinkedHashSet<String> attributes) {
        this.attributes = attributes;
    }

    public boolean isUnique() {
        return unique;
    }

    public void setUnique(boolean unique) {
        this.unique = unique;
        // For example, setUnique(false) also clears the constraint flag, while setUnique(true)
        // leaves it unchanged.
        this.isConstraint = unique && isConstraint;
    }

    public String toAnnotation() {
        if (isConstraint) {
            // A constraint returns only the opening of the annotation, indented four spaces and
            // ending in "columnNames = {", without the attributes or a closing brace.
            return String.format("    @UniqueConstraint(name = \"%s\", columnNames = {", getName());
        }

        // Attributes name and code join as "name, code". A unique index then renders as
        // @Index(name = "IDX", columnList = "name, code", unique = true).
        String properties = StringUtils.join(getAttributes(), ", ");
        if (isUnique()) {
            return String.format("@Index(name = \"%s\", columnList = \"%s\", unique = %s)",
                    getName(), properties, true);
        } else {
            return String.format("@Index(name = \"%s\", columnList = \"%s\")",
                    getName(), properties);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Index index = (Index) o;
        return unique == index.unique &&
                name.equals(index.name) &&
                attributes.equals(index.attributes);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, attributes, unique);
    }
}
