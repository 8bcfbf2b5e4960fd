/*
 * Checks classes for entity annotation problems, but only in files whose project passes
 * isInspectionAvailable, which is checked once per visitor build before any class is visited. For
 * each visited class, the subclass's hooks run in a fixed order: isApplyInspection decides whether
 * the class is checked, getProblemPsiElement picks where the problem goes, then the message and
 * getFixes fill in the report.
 */
package com.telsaria.studio.intellij.inspection;

import com.telsaria.studio.backend.util.CubaConstants;
import com.intellij.codeInspection.LocalInspectionTool;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.project.Project;
import com.intellij.psi.JavaElementVisitor;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;

/**
 * An inspection of a class's entity annotations: a class it applies to gets one problem, with the
 * subclass's message and fixes, on the element the subclass names.
 */
public abstract class AbstractEntityAnnotationInspection extends LocalInspectionTool {

    @NotNull
    @Override
    public PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
        Project project = holder.getProject();
        // When this is false, the empty visitor visits nothing, so none of the subclass hooks run
        // for this file.
        if (!isInspectionAvailable(holder.getFile(), project)) {
            return PsiElementVisitor.EMPTY_VISITOR;
        }
        return new JavaElementVisitor() {
            @Override
            public void visitClass(PsiClass psiClass) {
                if (!isApplyInspection(project, psiClass)) {
                    return;
                }
                PsiElement element = getProblemPsiElement(psiClass);
                // A null element skips the class without a report, so a subclass can still decline
                // after isApplyInspection returned true.
                if (element != null) {
                    holder.registerProblem(element, getProblemDescriptorMessage(), getFixes(psiClass));
                }
            }
        };
    }

    /**
     * By default the inspection is available only in projects that CubaConstants recognizes as
     * CUBA projects; the file is not consulted unless a subclass overrides this.
     */
    protected boolean isInspectionAvailable(@NotNull PsiFile file, @NotNull Project project) {
        return CubaConstants.isCubaProject(project);
    }

    protected LocalQuickFix[] getFixes(@NotNull PsiClass psiClass) {
        return LocalQuickFix.EMPTY_ARRAY;
    }

    protected abstract PsiElement getProblemPsiElement(@NotNull PsiClass psiClass);

    protected abstract boolean isApplyInspection(@NotNull Project project, @NotNull PsiClass psiClass);

    protected abstract String getProblemDescriptorMessage();
}
