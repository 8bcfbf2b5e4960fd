// Stand-in for IntelliJ's com.intellij.codeInspection.InspectionManager (not in kotlin-compiler): the project's factory of problem descriptors for inspections' checkFile.
package com.intellij.codeInspection;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class InspectionManager {
    private final Project project;

    public InspectionManager(@NotNull Project project) {
        this.project = project;
    }

    public static InspectionManager getInstance(@NotNull Project project) {
        return new InspectionManager(project);
    }

    @NotNull
    public Project getProject() {
        return project;
    }

    @NotNull
    public ProblemDescriptor createProblemDescriptor(@NotNull PsiElement psiElement, @NotNull String descriptionTemplate,
                                                     boolean onTheFly, LocalQuickFix[] fixes,
                                                     @NotNull ProblemHighlightType highlightType) {
        return new ProblemDescriptorBase(psiElement, descriptionTemplate, fixes, highlightType, null, onTheFly);
    }

    @NotNull
    public ProblemDescriptor createProblemDescriptor(@NotNull PsiElement psiElement, @NotNull String descriptionTemplate,
                                                     boolean onTheFly, @NotNull ProblemHighlightType highlightType,
                                                     boolean isAfterEndOfLine, LocalQuickFix... fixes) {
        return new ProblemDescriptorBase(psiElement, descriptionTemplate, fixes, highlightType, null, onTheFly);
    }

    @NotNull
    public ProblemDescriptor createProblemDescriptor(@NotNull PsiElement psiElement, @Nullable TextRange rangeInElement,
                                                     @NotNull String descriptionTemplate,
                                                     @NotNull ProblemHighlightType highlightType, boolean onTheFly,
                                                     LocalQuickFix... fixes) {
        return new ProblemDescriptorBase(psiElement, descriptionTemplate, fixes, highlightType, rangeInElement,
                onTheFly);
    }
}
