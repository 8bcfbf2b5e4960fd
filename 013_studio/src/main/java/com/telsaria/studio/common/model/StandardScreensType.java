/*
 * Screen choices whose toString gives a display label, e.g. BROWSER_AND_EDITOR prints as "Browser
 * and Editor".
 */
package com.telsaria.studio.common.model;

public enum StandardScreensType {
    NONE("None"),
    BROWSER("Browser"),
    EDITOR("Editor"),
    BROWSER_AND_EDITOR("Browser and Editor"),
    SINGLE_SCREEN("Single screen");

    private String label;

    StandardScreensType(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
