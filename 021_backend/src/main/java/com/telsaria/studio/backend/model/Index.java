/*
 * Models a database index or unique constraint of an entity and renders it as a javax.persistence
 * annotation string for Java or Kotlin source. It holds a name, an ordered set of attribute names
 * and two flags, and the flag setters keep "constraint" tied to "unique". toAnnotation picks one
 * of three annotation shapes per language from those flags. equals and hashCode compare the name,
 * the attributes and unique only.
 */
package com.telsaria.studio.backend.model;

import com.telsaria.studio.backend.ed.annotation.Annotation.GenerationStrategy;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * A class that wraps an annotation \ UniqueConstraint of CUBA.
 */
public class Index implements Serializable {

    private String name;

    /**
     * Insertion order is kept, so columns appear in the toAnnotation output in the order they were
     * added.
     */
    private LinkedHashSet<String> attributes;

    private boolean unique;

    private boolean isConstraint;

    public Index(@org.jetbrains.annotations.NotNull Index other) {
        // Copies the attribute set, so later edits to either index's attributes do not reach the
        // other.
        this(other.getName(), new LinkedHashSet<>(other.getAttributes()), other.isUnique(), other.isConstraint());
    }

    public Index(@org.jetbrains.annotations.NotNull String name, boolean unique, boolean isConstraint) {
        this(name, new LinkedHashSet<>(), unique, isConstraint);
    }

    public Index(@org.jetbrains.annotations.NotNull String name, @org.jetbrains.annotations.NotNull LinkedHashSet<String> attributes, boolean unique, boolean isConstraint) {
        this.name = name;
        // Stores the caller's set itself, not a copy, so changes the caller makes to it show up
        // here.
        this.attributes = attributes;
        this.unique = unique;
        this.isConstraint = isConstraint;

    }

    public boolean isConstraint() {
        return isConstraint;
    }

    public void setConstraint(boolean constraint) {
        isConstraint = constraint;
        // Turning the constraint flag on forces unique to true; turning it off leaves unique as it
        // was.
        unique = constraint || unique;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public LinkedHashSet<String> getAttributes() {
        // Returns the live set, so callers can add or remove attributes in place.
        return attributes;
    }

    public void setAttributes(Collection<String> attributes) {
        // Copies into a new LinkedHashSet, unlike the overload below, which keeps the given set. A
        // call whose argument is typed as LinkedHashSet picks that more specific overload.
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
        // Clearing unique also clears the constraint flag, so through these setters a constraint
        // cannot end up non-unique; setting unique to true keeps the constraint flag as it was.
        isConstraint = unique && isConstraint;
    }

    @SuppressWarnings("Duplicates")
    public String toAnnotation(GenerationStrategy strategy) {
        if (strategy == GenerationStrategy.JAVA) {
            if (isConstraint) {
                // Returns only the opening of the annotation, ending where the columnNames array
                // begins; the attribute names are not part of this string.
                return String.format("    @javax.persistence.UniqueConstraint(name = \"%s\", columnNames = {",
                        getName());
            } else {
                // For name IDX_A with attributes a and b and unique set, the result is the Index
                // annotation with columnList = "a, b" and unique = true.
                String columns = StringUtils.join(getAttributes(), ", ");
                if (isUnique()) {
                    return String.format("    @javax.persistence.Index(name = \"%s\", columnList = \"%s\", unique = %s)",
                            getName(), columns, true);
                } else {
                    return String.format("    @javax.persistence.Index(name = \"%s\", columnList = \"%s\")",
                            getName(), columns);
                }

            }
        } else if (strategy == GenerationStrategy.KOTLIN) {
            if (isConstraint) {
                // Kotlin form of the Java branch: there is no leading @, and the array opens with
                // a square bracket.
                return String.format("    javax.persistence.UniqueConstraint(name = \"%s\", columnNames = [",
                        getName());
            } else {
                String columns = StringUtils.join(getAttributes(), ", ");
                if (isUnique()) {
                    return String.format("    javax.persistence.Index(name = \"%s\", columnList = \"%s\", unique = %s)",
                            getName(), columns, true);
                } else {
                    return String.format("    javax.persistence.Index(name = \"%s\", columnList = \"%s\")",
                            getName(), columns);
                }

            }
        }

        // Reached for any strategy other than JAVA or KOTLIN, including null.
        throw new IllegalArgumentException();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Index index = (Index) o;
        // isConstraint is not compared, so two indexes differing only in that flag are equal. The
        // name must be non-null, or this throws NullPointerException.
        return unique == index.unique &&
                name.equals(index.name) &&
                attributes.equals(index.attributes);
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal indexes hash alike.
        return Objects.hash(name, attributes, unique);
    }
}
