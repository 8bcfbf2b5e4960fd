/*
 * Provides the right-anchored tool window that hosts the screen designer's component palette. The
 * base ToolWindowContentCreator does the setup, and this subclass only fixes the icon, anchor and
 * window id, and builds the palette for the project.
 */
package com.telsaria.studio.intellij.ui.sd.designer.toolwindow;

import com.telsaria.studio.intellij.ui.sd.designer.palette.ComponentPalette;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindowAnchor;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public class ComponentPaletteManager extends ToolWindowContentCreator<ComponentPalette> {
    public ComponentPaletteManager(Project project) {
        super(project);
    }

    @Override
    protected Icon getIcon() {
        return AllIcons.Toolwindows.ToolWindowPalette;
    }

    @Override
    protected ToolWindowAnchor getToolWindowAnchor() {
        return ToolWindowAnchor.RIGHT;
    }

    @Override
    protected String getToolWindowId() {
        return "Component Palette";
    }

    /**
     * Resolves the manager through the project's component container instead of constructing a new
     * one.
     */
    public static ComponentPaletteManager getInstance(@NotNull Project project) {
        return project.getComponent(ComponentPaletteManager.class);
    }

    @NotNull
    @Override
    protected ComponentPalette createScreenDesignerComponent() {
        return new ComponentPalette(project);
    }
}
