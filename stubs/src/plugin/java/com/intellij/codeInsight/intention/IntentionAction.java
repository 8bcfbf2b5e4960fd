// Stand-in for IntelliJ's com.intellij.codeInsight.intention.IntentionAction (IDE platform, not in
// kotlin-compiler), borrowed by family f for the Kotlin quick fixes: only what those fixes implement
// (text, availability, invocation on a file, whether it runs in a write action).
package com.intellij.codeInsight.intention;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import com.intellij.util.IncorrectOperationException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IntentionAction {

    @NotNull
    String getText();

    @NotNull
    String getFamilyName();

    boolean isAvailable(@NotNull Project project, @Nullable Editor editor, @NotNull PsiFile file);

    void invoke(@NotNull Project project, @Nullable Editor editor, @NotNull PsiFile file) throws IncorrectOperationException;

    boolean startInWriteAction();
}
