/*
 * Models a join column annotation as a pair of column names, the column and the column it
 * references, which can be copied and compared by value. The shared NULL_ANNOTATION sentinel is
 * read-only. Each setter compares first and calls checkAvailableEditing only when the value would
 * change. Equality and the hash both use the two names and treat null as a value. So a separately
 * built JoinColumn("NULL", "NULL") equals the sentinel but is still editable.
 */
package com.telsaria.studio.common.model.annotation;

import com.telsaria.studio.common.model.Copyable;

import java.util.Objects;

public class JoinColumn implements Annotation, Copyable<JoinColumn> {

    /**
     * Shared sentinel instance: setters throw on it and copy returns it unchanged.
     */
    public final static JoinColumn NULL_ANNOTATION = new JoinColumn("NULL", "NULL");

    private String name;

    private String referencedColumnName;

    /**
     * Leaves both names null. Such an instance equals any other null/null JoinColumn, and its hash
     * is 0.
     */
    public JoinColumn() {
    }

    public JoinColumn(String name, String referencedColumnName) {
        this.name = name;
        this.referencedColumnName = referencedColumnName;
    }

    @Override
    public JoinColumn copy() {
        // Returning the sentinel itself keeps identity checks against NULL_ANNOTATION true for
        // copies.
        if (this == NULL_ANNOTATION) {
            return this;
        }
        // Strings are immutable, so sharing the two references still gives a copy that changes
        // independently of this one.
        return new JoinColumn(name, referencedColumnName);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        // Setting an equal value is a no-op, so even the sentinel accepts it without throwing.
        if (!Objects.equals(this.name, name)) {
            checkAvailableEditing();
            this.name = name;
        }
    }

    public String getReferencedColumnName() {
        return referencedColumnName;
    }

    public void setReferencedColumnName(String referencedColumnName) {
        // As in setName, an unchanged value (null to null included) returns before the sentinel
        // check.
        if (!Objects.equals(this.referencedColumnName, referencedColumnName)) {
            checkAvailableEditing();
            this.referencedColumnName = referencedColumnName;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        JoinColumn that = (JoinColumn) o;

        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        if (referencedColumnName != null ? !referencedColumnName.equals(that.referencedColumnName) : that.referencedColumnName != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (referencedColumnName != null ? referencedColumnName.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Prints only the class name and not the column names, so different join columns print
        // alike.
        return getClassName();
    }

    @Override
    public String getClassName() {
        return "JoinColumn";
    }

    /**
     * The check is by identity only: an equal but distinct instance passes it.
     */
    private void checkAvailableEditing() {
        if (this == NULL_ANNOTATION) {
            throw new UnsupportedOperationException("Unavailable edit JoinColumn#NULL_ANNOTATION");
        }
    }
}
