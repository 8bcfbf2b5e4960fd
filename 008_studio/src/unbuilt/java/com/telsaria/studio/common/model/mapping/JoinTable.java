/*
 * Mapping element for a join table: a table name, a join column and an inverse join column. EMPTY
 * is a shared sentinel named "NULL" that duplicate returns as is, so identity checks against it
 * keep working after copying. Any other table duplicates into a new instance with each non-null
 * column def duplicated, and copy delegates to duplicate. equals and hashCode cover all three
 * fields and accept nulls.
 */
package com.telsaria.studio.common.model.mapping;

import com.telsaria.studio.common.model.Copyable;

import org.apache.commons.lang.StringUtils;

public class JoinTable implements MappingElement, Copyable {

    /**
     * Callers test for this instance by identity, as duplicate and isEmpty do.
     */
    public static final JoinTable EMPTY = new JoinTable("NULL", JoinColumnDef.EMPTY, JoinColumnDef.EMPTY);

    private String name;
    private JoinColumnDef joinColumn;
    private JoinColumnDef inverseJoinColumn;

    /**
     * Starts with fresh column defs, while the name-only constructor leaves both columns null.
     */
    public JoinTable() {
        this.joinColumn = new JoinColumnDef();
        this.inverseJoinColumn = new JoinColumnDef();
    }

    public JoinTable(String name) {
        this.name = name;
    }

    public JoinTable(String name, JoinColumnDef joinColumn, JoinColumnDef inverseJoinColumn) {
        this.name = name;
        this.joinColumn = joinColumn;
        this.inverseJoinColumn = inverseJoinColumn;
    }

    public JoinTable duplicate() {
        if (this == EMPTY) {
            return this;
        }
        return new JoinTable(name,
                joinColumn != null ? joinColumn.duplicate() : null,
                inverseJoinColumn != null ? inverseJoinColumn.duplicate() : null
        );
    }

    /**
     * True for the sentinel even though its name "NULL" is not blank, and for any table whose name
     * is null, empty or whitespace.
     */
    public boolean isEmpty() {
        return this == EMPTY || StringUtils.isBlank(getName());
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public JoinColumnDef getJoinColumn() {
        return joinColumn;
    }

    public void setJoinColumn(JoinColumnDef joinColumn) {
        this.joinColumn = joinColumn;
    }

    public JoinColumnDef getInverseJoinColumn() {
        return inverseJoinColumn;
    }

    public void setInverseJoinColumn(JoinColumnDef inverseJoinColumn) {
        this.inverseJoinColumn = inverseJoinColumn;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        JoinTable joinTable = (JoinTable) o;

        if (inverseJoinColumn != null ? !inverseJoinColumn.equals(joinTable.inverseJoinColumn) : joinTable.inverseJoinColumn != null)
            return false;
        if (joinColumn != null ? !joinColumn.equals(joinTable.joinColumn) : joinTable.joinColumn != null)
            return false;
        if (name != null ? !name.equals(joinTable.name) : joinTable.name != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (joinColumn != null ? joinColumn.hashCode() : 0);
        result = 31 * result + (inverseJoinColumn != null ? inverseJoinColumn.hashCode() : 0);
        return result;
    }

    /**
     * Gives only the fixed class name, not the table name, so two different tables print the same.
     */
    @Override
    public String toString() {
        return getClassName();
    }

    @Override
    public String getClassName() {
        return "JoinTable";
    }

    @Override
    public Object copy() {
        return duplicate();
    }

}
