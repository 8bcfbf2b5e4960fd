// Stand-in for IntelliJ's com.intellij.ide.IdeView (IDE platform, not in kotlin-compiler): the
// project view that a data context may hold; its callers select an element in it and ask for its
// selected directories.
package com.intellij.ide;

import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IdeView {
    void selectElement(@NotNull PsiElement element);

    @NotNull
    PsiDirectory[] getDirectories();

    @Nullable
    PsiDirectory getOrChooseDirectory();
}
