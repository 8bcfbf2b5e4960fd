/*
 * Pairs three basic property kinds with their ClassIdentity datatypes; STRING is the default, and
 * getClassname reads the datatype's class name.
 */
package com.telsaria.studio.common.model;

public enum PropertyType{

    STRING(DataType.String),

    CHAR(CharacterTypes.CharacterDataType),

    INTEGER(DataType.Integer);


    public static PropertyType getDefault() {
        return STRING;
    }

    PropertyType(ClassIdentity datatype) {
        this.datatype = datatype;
    }
    private ClassIdentity datatype;

    public String getClassname() {
        return datatype.getClassName();
    }

    public ClassIdentity getDatatype() {
        return datatype;
    }
}
