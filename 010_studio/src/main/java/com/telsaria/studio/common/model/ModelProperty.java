/*
 * Mutable description of a model property: its type, name, read-only flag and inherited flag.
 * equals and hashCode cover all four fields, but ordering through the raw Comparable interface
 * compares names only. Two unequal properties with the same name therefore compare as 0.
 */
package com.telsaria.studio.common.model;

public class ModelProperty implements Comparable {
    public static final String NAME = "name";
    public static final String TYPE = "type";
    public static final String READ_ONLY = "readOnly";

    protected ClassIdentity type;
    protected String name;
    protected boolean readOnly;
    protected boolean inherited;

    public boolean isInherited() {
        return inherited;
    }

    /**
     * The Boolean is unboxed into the primitive field, so passing null throws
     * NullPointerException.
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
     * Null names sort first: a null name here gives -1, a null name on the other side gives 1, and
     * otherwise String.compareTo decides, so "age" against "name" is negative; two null names give
     * -1.
     */
    public int compareByName(ModelProperty other) {
        return name != null ? (other.getName() != null ? name.compareTo(other.getName()) : 1) : -1;
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ModelProperty that = (ModelProperty) o;

        if (inherited != that.inherited) return false;
        if (readOnly != that.readOnly) return false;
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        if (type != null ? !type.equals(that.type) : that.type != null) return false;

        return true;
    }

    /**
     * Mixes the same four fields that equals checks, using 31 as the multiplier, so equal
     * properties get equal hash codes.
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
     * Casts the argument before comparing names, so an argument that is not a ModelProperty throws
     * ClassCastException.
     */
    @Override
    public int compareTo(Object o) {
        return compareByName((ModelProperty) o);
    }
}
