/*
 * Mutable holder for a system attribute's inheritance data: a new flag, an SQL type string and a
 * value, set together by the three-argument constructor or one at a time.
 */
package com.telsaria.studio.common.model;

public class InheritanceSystemAttrInfo {

    private boolean isNew;
    private String sqlType;
    private String value;

    public InheritanceSystemAttrInfo() {
    }

    public InheritanceSystemAttrInfo(boolean isNew, String sqlType, String value) {
        this.isNew = isNew;
        this.sqlType = sqlType;
        this.value = value;
    }

    /**
     * Copies other's three values through its getters; the copy shares no mutable state, but a
     * null argument throws NullPointerException.
     */
    public InheritanceSystemAttrInfo(InheritanceSystemAttrInfo other) {
        this(other.isNew(), other.getSqlType(), other.getValue());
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
