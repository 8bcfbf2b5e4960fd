/*
 * Mutable record of a column's new flag, SQL type and value. DbTable keeps these per system
 * attribute name and duplicates them with the copy constructor during deepCopy.
 */
package com.telsaria.studio.common.model;

public class ModelAttribute {
    private boolean newFlag;
    private String sqlType;
    private String value;

    public ModelAttribute() {
    }

    public ModelAttribute(boolean newFlag, String sqlType, String value) {
        this.newFlag = newFlag;
        this.sqlType = sqlType;
        this.value = value;
    }

    /**
     * Field-by-field copy through the getters. Every field is a String or a primitive, so the copy
     * shares nothing mutable.
     */
    public ModelAttribute(ModelAttribute source) {
        this(source.isNew(), source.getSqlType(), source.getValue());
    }

    public boolean isNew() {
        return newFlag;
    }

    public void setNew(boolean newFlag) {
        this.newFlag = newFlag;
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
