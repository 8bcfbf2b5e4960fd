/*
 * Models a join table as a table name plus a join column and an inverse join column, with value
 * equality over all three. copy() clones the columns through JoinColumn.copy(), so sentinel
 * columns stay shared while others are duplicated. get() hands out such a copy on each call.
 * NULL_JOIN_TABLE is returned unchanged by copy() and always counts as empty.
 */
package com.telsaria.studio.common.model.join;

import com.telsaria.studio.common.model.Provider;
import org.apache.commons.lang.StringUtils;

public class JoinTable implements JoinElement, Provider {
    /**
     * Stub object that is used instead of null when no JoinTable referenced.
     */
    public static final JoinTable NULL_JOIN_TABLE = new JoinTable("NULL", JoinColumn.NULL_JOIN_COLUMN, JoinColumn.NULL_JOIN_COLUMN);

    private String name;

    private JoinColumn joinColumn;

    private JoinColumn inverseJoinColumn;

    /**
     * The no-argument form starts with two blank, non-null columns. The name-only form below
     * leaves both columns null, and copy() carries those nulls over.
     */
    public JoinTable() {
        this.joinColumn = new JoinColumn();
        this.inverseJoinColumn = new JoinColumn();
    }

    public JoinTable(String name) {
        this.name = name;
    }

    public JoinTable(String name, JoinColumn joinColumn, JoinColumn inverseJoinColumn) {
        this.name = name;
        this.joinColumn = joinColumn;
        this.inverseJoinColumn = inverseJoinColumn;
    }

    public JoinTable copy() {
        // Returning the sentinel itself keeps identity checks such as isEmpty() true for copies of
        // it.
        if (this == NULL_JOIN_TABLE) {
            return this;
        }
        return new JoinTable(this.name,
                joinColumn != null ? joinColumn.copy() : null,
                inverseJoinColumn != null ? inverseJoinColumn.copy() : null);
    }

    public boolean isEmpty() {
        // A table is empty when it is the sentinel or when its name is null, empty or only
        // whitespace, so a name of " " is empty.
        return this == NULL_JOIN_TABLE || StringUtils.isBlank(getName());
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public JoinColumn getJoinColumn() {
        return joinColumn;
    }

    public void setJoinColumn(JoinColumn joinColumn) {
        this.joinColumn = joinColumn;
    }

    public JoinColumn getInverseJoinColumn() {
        return inverseJoinColumn;
    }

    public void setInverseJoinColumn(JoinColumn inverseJoinColumn) {
        this.inverseJoinColumn = inverseJoinColumn;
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

    @Override
    public int hashCode() {
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (joinColumn != null ? joinColumn.hashCode() : 0);
        result = 31 * result + (inverseJoinColumn != null ? inverseJoinColumn.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Prints only the class name, not the table name or its columns.
        return getClassName();
    }

    @Override
    public String getClassName() {
        return "JoinTable";
    }

    @Override
    public Object get() {
        return copy();
    }
}
