// Stand-in for IntelliJ's com.intellij.codeInspection.ProblemDescriptor (not in kotlin-compiler): a problem on a PSI element, with its text, highlight type and fixes.
package com.intellij.codeInspection;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ProblemDescriptor extends CommonProblemDescriptor {
    ProblemDescriptor[] EMPTY_ARRAY = new ProblemDescriptor[0];

    PsiElement getPsiElement();

    @Nullable
    TextRange getTextRangeInElement();

    @NotNull
    ProblemHighlightType getHighlightType();

    @Override
    @Nullable
    LocalQuickFix[] getFixes();
}
