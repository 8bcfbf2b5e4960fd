/*
 * Join table description holding a name and two join columns, with a shared NULL_JOIN_TABLE
 * sentinel that stands for no join table. The sentinel is detected by identity: isEmpty treats it
 * as empty, deepCopy returns it unchanged, and every setter refuses to change it. Setters run that
 * check only when the value actually changes. Equality and hashing cover the name and both
 * columns.
 */
package com.telsaria.studio.common.model.a;

import com.telsaria.studio.common.model.Copyable;

import java.util.Objects;

import org.apache.commons.lang.StringUtils;

public class JoinTable implements Joinable, Copyable {
    /**
     * Shared sentinel with both columns set to JoinColumn.NULL_JOIN_COLUMN; it cannot be edited,
     * since checkEditable throws for it.
     */
    public static final JoinTable NULL_JOIN_TABLE = new JoinTable("NULL", JoinColumn.NULL_JOIN_COLUMN, JoinColumn.NULL_JOIN_COLUMN);

    private String name;
    private JoinColumn joinColumn;
    private JoinColumn inverseJoinColumn;

    /**
     * Unlike the name-only constructor, which leaves both columns null, this one creates two fresh
     * JoinColumn instances.
     */
    public JoinTable()  {
        joinColumn = new JoinColumn();
        inverseJoinColumn = new JoinColumn();
    }

    public JoinTable(String name) {
        this.name = name;
    }

    public JoinTable(String name, JoinColumn joinColumn, JoinColumn inverseJoinColumn) {
        this.name = name;
        this.joinColumn = joinColumn;
        this.inverseJoinColumn = inverseJoinColumn;
    }

    /**
     * The sentinel returns itself so that identity checks still recognize copies of it. Null
     * columns stay null, and non-null ones are deep copied through JoinColumn.
     */
    public JoinTable deepCopy() {
        if (this == NULL_JOIN_TABLE) {
            return this;
        }
        return new JoinTable(name,
                joinColumn != null ? joinColumn.deepCopy() : null,
                inverseJoinColumn != null ? inverseJoinColumn.deepCopy() : null);
    }

    /**
     * Empty for the sentinel or for a null, empty or whitespace-only name.
     */
    public boolean isEmpty() {
        return this == NULL_JOIN_TABLE || StringUtils.isBlank(getName());
    }

    public String getName() {
        return name;
    }

    /**
     * Setting the same value, even on the sentinel, does nothing and does not throw; only a real
     * change to the sentinel raises UnsupportedOperationException.
     */
    public void setName(String name) {
        if (!Objects.equals(this.name, name)) {
            checkEditable();
            this.name = name;
        }
    }

    public JoinColumn getJoinColumn() {
        return joinColumn;
    }

    public void setJoinColumn(JoinColumn joinColumn) {
        if (!Objects.equals(this.joinColumn, joinColumn)) {
            checkEditable();
            this.joinColumn = joinColumn;
        }
    }

    public JoinColumn getInverseJoinColumn() {
        return inverseJoinColumn;
    }

    public void setInverseJoinColumn(JoinColumn inverseJoinColumn) {
        if (!Objects.equals(this.inverseJoinColumn, inverseJoinColumn)) {
            checkEditable();
            this.inverseJoinColumn = inverseJoinColumn;
        }
    }

    @Override
    public boolean equals(Object o) {

        if (this == o) return true;
        // Requires the exact same class, so instances of a subclass never equal a plain JoinTable.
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
        // Combines the same three fields as equals with the usual 31 multiplier, with null
        // counting as 0.
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (joinColumn != null ? joinColumn.hashCode() : 0);
        result = 31 * result + (inverseJoinColumn != null ? inverseJoinColumn.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Returns the constant "JoinTable", not the table name.
        return getClassName();
    }

    @Override
    public String getClassName() {
        return "JoinTable";
    }

    private void checkEditable() {
        if (this == NULL_JOIN_TABLE) {
            throw new UnsupportedOperationException("Unavailable edit JoinTable#NULL_ANNOTATION");
        }
    }

    @Override
    public Object copy() {
        // Delegates to deepCopy, so copying the sentinel also returns the sentinel.
        return deepCopy();
    }
}
