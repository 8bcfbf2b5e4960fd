/*
 * Carries one ThemeManager.ThemeInfo set at construction; the class has no setter.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.backend.pm.ThemeManager;

/**
 * Event containing selected theme info.
 */
public class GoToThemeVariablesEvent {

    private ThemeManager.ThemeInfo themeInfo;

    public GoToThemeVariablesEvent(ThemeManager.ThemeInfo themeInfo) {
        this.themeInfo = themeInfo;
    }

    public ThemeManager.ThemeInfo getThemeInfo() {
        return themeInfo;
    }
}
