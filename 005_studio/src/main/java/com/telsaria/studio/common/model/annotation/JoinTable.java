/*
 * Mutable join-table annotation holding a name and two join columns, with a shared NULL_ANNOTATION
 * sentinel that cannot be edited. Every setter compares values first and runs the sentinel check
 * only when the value actually changes, so assigning an equal value to the sentinel does nothing
 * and does not throw. copy duplicates both columns through their own copy and keeps nulls as null.
 * For the sentinel, copy returns the sentinel itself rather than a clone, so identity checks
 * against NULL_ANNOTATION still hold on copies.
 */
package com.telsaria.studio.common.model.annotation;

import com.telsaria.studio.common.model.Copyable;

import java.util.Objects;

import org.apache.commons.lang.StringUtils;

public class JoinTable implements Annotation, Copyable<JoinTable> {

    public final static JoinTable NULL_ANNOTATION = new JoinTable("NULL", JoinColumn.NULL_ANNOTATION, JoinColumn.NULL_ANNOTATION);

    private String name;

    private JoinColumn joinColumn;

    private JoinColumn inverseJoinColumn;

    /**
     * Starts with fresh empty join columns but a null name, so isEmpty is true until a name is
     * set.
     */
    public JoinTable() {
        joinColumn = new JoinColumn();
        inverseJoinColumn = new JoinColumn();
    }

    /**
     * Leaves both join columns null; callers must null-check them, as copy, equals and hashCode
     * do.
     */
    public JoinTable(String name) {
        this.name = name;
    }

    public JoinTable(String name, JoinColumn joinColumn, JoinColumn inverseJoinColumn) {
        this.name = name;
        this.joinColumn = joinColumn;
        this.inverseJoinColumn = inverseJoinColumn;
    }

    @Override
    public JoinTable copy() {
        if (this == NULL_ANNOTATION) {
            return this;
        }

        return new JoinTable(name,
                joinColumn != null ? joinColumn.copy() : null,
                inverseJoinColumn != null ? inverseJoinColumn.copy() : null);
    }

    /**
     * True for the sentinel, or when the name is null, empty or whitespace only, even if join
     * columns are set.
     */
    public boolean isEmpty() {
        return this == NULL_ANNOTATION || StringUtils.isBlank(getName());
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        if (!Objects.equals(this.name, name)) {
            checkAvailableEditing();
            this.name = name;
        }
    }

    public JoinColumn getJoinColumn() {
        return joinColumn;
    }

    public void setJoinColumn(JoinColumn joinColumn) {
        if (!Objects.equals(this.joinColumn, joinColumn)) {
            checkAvailableEditing();
            this.joinColumn = joinColumn;
        }
    }

    public JoinColumn getInverseJoinColumn() {
        return inverseJoinColumn;
    }

    public void setInverseJoinColumn(JoinColumn inverseJoinColumn) {
        if (!Objects.equals(this.inverseJoinColumn, inverseJoinColumn)) {
            checkAvailableEditing();
            this.inverseJoinColumn = inverseJoinColumn;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        JoinTable joinTable = (JoinTable) o;

        if (inverseJoinColumn != null ? !inverseJoinColumn.equals(joinTable.inverseJoinColumn) : joinTable.inverseJoinColumn != null)
            return false;
        if (joinColumn != null ? !joinColumn.equals(joinTable.joinColumn) : joinTable.joinColumn != null) return false;
        if (name != null ? !name.equals(joinTable.name) : joinTable.name != null) return false;

        return true;
    }

    /**
     * Uses the same three fields as equals; for example, a null name with both columns null gives
     * 0.
     */
    @Override
    public int hashCode() {
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (joinColumn != null ? joinColumn.hashCode() : 0);
        result = 31 * result + (inverseJoinColumn != null ? inverseJoinColumn.hashCode() : 0);
        return result;
    }

    /**
     * Returns the fixed class name, not the field values.
     */
    @Override
    public String toString() {
        return getClassName();
    }

    @Override
    public String getClassName() {
        return "JoinTable";
    }

    private void checkAvailableEditing() {
        if (this == NULL_ANNOTATION) {
            throw new UnsupportedOperationException("Unavailable edit JoinTable#NULL_ANNOTATION");
        }
    }
}
