// Stand-in for IntelliJ's com.intellij.refactoring.rename.RenamePsiPackageProcessor (Java plug-in, not in kotlin-compiler): renames packages of the core's Java PSI.
package com.intellij.refactoring.rename;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiPackage;

import org.jetbrains.annotations.NotNull;

public class RenamePsiPackageProcessor extends RenamePsiElementProcessor {
    @Override
    public boolean canProcessElement(@NotNull PsiElement element) {
        return element instanceof PsiPackage;
    }
}
