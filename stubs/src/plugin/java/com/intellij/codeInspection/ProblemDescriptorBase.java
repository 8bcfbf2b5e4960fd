// Stand-in for IntelliJ's com.intellij.codeInspection.ProblemDescriptorBase (not in kotlin-compiler): the plain holder of a problem's element, range, text, highlight type and fixes.
package com.intellij.codeInspection;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProblemDescriptorBase implements ProblemDescriptor {
    private final PsiElement element;
    private final String descriptionTemplate;
    private final LocalQuickFix[] fixes;
    private final ProblemHighlightType highlightType;
    private final TextRange rangeInElement;
    private final boolean onTheFly;

    public ProblemDescriptorBase(@NotNull PsiElement element, @NotNull String descriptionTemplate,
                                 @Nullable LocalQuickFix[] fixes, @NotNull ProblemHighlightType highlightType,
                                 @Nullable TextRange rangeInElement, boolean onTheFly) {
        this.element = element;
        this.descriptionTemplate = descriptionTemplate;
        this.fixes = fixes == null ? LocalQuickFix.EMPTY_ARRAY : fixes;
        this.highlightType = highlightType;
        this.rangeInElement = rangeInElement;
        this.onTheFly = onTheFly;
    }

    @Override
    public PsiElement getPsiElement() {
        return element;
    }

    @Override
    @Nullable
    public TextRange getTextRangeInElement() {
        return rangeInElement;
    }

    @Override
    @NotNull
    public ProblemHighlightType getHighlightType() {
        return highlightType;
    }

    public boolean isOnTheFly() {
        return onTheFly;
    }

    @Override
    @NotNull
    public String getDescriptionTemplate() {
        return descriptionTemplate;
    }

    @Override
    public LocalQuickFix[] getFixes() {
        return fixes;
    }

    @Override
    public String toString() {
        return descriptionTemplate;
    }
}
