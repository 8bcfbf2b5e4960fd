// Stand-in for IntelliJ's com.intellij.codeInsight.CodeInsightActionHandler (IDE platform, not in
// kotlin-compiler), borrowed by family f for the Kotlin generate actions: what a code-insight action runs
// on the editor's file, and whether it runs in a write action.
package com.intellij.codeInsight;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;

public interface CodeInsightActionHandler {

    void invoke(@NotNull Project project, @NotNull Editor editor, @NotNull PsiFile file);

    default boolean startInWriteAction() {
        return true;
    }
}
