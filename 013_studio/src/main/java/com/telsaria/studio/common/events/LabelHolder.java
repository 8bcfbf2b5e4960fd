package com.telsaria.studio.common.events;

/**
 * Holds a {@code label} value.
 */
public class LabelHolder {

    /**
     * Package-private, so classes in this package can change it directly.
     */
    String label;

    public LabelHolder(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
