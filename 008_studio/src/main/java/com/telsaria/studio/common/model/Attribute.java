/*
 * Models a named, typed attribute with read-only and inherited flags. Two attributes are equal
 * only when the type, the name and both flags all match. Sorting goes through compareTo, which
 * casts its argument and passes it to compareByName.
 */
package com.telsaria.studio.common.model;

import com.telsaria.studio.backend.model.Datatype;

public class Attribute implements Comparable {

    public static final String NAME = "name";
    public static final String TYPE = "type";
    public static final String READ_ONLY = "readOnly";

    protected Datatype type;
    protected String name;
    protected boolean readOnly;
    protected boolean inherited;

    public boolean isInherited() {
        return inherited;
    }

    /**
     * The Boolean argument is unboxed into the primitive field, so a null argument throws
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

    public Datatype getType() {
        return type;
    }

    public void setType(Datatype type) {
        this.type = type;
    }

    public int compareByName(Attribute o) {
        // A null own name always sorts first, even against another null name. A non-null name
        // sorts after a null other name.
        return name != null ? (o.getName() != null ? name.compareTo(o.getName()) : 1) : -1;
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Attribute attribute = (Attribute) o;

        if (inherited != attribute.inherited) return false;
        if (readOnly != attribute.readOnly) return false;
        if (name != null ? !name.equals(attribute.name) : attribute.name != null) return false;
        if (type != null ? !type.equals(attribute.type) : attribute.type != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Uses the 31-multiplier scheme over the same four fields that equals compares, so equal
        // attributes hash alike; a null type or name adds 0.
        int result = type != null ? type.hashCode() : 0;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (readOnly ? 1 : 0);
        result = 31 * result + (inherited ? 1 : 0);
        return result;
    }

    @Override
    public int compareTo(Object o) {
        // An argument that is not an Attribute throws ClassCastException. The comparison uses the
        // name only, so it can return 0 for attributes that equals treats as different.
        return compareByName((Attribute) o);
    }
}
