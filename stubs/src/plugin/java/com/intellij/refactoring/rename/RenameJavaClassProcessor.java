// Stand-in for IntelliJ's com.intellij.refactoring.rename.RenameJavaClassProcessor (Java plug-in, not in kotlin-compiler): renames classes of the core's Java PSI.
package com.intellij.refactoring.rename;

import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

public class RenameJavaClassProcessor extends RenamePsiElementProcessor {
    @Override
    public boolean canProcessElement(@NotNull PsiElement element) {
        return element instanceof PsiClass;
    }
}
