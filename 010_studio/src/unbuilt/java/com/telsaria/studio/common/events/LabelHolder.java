/*
 * Holds one label string, set in the constructor, with no setter.
 */
package com.telsaria.studio.common.events;

public class LabelHolder {

    private String label;

    public LabelHolder(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
