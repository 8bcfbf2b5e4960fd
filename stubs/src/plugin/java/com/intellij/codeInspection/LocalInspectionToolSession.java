// Stand-in for IntelliJ's com.intellij.codeInspection.LocalInspectionToolSession (not in kotlin-compiler): the file one inspection pass runs over, with its user data.
package com.intellij.codeInspection;

import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;

public class LocalInspectionToolSession extends UserDataHolderBase {
    private final PsiFile file;
    private final int startOffset;
    private final int endOffset;

    public LocalInspectionToolSession(@NotNull PsiFile file, int startOffset, int endOffset) {
        this.file = file;
        this.startOffset = startOffset;
        this.endOffset = endOffset;
    }

    @NotNull
    public PsiFile getFile() {
        return file;
    }

    public int getStartOffset() {
        return startOffset;
    }

    public int getEndOffset() {
        return endOffset;
    }
}
