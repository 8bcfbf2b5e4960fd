// Stand-in for IntelliJ's com.intellij.refactoring.listeners.RefactoringElementListener (IDE platform,
// not in kotlin-compiler), borrowed by family f for the Kotlin rename processor: told when a refactoring
// has moved or renamed an element.
package com.intellij.refactoring.listeners;

import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

public interface RefactoringElementListener {

    void elementMoved(@NotNull PsiElement newElement);

    void elementRenamed(@NotNull PsiElement newElement);
}
