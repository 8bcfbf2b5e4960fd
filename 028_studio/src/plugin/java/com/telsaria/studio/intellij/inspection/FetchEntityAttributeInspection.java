/*
 * Returns the fetch-mode visitor only for projects that CubaConstants.isCubaProject accepts; any
 * other project gets the two-argument base buildVisitor, which ignores the session, so the
 * CUBA-specific checks do not run there.
 */
package com.telsaria.studio.intellij.inspection;

import com.telsaria.studio.backend.util.CubaConstants;
import com.intellij.codeInspection.LocalInspectionTool;
import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElementVisitor;

import org.jetbrains.annotations.NotNull;

public class FetchEntityAttributeInspection extends LocalInspectionTool {

    @Override
    @NotNull
    public PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly, @NotNull LocalInspectionToolSession session) {
        if (CubaConstants.isCubaProject(holder.getProject())) {
            return new FetchEntityAttributeVisitor(this, holder);
        }
        return super.buildVisitor(holder, isOnTheFly);
    }
}
