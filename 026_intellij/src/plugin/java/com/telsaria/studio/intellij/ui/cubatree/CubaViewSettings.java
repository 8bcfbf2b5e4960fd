package com.telsaria.studio.intellij.ui.cubatree;

import com.intellij.ide.projectView.ViewSettings;

/**
 * The CUBA pane's view settings: the project view's settings it wraps, plus the pane's own
 * "hide scratches and consoles" toggle. Subclasses override what they change.
 */
public class CubaViewSettings implements ViewSettings {
    private final ViewSettings settings;
    private boolean hideScratchesAndConsoles;

    public CubaViewSettings(ViewSettings settings) {
        this.settings = settings;
    }

    @Override
    public boolean isFlattenPackages() {
        return settings.isFlattenPackages();
    }

    @Override
    public boolean isShowMembers() {
        return settings.isShowMembers();
    }

    public boolean isHideScratchesAndConsoles() {
        return hideScratchesAndConsoles;
    }

    public void setHideScratchesAndConsoles(boolean hideScratchesAndConsoles) {
        this.hideScratchesAndConsoles = hideScratchesAndConsoles;
    }
}
