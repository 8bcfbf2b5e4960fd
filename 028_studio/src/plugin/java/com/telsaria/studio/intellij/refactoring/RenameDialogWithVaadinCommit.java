/*
 * Runs IntelliJ's rename dialog, but once the refactoring processor has prepared successfully, it
 * calls VaadinFileEditor.commitAll for the project on the Swing thread and closes the dialog with
 * the OK code before the rename is applied.
 */
package com.telsaria.studio.intellij.refactoring;

import com.telsaria.studio.backend.VaadinFileEditor;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.psi.PsiElement;
import com.intellij.refactoring.BaseRefactoringProcessor;
import com.intellij.refactoring.rename.RenameDialog;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class RenameDialogWithVaadinCommit extends RenameDialog {

    public RenameDialogWithVaadinCommit(@NotNull Project project, @NotNull PsiElement psiElement, @Nullable PsiElement nameSuggestionContext, Editor editor) {
        super(project, psiElement, nameSuggestionContext, editor);
    }

    protected void invokeRefactoring(BaseRefactoringProcessor processor) {
        // commit open Vaadin editors before the refactoring is applied
        processor.setPrepareSuccessfulSwingThreadCallback(() -> {
            VaadinFileEditor.commitAll(myProject);
            close(DialogWrapper.OK_EXIT_CODE);
        });
        // Passes the dialog's preview choice to the processor.
        processor.setPreviewUsages(isPreviewUsages());
        processor.run();
    }
}
