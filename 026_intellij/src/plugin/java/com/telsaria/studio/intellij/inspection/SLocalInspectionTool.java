package com.telsaria.studio.intellij.inspection;

import com.telsaria.studio.backend.util.CubaConstants;
import com.intellij.codeInspection.InspectionManager;
import com.intellij.codeInspection.LocalInspectionTool;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import org.jetbrains.annotations.NotNull;

/**
 * A local inspection that visits nothing outside Cuba projects; subclasses build their visitor in
 * buildVisitor_ (or override checkFile).
 */
public abstract class SLocalInspectionTool extends LocalInspectionTool {

    @NotNull
    @Override
    public final PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
        if (!CubaConstants.isCubaProject(holder.getProject())) {
            return PsiElementVisitor.EMPTY_VISITOR;
        }
        return buildVisitor_(holder, isOnTheFly);
    }

    @NotNull
    public PsiElementVisitor buildVisitor_(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
        return super.buildVisitor(holder, isOnTheFly);
    }

    /** A problem on the element, with the default highlighting, for subclasses that override checkFile. */
    @NotNull
    protected ProblemDescriptor createProblem(@NotNull InspectionManager manager, @NotNull PsiElement element,
                                              @NotNull String message, boolean isOnTheFly, LocalQuickFix... fixes) {
        return manager.createProblemDescriptor(element, message, isOnTheFly, fixes, ProblemHighlightType.GENERIC_ERROR_OR_WARNING);
    }
}
