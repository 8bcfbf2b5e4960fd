/*
 * Mutable holder of a new flag, an SQL type string and a value string; DbTable keeps these per key
 * and duplicates them through the copy constructor.
 */
package com.telsaria.studio.common.model;

public class SystemAttribute {
    private boolean newFlag;
    private String sqlType;
    private String value;

    public SystemAttribute() {
    }

    public SystemAttribute(boolean newFlag, String sqlType, String value) {
        this.newFlag = newFlag;
        this.sqlType = sqlType;
        this.value = value;
    }

    /**
     * Copies all three fields, and since they are a boolean and two strings, the copy can be
     * changed afterwards without affecting the original.
     */
    public SystemAttribute(SystemAttribute systemAttribute) {
        this(systemAttribute.isNew(), systemAttribute.getSqlType(), systemAttribute.getValue());
    }

    public boolean isNew() {
        return newFlag;
    }

    public void setNew(boolean aNew) {
        newFlag = aNew;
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
