/*
 * Choices for DbTable's standard screens, each carrying a human-readable label.
 */
package com.telsaria.studio.common.model;

public enum ScreenType {
    NONE("None"),
    BROWSER("Browser"),
    EDITOR("Editor"),
    BROWSER_AND_EDITOR("Browser and Editor"),
    SINGLE_SCREEN("Single screen");

    private String label;

    ScreenType(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        // Returns the label, so BROWSER_AND_EDITOR prints as "Browser and Editor" rather than its
        // constant name.
        return label;
    }
}
