/*
 * Models a named, typed property with read-only and inherited flags; properties order by name
 * through compareTo, and equality and hashing use all four fields.
 */
package com.telsaria.studio.common.model;

public class Property implements Comparable {

    public static final String ATTR_NAME = "name";
    public static final String ATTR_TYPE = "type";
    public static final String ATTR_READ_ONLY = "readOnly";

    protected ClassIdentity type;
    protected String name;
    protected boolean readOnly;
    protected boolean inherited;

    public boolean isInherited() {
        return inherited;
    }

    /**
     * Takes a Boolean but stores a primitive, so passing null throws NullPointerException on
     * unboxing.
     */
    public void setInherited(Boolean inherited) {
        this.inherited = inherited;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ClassIdentity getType() {
        return type;
    }

    public void setType(ClassIdentity type) {
        this.type = type;
    }

    /**
     * The argument must not be null when this name is set. When both names are present they
     * compare lexicographically by String.compareTo, so "Name" sorts before "age" because
     * uppercase letters come first.
     */
    public int compareByName(Property object) {
        // A null name always sorts first. When only the other name is null, this one sorts after
        // it.
        return name != null ? (object.getName() != null ? name.compareTo(object.getName()) : 1) : -1;
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object)
            return true;
        if (object == null || getClass() != object.getClass())
            return false;

        Property property = (Property) object;

        if (inherited != property.inherited)
            return false;
        if (readOnly != property.readOnly)
            return false;
        // Null-aware comparison: two null names count as equal, and one null name against a
        // non-null one counts as different.
        if (name != null ? !name.equals(property.name) : property.name != null)
            return false;
        if (type != null ? !type.equals(property.type) : property.type != null)
            return false;

        return true;
    }

    /**
     * Combines the same four fields as equals, so equal properties hash equally; each flag adds 1
     * or 0 at its step.
     */
    @Override
    public int hashCode() {
        int result = type != null ? type.hashCode() : 0;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (readOnly ? 1 : 0);
        result = 31 * result + (inherited ? 1 : 0);
        return result;
    }

    /**
     * Any argument that is not a Property throws ClassCastException; a null argument throws
     * NullPointerException when this name is not null.
     */
    @Override
    public int compareTo(Object object) {
        return compareByName((Property) object);
    }
}
