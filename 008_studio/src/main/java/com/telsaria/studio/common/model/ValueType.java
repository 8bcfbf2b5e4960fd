/*
 * Maps each value kind to a TypeInfo and exposes its class name; getDefault picks STRING.
 */
package com.telsaria.studio.common.model;

public enum ValueType {
    STRING(JavaDatatype.String),
    CHAR(CharacterType.INSTANCE),
    INTEGER(JavaDatatype.Integer);

    private TypeInfo datatype;

    public static ValueType getDefault() {
        return STRING;
    }

    ValueType(TypeInfo datatype) {
        this.datatype = datatype;
    }

    /**
     * Delegates to the held TypeInfo's getClassName.
     */
    public String getClassname() {
        return datatype.getClassName();
    }

    public TypeInfo getDatatype() {
        return datatype;
    }
}
