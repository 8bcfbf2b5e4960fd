/*
 * Holds an SQL type name and a value as strings, with a flag marking the value as new; the copy
 * constructor duplicates all three fields.
 */
package com.telsaria.studio.common.model;

public class SqlValue {

    private boolean isNew;

    private String sqlType;

    private String value;

    public SqlValue() {
    }

    public SqlValue(boolean isNew, String sqlType, String value) {
        this.isNew = isNew;
        this.sqlType = sqlType;
        this.value = value;
    }

    /**
     * Gives an independent holder, and because the fields are immutable strings and a boolean,
     * nothing shared can change later.
     */
    public SqlValue(SqlValue o) {
        this(o.isNew(), o.getSqlType(), o.getValue());
    }

    public boolean isNew() {
        return isNew;
    }

    public void setNew(boolean aNew) {
        isNew = aNew;
    }

    public String getSqlType() {
        return sqlType;
    }

    public void setSqlType(String sqlType) {
        this.sqlType = sqlType;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
