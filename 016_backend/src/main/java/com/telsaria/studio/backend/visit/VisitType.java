/*
 * Names the two visit kinds, opening and closing, each carrying a lowercase label.
 */
package com.telsaria.studio.backend.visit;

public enum VisitType {
    OPENING_VISIT("opening"),
    CLOSING_VISIT("closing");

    private String label;

    VisitType(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
