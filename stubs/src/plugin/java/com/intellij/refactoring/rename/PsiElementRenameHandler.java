// Stand-in for IntelliJ's com.intellij.refactoring.rename.PsiElementRenameHandler (not in kotlin-compiler): renames an element through its rename processor's dialog.
package com.intellij.refactoring.rename;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PsiElementRenameHandler implements RenameHandler {
    private static final String PSI_ELEMENT = "psi.Element";

    @Override
    public boolean isAvailableOnDataContext(@NotNull DataContext dataContext) {
        return dataContext.getData(PSI_ELEMENT) instanceof PsiElement;
    }

    @Override
    public void invoke(@NotNull Project project, Editor editor, PsiFile file, DataContext dataContext) {
        Object element = dataContext == null ? null : dataContext.getData(PSI_ELEMENT);
        if (element instanceof PsiElement) {
            invoke((PsiElement) element, project, (PsiElement) element, editor);
        }
    }

    @Override
    public void invoke(@NotNull Project project, @NotNull PsiElement[] elements, DataContext dataContext) {
        if (elements.length == 1) {
            invoke(elements[0], project, elements[0], null);
        }
    }

    public static void invoke(PsiElement element, Project project, PsiElement nameSuggestionContext,
                              @Nullable Editor editor) {
        rename(element, project, nameSuggestionContext, editor);
    }

    /**
     * No check that the element can be written to comes before the dialog, unlike IntelliJ, which
     * stops on read-only or non-renamable elements.
     */
    public static void rename(@NotNull PsiElement element, @NotNull Project project, PsiElement nameSuggestionContext,
                              Editor editor) {
        RenamePsiElementProcessor processor = RenamePsiElementProcessor.forElement(element);
        PsiElement substituted = processor.substituteElementToRename(element, editor);
        if (substituted == null) {
            return;
        }
        RenameDialog dialog = processor.createRenameDialog(project, substituted, nameSuggestionContext, editor);
        if (dialog.showAndGet()) {
            dialog.performOkAction();
        }
    }
}
