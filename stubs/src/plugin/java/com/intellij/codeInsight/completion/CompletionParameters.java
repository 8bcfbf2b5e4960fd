// Stand-in for IntelliJ's com.intellij.codeInsight.completion.CompletionParameters (not in kotlin-compiler): where completion was asked for: the core's PSI position, the file, the offset and the editor.
package com.intellij.codeInsight.completion;

import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CompletionParameters {
    private final PsiElement position;
    private final PsiFile originalFile;
    private final CompletionType completionType;
    private final int offset;
    private final Editor editor;

    public CompletionParameters(@NotNull PsiElement position, @NotNull PsiFile originalFile,
                                @NotNull CompletionType completionType, int offset,
                                @Nullable Editor editor) {
        this.position = position;
        this.originalFile = originalFile;
        this.completionType = completionType;
        this.offset = offset;
        this.editor = editor;
    }

    @NotNull
    public PsiElement getPosition() {
        return position;
    }

    @Nullable
    public PsiElement getOriginalPosition() {
        return originalFile.findElementAt(offset);
    }

    @NotNull
    public PsiFile getOriginalFile() {
        return originalFile;
    }

    @NotNull
    public CompletionType getCompletionType() {
        return completionType;
    }

    public int getOffset() {
        return offset;
    }

    /**
     * This may be null, as the constructor accepts null, unlike IntelliJ, where completion
     * parameters always carry an editor.
     */
    public Editor getEditor() {
        return editor;
    }
}
