package com.telsaria.studio.intellij.ui.sd.designer.analyzer;

import com.intellij.icons.AllIcons;

import javax.swing.Icon;

/**
 * The severity of a layout finding; NONE is the state of a layout without findings.
 */
public enum LayoutProblemType {
    NONE(AllIcons.General.InspectionsOK),
    WARN(AllIcons.General.InspectionsWarning),
    ERROR(AllIcons.General.InspectionsError);

    private final Icon icon;

    LayoutProblemType(Icon icon) {
        this.icon = icon;
    }

    /**
     * The icon of the designer's layout analysis button in this state.
     */
    public Icon getIcon() {
        return icon;
    }
}
