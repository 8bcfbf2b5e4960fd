/*
 * Immutable event object carrying a theme name string given at construction.
 */
package com.telsaria.studio.backend.events;

public class GoToThemeVariablesEvent {

    private String themeName;

    public GoToThemeVariablesEvent(String themeName) {
        this.themeName = themeName;
    }

    public String getThemeName() {
        return themeName;
    }
}
