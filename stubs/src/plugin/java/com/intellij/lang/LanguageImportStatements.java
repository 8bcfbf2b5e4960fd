// Stand-in for IntelliJ's com.intellij.lang.LanguageImportStatements (IDE platform, not in
// kotlin-compiler): the import optimizers for a file. On the core, Java files have the project's
// JavaCodeStyleManager when the host registers one; no other language has an optimizer.
package com.intellij.lang;

import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.codeStyle.JavaCodeStyleManager;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class LanguageImportStatements {
    public static final LanguageImportStatements INSTANCE = new LanguageImportStatements();

    private LanguageImportStatements() {
    }

    @NotNull
    public Set<ImportOptimizer> forFile(@NotNull PsiFile file) {
        if (!(file instanceof PsiJavaFile)) {
            return Collections.emptySet();
        }
        JavaCodeStyleManager manager = file.getProject().getService(JavaCodeStyleManager.class);
        if (manager == null) {
            return Collections.emptySet();
        }
        ImportOptimizer optimizer = javaFile -> () -> manager.optimizeImports(javaFile);
        return Collections.singleton(optimizer);
    }
}
