// Stand-in for IntelliJ's com.intellij.ide.IdeView (IDE platform, not in kotlin-compiler): the
// project view that a data context may hold; its callers select an element in it.
package com.intellij.ide;

import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

public interface IdeView {
    void selectElement(@NotNull PsiElement element);
}
