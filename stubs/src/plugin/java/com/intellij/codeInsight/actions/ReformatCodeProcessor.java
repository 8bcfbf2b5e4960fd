// Stand-in for IntelliJ's com.intellij.codeInsight.actions.ReformatCodeProcessor (IDE platform, not
// in kotlin-compiler): reformats the whole file with the project's CodeStyleManager when the host
// registers one; without one the file stays as it is.
package com.intellij.codeInsight.actions;

import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CodeStyleManager;

import org.jetbrains.annotations.NotNull;

public class ReformatCodeProcessor {
    private final PsiFile file;
    private final boolean processChangedTextOnly;

    public ReformatCodeProcessor(@NotNull PsiFile file, boolean processChangedTextOnly) {
        this.file = file;
        this.processChangedTextOnly = processChangedTextOnly;
    }

    public void runWithoutProgress() {
        CodeStyleManager manager = file.getProject().getService(CodeStyleManager.class);
        if (manager != null) {
            manager.reformat(file);
        }
    }
}
