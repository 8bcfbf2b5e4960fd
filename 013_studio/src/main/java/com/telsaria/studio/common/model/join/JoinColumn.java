/*
 * Describes one join column as a pair of column name and referenced column name, with value
 * equality over both fields and a shared sentinel standing in for an absent column. copy() returns
 * a detached duplicate, except that the sentinel comes back as itself.
 */
package com.telsaria.studio.common.model.join;

public class JoinColumn implements JoinElement {

    /**
     * Stub object that is used instead of null when no JoinColumn referenced.
     */
    public static JoinColumn NULL_JOIN_COLUMN = new JoinColumn("NULL", "NULL");

    private String name;

    private String referencedColumnName;

    public JoinColumn() { }

    public JoinColumn(String name, String referencedColumnName) {
        this.name = name;
        this.referencedColumnName = referencedColumnName;
    }

    public JoinColumn copy() {
        // This is an identity check. A separately built JoinColumn("NULL", "NULL") equals the
        // sentinel but is still copied like any other column.
        if (this == NULL_JOIN_COLUMN) {
            return this;
        }
        return new JoinColumn(this.name, this.referencedColumnName);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getReferencedColumnName() {
        return referencedColumnName;
    }

    public void setReferencedColumnName(String referencedColumnName) {
        this.referencedColumnName = referencedColumnName;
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
        // For example, new JoinColumn("USER_ID", "ID") prints as JoinColumn[USER_ID, ID], and null
        // fields print as null.
        return String.format("%s[%s, %s]", getClassName(), name, referencedColumnName);
    }

    @Override
    public String getClassName() {
        return "JoinColumn";
    }
}
