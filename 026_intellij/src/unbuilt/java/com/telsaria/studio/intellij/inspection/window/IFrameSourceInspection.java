/*
 * Entry point for the missing frame source check: for CUBA projects it returns an
 * IFrameSourceInspection$Visitor bound to the holder, which does all the checking, and for other
 * projects it returns the base tool's visitor.
 */
package com.telsaria.studio.intellij.inspection.window;

import com.telsaria.studio.backend.util.CubaConstants;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.XmlSuppressableInspectionTool;
import com.intellij.psi.PsiElementVisitor;

import org.jetbrains.annotations.NotNull;

public class IFrameSourceInspection extends XmlSuppressableInspectionTool {

    @NotNull
    @Override
    public PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
        final PsiElementVisitor visitor = CubaConstants.isCubaProject(holder.getProject()) ?
                 new IFrameSourceInspection$Visitor(holder) : super.buildVisitor(holder, isOnTheFly);
        return visitor;
    }
}
