/*
 * Builds this inspection's visitor, but only for CUBA projects; for any other project it returns
 * the base class visitor.
 */
package com.telsaria.studio.intellij.inspection;

import com.telsaria.studio.backend.util.CubaConstants;
import com.intellij.codeInspection.LocalInspectionTool;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElementVisitor;

import org.jetbrains.annotations.NotNull;

public class RuntimeExceptionInspection extends LocalInspectionTool {

    @Override
    @NotNull
    public PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
        if (!CubaConstants.isCubaProject(holder.getProject())) {
            return super.buildVisitor(holder, isOnTheFly);
        }

        // Receives both the inspection and the problems holder, so findings go through the holder.
        return new RuntimeExceptionInspection$Visitor(this, holder);
    }
}
