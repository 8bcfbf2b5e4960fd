/*
 * Describes a named database index or unique constraint over an ordered set of attribute names. It
 * renders that description as JPA annotation text for Java or Kotlin output. The setters keep the
 * unique and constraint flags related: marking an index as a constraint makes it unique, and
 * clearing unique clears the constraint flag.
 */
package com.telsaria.studio.backend.model;

import com.telsaria.studio.backend.ed.annotation.Annotation.GenerationStrategy;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class Index implements Serializable {

    private String name;
    private LinkedHashSet<String> attributes;
    private boolean unique;
    private boolean isConstraint;

    /**
     * The attribute set is copied, so changing the copy's attributes does not change the original.
     */
    public Index(@NotNull Index other) {
        this(other.getName(), new LinkedHashSet<>(other.getAttributes()), other.isUnique(),
                other.isConstraint());
    }

    public Index(@NotNull String name, boolean unique, boolean isConstraint) {
        this(name, new LinkedHashSet<>(), unique, isConstraint);
    }

    public Index(@NotNull String name, @NotNull LinkedHashSet<String> attributes, boolean unique, boolean isConstraint) {
        this.name = name;
        this.attributes = attributes;
        this.unique = unique;
        this.isConstraint = isConstraint;
    }

    public boolean isConstraint() {
        return isConstraint;
    }

    /**
     * Setting true also forces unique to true. Setting false leaves unique unchanged.
     */
    public void setConstraint(boolean constraint) {
        isConstraint = constraint;
        unique = isConstraint || unique;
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
     * Copies into a new ordered set. A LinkedHashSet argument resolves to the more specific
     * overload below, which keeps the caller's set by reference.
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

    /**
     * Clearing unique also clears isConstraint. Setting it true leaves isConstraint unchanged.
     */
    public void setUnique(boolean unique) {
        this.unique = unique;
        isConstraint = unique && isConstraint;
    }

    public String toAnnotation(GenerationStrategy strategy) {
        if (strategy == GenerationStrategy.JAVA) {
            if (isConstraint) {
                // language=JAVA
                return String.format("    @javax.persistence.UniqueConstraint(name = \"%s\", columnNames = {", getName());
            }
            String cols = StringUtils.join(getAttributes(), ", ");
            if (isUnique()) {
                // language=JAVA
                return String.format("    @javax.persistence.Index(name = \"%s\", columnList = \"%s\", unique = %s)", getName(), cols, true);
            }
            // language=JAVA
            return String.format("    @javax.persistence.Index(name = \"%s\", columnList = \"%s\")", getName(), cols);
        }
        if (strategy == GenerationStrategy.KOTLIN) {
            if (isConstraint) {
                // language=KOTLIN
                return String.format("    javax.persistence.UniqueConstraint(name = \"%s\", columnNames = [", getName());
            }
            String cols = StringUtils.join(getAttributes(), ", ");
            if (isUnique()) {
                // language=KOTLIN
                return String.format("    javax.persistence.Index(name = \"%s\", columnList = \"%s\", unique = %s)", getName(), cols, true);
            }
            // language=KOTLIN
            return String.format("    javax.persistence.Index(name = \"%s\", columnList = \"%s\")", getName(), cols);
        }
        throw new IllegalArgumentException();
    }

    /**
     * Compares name, attribute order and unique. The isConstraint flag is not part of equality or
     * hashCode.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;
        if (other == null || getClass() != other.getClass())
            return false;

        Index index = (Index) other;

        if (unique != index.unique)
            return false;
        return name.equals(index.name)
                && attributes.equals(index.attributes);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, attributes, unique);
    }
}
