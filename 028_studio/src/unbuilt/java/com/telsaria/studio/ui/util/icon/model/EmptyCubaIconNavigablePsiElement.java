/*
 * Variant of CubaIconNavigablePsiElement whose lookup never consults any resolver, so find()
 * returns null for every path.
 */
package com.telsaria.studio.ui.util.icon.model;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.psi.NavigatablePsiElement;

import javax.annotation.Nullable;

/**
 * Mark icon path in any case as not existing.
 */
public class EmptyCubaIconNavigablePsiElement extends CubaIconNavigablePsiElement {

    public EmptyCubaIconNavigablePsiElement(String iconPath, Project project, Module module) {
        super(iconPath, project, module);
    }

    @Nullable
    @Override
    public NavigatablePsiElement findPsiElement() {
        return null;
    }
}
