// Stand-in for IntelliJ's com.intellij.codeInsight.actions.OptimizeImportsProcessor (IDE platform,
// not in kotlin-compiler): runs the file's import optimizers (LanguageImportStatements) on it, at once.
package com.intellij.codeInsight.actions;

import com.intellij.lang.ImportOptimizer;
import com.intellij.lang.LanguageImportStatements;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;

public class OptimizeImportsProcessor {
    private final Project project;
    private final PsiFile file;

    public OptimizeImportsProcessor(@NotNull Project project, @NotNull PsiFile file) {
        this.project = project;
        this.file = file;
    }

    public void run() {
        runWithoutProgress();
    }

    public void runWithoutProgress() {
        for (ImportOptimizer optimizer : LanguageImportStatements.INSTANCE.forFile(file)) {
            optimizer.processFile(file).run();
        }
    }
}
