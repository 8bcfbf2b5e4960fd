/*
 * Two pattern kinds, each printing a readable description: RE prints as "Regular expression", NAME
 * as "Property".
 */
package com.telsaria.studio.common.model;

public enum PatternKind {
    RE("Regular expression"), NAME("Property");

    private final String description;

    PatternKind(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        return description;
    }
}
