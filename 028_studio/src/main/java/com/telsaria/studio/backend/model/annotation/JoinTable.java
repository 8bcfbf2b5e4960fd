/*
 * Models a join-table annotation as a table name plus one join column and one inverse join column,
 * following the definition in the class comment. NULL_ANNOTATION is a shared sentinel. Every
 * setter calls checkAvailableEditing before changing a value, so the sentinel can't be altered.
 * copy hands back the sentinel itself, so identity checks against it still hold on copies. isEmpty
 * treats the sentinel, and any instance with a blank name, as not user-defined. equals and
 * hashCode use the same three fields.
 */
package com.telsaria.studio.backend.model.annotation;

import com.telsaria.studio.common.model.annotation.JoinColumn;

import java.util.Objects;

import org.apache.commons.lang.StringUtils;

/**
 * Definition {
 * String name() default "";
 * JoinColumn[] joinColumns() default {};
 * JoinColumn[] inverseJoinColumns() default {};
 * UniqueConstraint[] uniqueConstraints() default {};
 * String catalog() default "";
 * String schema() default "";
 * }
 * <p>
 * UniqueConstraint is ignored
 * Catalog, schema are ignored
 * Multiplicity join columns is ignored
 *
 */
public class JoinTable implements Annotation {

    /**
     * Its columns are JoinColumn's own NULL_ANNOTATION rather than fresh instances; every setter
     * rejects changes to this object.
     */
    public static final JoinTable NULL_ANNOTATION = new JoinTable("NULL", JoinColumn.NULL_ANNOTATION, JoinColumn.NULL_ANNOTATION);

    /**
     * Table name
     */
    private String name;

    /**
     * Join column
     */
    private JoinColumn joinColumn;

    /**
     * Inverse join column
     */
    private JoinColumn inverseJoinColumn;

    /**
     * Default constructor
     */
    public JoinTable() {
        // Unlike the name-only constructor below, this one creates fresh column objects, so
        // getJoinColumn returns non-null right after construction.
        this.joinColumn = new JoinColumn();
        this.inverseJoinColumn = new JoinColumn();
    }

    /**
     * Leaves both columns null; copy, equals and hashCode all accept null columns.
     */
    public JoinTable(String name) {
        this.name = name;
    }

    public JoinTable(String name, JoinColumn joinColumn, JoinColumn inverseJoinColumn) {
        this.name = name;
        this.joinColumn = joinColumn;
        this.inverseJoinColumn = inverseJoinColumn;
    }

    /**
     * @return the JoinTable with annotation properties copy of the current JoinTable
     */
    public JoinTable copy() {
        if (this == NULL_ANNOTATION)
            return this;

        // Makes a deep copy: each non-null column is copied through JoinColumn.copy, and a null
        // column stays null.
        return new JoinTable(name,
                joinColumn != null ? joinColumn.copy() : null,
                inverseJoinColumn != null ? inverseJoinColumn.copy() : null);
    }

    /**
     * @return yes if annotation is "empty" - not user-defined
     */
    public boolean isEmpty() {
        // A name that is null, "" or only spaces counts as empty; for example, new JoinTable("
        // ").isEmpty() is true.
        return this == NULL_ANNOTATION || StringUtils.isBlank(getName());
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        // The edit check runs only when the value changes. Setting the sentinel's name to "NULL"
        // again therefore succeeds silently, while any other name throws
        // UnsupportedOperationException.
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
        // Compares with getClass, so a subclass instance never equals a plain JoinTable.
        if (o == null || getClass() != o.getClass()) return false;

        JoinTable joinTable = (JoinTable) o;

        if (inverseJoinColumn != null ? !inverseJoinColumn.equals(joinTable.inverseJoinColumn) : joinTable.inverseJoinColumn != null) return false;
        if (joinColumn != null ? !joinColumn.equals(joinTable.joinColumn) : joinTable.joinColumn != null) return false;
        if (name != null ? !name.equals(joinTable.name) : joinTable.name != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the three fields with the usual multiplier of 31, where a null field
        // contributes 0; these are the same fields that equals compares.
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (joinColumn != null ? joinColumn.hashCode() : 0);
        result = 31 * result + (inverseJoinColumn != null ? inverseJoinColumn.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Prints only the fixed annotation name, not the table name.
        return getClassName();
    }

    @Override
    public String getClassName() {
        return "JoinTable";
    }

    private void checkAvailableEditing() {
        if(this == NULL_ANNOTATION)
            throw new UnsupportedOperationException("Unavailable edit JoinTable#NULL_ANNOTATION");
    }
}
