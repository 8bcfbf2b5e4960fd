// Stand-in for IntelliJ's com.intellij.refactoring.listeners.RefactoringElementListener (not in kotlin-compiler): told when a refactoring has moved or renamed an element.
package com.intellij.refactoring.listeners;

import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

public interface RefactoringElementListener {
    void elementMoved(@NotNull PsiElement newElement);

    void elementRenamed(@NotNull PsiElement newElement);
}
