// Stand-in for IntelliJ's com.intellij.refactoring.rename.RenameHandler (not in kotlin-compiler): a rename started from an editor or from chosen elements.
package com.intellij.refactoring.rename;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;

public interface RenameHandler {
    boolean isAvailableOnDataContext(@NotNull DataContext dataContext);

    void invoke(@NotNull Project project, Editor editor, PsiFile file, DataContext dataContext);

    void invoke(@NotNull Project project, @NotNull PsiElement[] elements, DataContext dataContext);
}
