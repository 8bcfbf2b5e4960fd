// Stand-in for IntelliJ's com.intellij.refactoring.rename.RenameJavaClassProcessor (Java plug-in, not in kotlin-compiler): renames classes of the core's Java PSI.
package com.intellij.refactoring.rename;

import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.search.SearchScope;

import org.jetbrains.annotations.NotNull;

import java.util.Map;

public class RenameJavaClassProcessor extends RenamePsiElementProcessor {
    @Override
    public boolean canProcessElement(@NotNull PsiElement element) {
        return element instanceof PsiClass;
    }

    public void prepareRenaming(@NotNull PsiElement element, @NotNull String newName,
                                @NotNull Map<PsiElement, String> allRenames, @NotNull SearchScope scope) {
        prepareRenaming(element, newName, allRenames);
    }
}
