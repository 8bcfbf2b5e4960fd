/*
 * A local inspection whose buildVisitor_ hook returns a Visitor over the given problems holder,
 * with no project check made here.
 */
package com.telsaria.studio.intellij.inspection.window.ext;

import com.telsaria.studio.intellij.inspection.SLocalInspectionTool;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElementVisitor;

import org.jetbrains.annotations.NotNull;

public class AssembleBaseScreenInspection extends SLocalInspectionTool {

    @NotNull
    @Override
    public PsiElementVisitor buildVisitor_(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
        return new Visitor(holder);
    }
}
