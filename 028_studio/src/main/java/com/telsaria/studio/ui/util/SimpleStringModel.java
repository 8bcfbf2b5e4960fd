/*
 * Wraps any string as a Model that is not a default, so StringModelHelper may drop it from its
 * map.
 */
package com.telsaria.studio.ui.util;

public class SimpleStringModel implements Model {

    private final String value;

    public SimpleStringModel(String value) {
        this.value = value;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public boolean isDefaultValue() {
        return false;
    }
}
