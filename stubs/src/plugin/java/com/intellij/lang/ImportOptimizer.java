// Stand-in for IntelliJ's com.intellij.lang.ImportOptimizer (IDE platform, not in kotlin-compiler):
// what LanguageImportStatements gives for a file; processFile returns the work that tidies its imports.
package com.intellij.lang;

import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;

public interface ImportOptimizer {
    @NotNull
    Runnable processFile(@NotNull PsiFile file);
}
