// Stands in for the IDE's formatter (part of the host example PluginHost), the project service
// CodeStyleManager that the core lacks: the host has no code style settings and no formatting model, so
// the plug-in's code is left as it writes it (reformat gives the element back unchanged) and a line's
// indent is the whitespace it starts with. What needs the formatter's indent model is not supported.
package com.telsaria.studio.host;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.ChangedRangesInfo;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.psi.codeStyle.Indent;
import com.intellij.util.ThrowableRunnable;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

class HostCodeStyleManager extends CodeStyleManager {
    private final Project project;

    HostCodeStyleManager(Project project) {
        this.project = project;
    }

    @NotNull
    @Override
    public Project getProject() {
        return project;
    }

    @NotNull
    @Override
    public PsiElement reformat(@NotNull PsiElement element) {
        return element;
    }

    @NotNull
    @Override
    public PsiElement reformat(@NotNull PsiElement element, boolean canChangeWhiteSpacesOnly) {
        return element;
    }

    @Override
    public PsiElement reformatRange(@NotNull PsiElement element, int startOffset, int endOffset) {
        return element;
    }

    @Override
    public PsiElement reformatRange(@NotNull PsiElement element, int startOffset, int endOffset,
                                    boolean canChangeWhiteSpacesOnly) {
        return element;
    }

    @Override
    public void reformatText(@NotNull PsiFile file, int startOffset, int endOffset) {
    }

    @Override
    public void reformatText(@NotNull PsiFile file, @NotNull Collection<TextRange> ranges) {
    }

    @Override
    public void reformatTextWithContext(@NotNull PsiFile file, @NotNull ChangedRangesInfo info) {
    }

    @Override
    public void adjustLineIndent(@NotNull PsiFile file, TextRange rangeToAdjust) {
    }

    @Override
    public int adjustLineIndent(@NotNull PsiFile file, int offset) {
        // IntelliJ's formatter rewrites the indent of the line at offset and returns the offset as
        // moved by that change; here the text is left alone and the same offset comes back.
        return offset;
    }

    @Override
    public int adjustLineIndent(@NotNull Document document, int offset) {
        return offset;
    }

    @Override
    public boolean isLineToBeIndented(@NotNull PsiFile file, int offset) {
        // IntelliJ answers whether its formatter would indent the line at offset; here there is no
        // formatter, so every offset answers false.
        return false;
    }

    @Override
    public String getLineIndent(@NotNull PsiFile file, int offset) {
        Document document = PsiDocumentManager.getInstance(project).getDocument(file);
        return document == null ? null : getLineIndent(document, offset);
    }

    @Override
    public String getLineIndent(@NotNull Document document, int offset) {
        int start = document.getLineStartOffset(document.getLineNumber(offset));
        CharSequence text = document.getCharsSequence();
        int end = start;
        while (end < text.length() && (text.charAt(end) == ' ' || text.charAt(end) == '\t')) {
            end++;
        }
        return text.subSequence(start, end).toString();
    }

    @Override
    public Indent getIndent(String text, FileType fileType) {
        throw new UnsupportedOperationException("the host has no formatter's indent model");
    }

    @Override
    public String fillIndent(Indent indent, FileType fileType) {
        throw new UnsupportedOperationException("the host has no formatter's indent model");
    }

    @Override
    public Indent zeroIndent() {
        throw new UnsupportedOperationException("the host has no formatter's indent model");
    }

    @Override
    public void reformatNewlyAddedElement(@NotNull ASTNode block, @NotNull ASTNode addedElement) {
    }

    @Override
    public boolean isSequentialProcessingAllowed() {
        return true;
    }

    @Override
    public void performActionWithFormatterDisabled(Runnable runnable) {
        // IntelliJ runs the action with its formatter switched off; here there is no formatter to
        // switch off, so the action simply runs.
        runnable.run();
    }

    @Override
    public <T extends Throwable> void performActionWithFormatterDisabled(ThrowableRunnable<T> runnable) throws T {
        runnable.run();
    }

    @Override
    public <T> T performActionWithFormatterDisabled(Computable<T> computable) {
        return computable.compute();
    }
}
