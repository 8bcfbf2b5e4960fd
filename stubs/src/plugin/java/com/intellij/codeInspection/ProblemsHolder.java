// Stand-in for IntelliJ's com.intellij.codeInspection.ProblemsHolder (not in kotlin-compiler): collects the problems an inspection's visitor registers and returns them.
package com.intellij.codeInspection;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

public class ProblemsHolder {
    private final InspectionManager manager;
    private final PsiFile file;
    private final boolean onTheFly;
    private final List<ProblemDescriptor> problems = new ArrayList<>();

    public ProblemsHolder(@NotNull InspectionManager manager, @NotNull PsiFile file, boolean onTheFly) {
        this.manager = manager;
        this.file = file;
        this.onTheFly = onTheFly;
    }

    public void registerProblem(@NotNull PsiElement psiElement, @NotNull String descriptionTemplate,
                                LocalQuickFix... fixes) {
        registerProblem(psiElement, descriptionTemplate, ProblemHighlightType.GENERIC_ERROR_OR_WARNING, fixes);
    }

    public void registerProblem(@NotNull PsiElement psiElement, @NotNull String descriptionTemplate,
                                @NotNull ProblemHighlightType highlightType, LocalQuickFix... fixes) {
        registerProblem(manager.createProblemDescriptor(psiElement, descriptionTemplate, onTheFly, fixes, highlightType));
    }

    public void registerProblem(@NotNull PsiElement psiElement, @NotNull String descriptionTemplate,
                                @NotNull ProblemHighlightType highlightType, @Nullable TextRange rangeInElement,
                                LocalQuickFix... fixes) {
        registerProblem(manager.createProblemDescriptor(psiElement, rangeInElement, descriptionTemplate, highlightType,
                onTheFly, fixes));
    }

    public void registerProblem(@NotNull PsiElement psiElement, @Nullable TextRange rangeInElement,
                                @NotNull String message, LocalQuickFix... fixes) {
        registerProblem(psiElement, message, ProblemHighlightType.GENERIC_ERROR_OR_WARNING, rangeInElement, fixes);
    }

    public void registerProblem(@NotNull PsiReference reference, @NotNull String descriptionTemplate,
                                @NotNull ProblemHighlightType highlightType) {
        // Unlike IntelliJ's ProblemsHolder, which also attaches the fixes of a reference that is a
        // LocalQuickFixProvider, this stub registers the reference's problem with no fixes.
        registerProblem(reference.getElement(), descriptionTemplate, highlightType, reference.getRangeInElement());
    }

    public void registerProblem(@NotNull ProblemDescriptor problemDescriptor) {
        problems.add(problemDescriptor);
    }

    @NotNull
    public List<ProblemDescriptor> getResults() {
        return problems;
    }

    @NotNull
    public InspectionManager getManager() {
        return manager;
    }

    @NotNull
    public PsiFile getFile() {
        return file;
    }

    @NotNull
    public Project getProject() {
        return manager.getProject();
    }

    public boolean isOnTheFly() {
        return onTheFly;
    }
}
