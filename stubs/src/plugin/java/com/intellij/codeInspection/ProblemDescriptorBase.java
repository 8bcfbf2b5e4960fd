// Stand-in for IntelliJ's com.intellij.codeInspection.ProblemDescriptorBase (not in kotlin-compiler): the plain holder of a problem's element(s), text, highlight type and fixes.
package com.intellij.codeInspection;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProblemDescriptorBase implements ProblemDescriptor {
    private final PsiElement startElement;
    private final PsiElement endElement;
    private final String descriptionTemplate;
    private final LocalQuickFix[] fixes;
    private final ProblemHighlightType highlightType;
    private final boolean afterEndOfLine;
    private final TextRange rangeInElement;
    private final boolean onTheFly;

    public ProblemDescriptorBase(@NotNull PsiElement startElement, @NotNull PsiElement endElement,
                                 @NotNull String descriptionTemplate, @Nullable LocalQuickFix[] fixes,
                                 @NotNull ProblemHighlightType highlightType, boolean isAfterEndOfLine,
                                 @Nullable TextRange rangeInElement, boolean onTheFly) {
        this.startElement = startElement;
        this.endElement = endElement;
        this.descriptionTemplate = descriptionTemplate;
        this.fixes = fixes == null ? LocalQuickFix.EMPTY_ARRAY : fixes;
        this.highlightType = highlightType;
        this.afterEndOfLine = isAfterEndOfLine;
        this.rangeInElement = rangeInElement;
        this.onTheFly = onTheFly;
    }

    @Override
    public PsiElement getPsiElement() {
        return startElement;
    }

    @Override
    public PsiElement getStartElement() {
        return startElement;
    }

    @Override
    public PsiElement getEndElement() {
        return endElement;
    }

    @Override
    @Nullable
    public TextRange getTextRangeInElement() {
        return rangeInElement;
    }

    @Override
    public int getLineNumber() {
        PsiFile file = startElement.getContainingFile();
        Document document = file == null ? null
                : PsiDocumentManager.getInstance(startElement.getProject()).getDocument(file);
        return document == null ? -1 : document.getLineNumber(startElement.getTextRange().getStartOffset());
    }

    @Override
    @NotNull
    public ProblemHighlightType getHighlightType() {
        return highlightType;
    }

    @Override
    public boolean isAfterEndOfLine() {
        return afterEndOfLine;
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
