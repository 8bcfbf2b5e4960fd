// Stand-in for IntelliJ's com.intellij.codeInsight.actions.ReformatCodeProcessor (IDE platform, not
// in kotlin-compiler): reformats the whole file(s) (or the given range) with the project's CodeStyleManager
// when the host registers one; without one the files stay as they are. The post-runnable runs after.
package com.intellij.codeInsight.actions;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CodeStyleManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ReformatCodeProcessor {
    private final PsiFile[] files;
    private final boolean processChangedTextOnly;
    private final TextRange range;
    private final Runnable postRunnable;

    public ReformatCodeProcessor(@NotNull PsiFile file, boolean processChangedTextOnly) {
        this(new PsiFile[]{file}, null, null, processChangedTextOnly);
    }

    public ReformatCodeProcessor(@NotNull Project project, @NotNull PsiFile file, @Nullable TextRange range,
                                 boolean processChangedTextOnly) {
        this(new PsiFile[]{file}, range, null, processChangedTextOnly);
    }

    public ReformatCodeProcessor(@NotNull Project project, @NotNull PsiFile[] files, @Nullable Runnable postRunnable,
                                 boolean processChangedTextOnly) {
        this(files, null, postRunnable, processChangedTextOnly);
    }

    private ReformatCodeProcessor(PsiFile[] files, TextRange range, Runnable postRunnable,
                                  boolean processChangedTextOnly) {
        this.files = files;
        this.range = range;
        this.postRunnable = postRunnable;
        this.processChangedTextOnly = processChangedTextOnly;
    }

    public void run() {
        runWithoutProgress();
    }

    public void runWithoutProgress() {
        // processChangedTextOnly is ignored, so the whole file or range is reformatted at once,
        // unlike IntelliJ, which then formats only lines changed under version control.
        for (PsiFile file : files) {
            CodeStyleManager manager = file.getProject().getService(CodeStyleManager.class);
            if (manager == null) {
                continue;
            }
            if (range == null) {
                manager.reformat(file);
            } else {
                manager.reformatText(file, range.getStartOffset(), range.getEndOffset());
            }
        }
        if (postRunnable != null) {
            postRunnable.run();
        }
    }
}
