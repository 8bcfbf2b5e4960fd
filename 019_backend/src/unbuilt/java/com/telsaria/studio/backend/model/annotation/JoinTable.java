/*
 * Models a join-table annotation as a mutable value holding a name and two join columns, with a
 * shared NULL_ANNOTATION sentinel that stands for no annotation. Each setter writes only when the
 * new value differs, and every such write first checks that the target is not the sentinel, so the
 * sentinel cannot change. copy deep-copies the join columns, while equals and hashCode compare the
 * name and both columns, treating a null field as equal only to null.
 */
package com.telsaria.studio.backend.model.annotation;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class JoinTable implements Annotation {

    /**
     * A shared sentinel built from JoinColumn's own sentinel; copy returns it unchanged and the
     * setters refuse to edit it.
     */
    public static final JoinTable NULL_ANNOTATION = new JoinTable("NULL", JoinColumn.NULL_ANNOTATION, JoinColumn.NULL_ANNOTATION);

    private String name;
    private JoinColumn joinColumn;
    private JoinColumn inverseJoinColumn;

    /**
     * Starts with fresh join columns and a null name, so isEmpty stays true until a name is set.
     */
    public JoinTable() {
        this.joinColumn = new JoinColumn();
        this.inverseJoinColumn = new JoinColumn();
    }

    /**
     * Leaves both join columns null; copy, equals and hashCode all accept that.
     */
    public JoinTable(String name) {
        this.name = name;
    }

    public JoinTable(String name, JoinColumn joinColumn, JoinColumn inverseJoinColumn) {
        this.name = name;
        this.joinColumn = joinColumn;
        this.inverseJoinColumn = inverseJoinColumn;
    }

    public JoinTable copy() {
        // Returning the same instance keeps == NULL_ANNOTATION checks true on copies of the
        // sentinel.
        if (this == NULL_ANNOTATION) {
            return this;
        }

        return new JoinTable(
                this.name,
                this.joinColumn != null ? joinColumn.copy() : null,
                this.inverseJoinColumn != null ? inverseJoinColumn.copy() : null
        );
    }

    public boolean isEmpty() {
        // isBlank covers null, empty and whitespace-only names, so a table that has columns but no
        // name still counts as empty.
        return (this == NULL_ANNOTATION) || StringUtils.isBlank(getName());
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        // An unchanged value skips the sentinel check, so setting the sentinel's name to "NULL"
        // does not throw.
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
        if (joinColumn != null ? !joinColumn.equals(joinTable.joinColumn) : joinTable.joinColumn != null)
            return false;
        return name != null ? name.equals(joinTable.name) : joinTable.name == null;
    }

    @Override
    public int hashCode() {
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (joinColumn != null ? joinColumn.hashCode() : 0);
        result = 31 * result + (inverseJoinColumn != null ? inverseJoinColumn.hashCode() : 0);
        return result;
    }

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
