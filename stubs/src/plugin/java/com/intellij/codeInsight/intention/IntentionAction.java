// Stand-in for IntelliJ's com.intellij.codeInsight.intention.IntentionAction (not in kotlin-compiler): an action the host offers at the caret: its text, when it is available, and the code's own invoke.
package com.intellij.codeInsight.intention;

import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo;
import com.intellij.codeInspection.FileModifier;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import com.intellij.util.IncorrectOperationException;

import org.jetbrains.annotations.NotNull;

public interface IntentionAction extends FileModifier {
    IntentionAction[] EMPTY_ARRAY = new IntentionAction[0];

    @NotNull
    String getText();

    @NotNull
    String getFamilyName();

    boolean isAvailable(@NotNull Project project, Editor editor, PsiFile file);

    void invoke(@NotNull Project project, Editor editor, PsiFile file) throws IncorrectOperationException;

    @NotNull
    default IntentionPreviewInfo generatePreview(@NotNull Project project, @NotNull Editor editor, @NotNull PsiFile file) {
        return IntentionPreviewInfo.EMPTY;
    }
}
