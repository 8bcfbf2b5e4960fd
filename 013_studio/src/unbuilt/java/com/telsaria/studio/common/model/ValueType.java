/*
 * Two value types whose getId returns a label equal to the constant's name.
 */
package com.telsaria.studio.common.model;

public enum ValueType {
    String("String"), Integer("Integer");
    private String label;

    ValueType(String label) {
        this.label = label;
    }

    public String getId() {
        return label;
    }
}
