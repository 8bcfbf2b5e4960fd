/*
 * Models a named, typed item with read-only and inherited flags, ordered by name and compared by
 * value. Equality and hashing cover all four fields, while natural ordering looks only at the
 * name. Two items can therefore sort as equal yet not be equal.
 */
package com.telsaria.studio.common.model;

public class TypedItem implements Comparable {

    /**
     * String constants matching the names of three fields below.
     */
    public static final String NAME = "name";
    public static final String TYPE = "type";
    public static final String READ_ONLY = "readOnly";

    protected DataType type;
    protected String name;
    protected boolean readOnly;
    protected boolean inherited;

    public boolean isInherited() {
        return inherited;
    }

    /**
     * Takes a boxed Boolean and unboxes it into the primitive field, so passing null throws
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

    public DataType getType() {
        return type;
    }

    public void setType(DataType type) {
        this.type = type;
    }

    /**
     * A null own name always sorts first. When only the other name is null, this one sorts after it.
     */
    public int compareByName(TypedItem other) {
        if (name != null) {
            // When both names are non-null this is String order, e.g. "id" against "name" gives a
            // negative result.
            return other.getName() != null ? name.compareTo(other.getName()) : 1;
        } else {
            return -1;
        }
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass comparison means a subclass instance is never equal to a TypedItem, even
        // with identical fields.
        if (o == null || getClass() != o.getClass()) return false;

        TypedItem typedItem = (TypedItem) o;

        if (inherited != typedItem.inherited) return false;
        if (readOnly != typedItem.readOnly) return false;
        if (name != null ? !name.equals(typedItem.name) : typedItem.name != null) return false;
        if (type != null ? !type.equals(typedItem.type) : typedItem.type != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = type != null ? type.hashCode() : 0;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (readOnly ? 1 : 0);
        result = 31 * result + (inherited ? 1 : 0);
        return result;
    }

    @Override
    public int compareTo(Object o) {
        // Casts without a check, so passing an object that is not a TypedItem throws
        // ClassCastException.
        return compareByName((TypedItem) o);
    }
}
