/*
 * Lookup variant that never resolves the icon to a PSI element, so the inherited find() always
 * returns null for it.
 */
package com.telsaria.studio.ui.util.icon.model;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.psi.NavigatablePsiElement;

import javax.annotation.Nullable;

public class EmptyCubaIconNavigablePsiElement extends CubaIconNavigablePsiElement {

    public EmptyCubaIconNavigablePsiElement(String iconPath,
                                            Project project,
                                            Module module) {
        super(iconPath, project, module);
    }

    @Nullable
    @Override
    public NavigatablePsiElement findPsiElement() {
        // No resolver from the parent is consulted, whatever the icon path or module.
        return null;
    }
}
