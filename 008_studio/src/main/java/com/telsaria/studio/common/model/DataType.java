/*
 * Lists the data types a class model can have, each with a string id.
 */
package com.telsaria.studio.common.model;

public enum DataType {

    String("String"),
    Integer("Integer");

    private String typeId;

    DataType(String typeId) {
        this.typeId = typeId;
    }

    public String getId() {
        return typeId;
    }
}
