/*
 * Shared helpers for the entity rename processors. canProcessElement tests whether an element lies
 * in a Java file whose first class MetadataUtil.isEntity accepts. The dialog from
 * createRenameDialog sets a callback so that, once the refactoring's preparation succeeds,
 * VaadinFileEditor.commitAll runs for the project and the dialog closes before the rename
 * proceeds.
 */
package com.telsaria.studio.intellij.refactoring;

import com.telsaria.studio.backend.VaadinFileEditor;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiJavaFile;
import com.intellij.refactoring.BaseRefactoringProcessor;
import com.intellij.refactoring.rename.RenameDialog;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RenameUtils {

  public static boolean canProcessElement(@NotNull PsiElement element) {
    // Elements in XML, properties or other non-Java files are rejected here.
    if (!(element.getContainingFile() instanceof PsiJavaFile))
      return false;
    PsiClass[] classes = ((PsiJavaFile) element.getContainingFile()).getClasses();
    if (classes.length == 0) return false;
    // Only the first class counts: a file whose entity is its second class returns false.
    return MetadataUtil.isEntity(classes[0]);
  }

  @NotNull
  public static RenameDialog createRenameDialog(@NotNull Project project, @NotNull PsiElement element,
                                                @Nullable PsiElement nameSuggestionContext, @Nullable Editor editor) {
    return new RenameDialogWithVaadinCommit(project, element, nameSuggestionContext, editor);
  }
  
  /**
   * Differs from the base dialog only in how the refactoring is started.
   */
  static class RenameDialogWithVaadinCommit extends RenameDialog {

    public RenameDialogWithVaadinCommit(@NotNull Project project, @NotNull PsiElement psiElement, @Nullable PsiElement nameSuggestionContext, Editor editor) {
      super(project, psiElement, nameSuggestionContext, editor);
    }

    @Override
    protected void invokeRefactoring(BaseRefactoringProcessor processor) {
      // The callback runs on the Swing thread after usages have been found, so editor content is
      // committed before any change is written.
      processor.setPrepareSuccessfulSwingThreadCallback(() -> {
        VaadinFileEditor.commitAll(myProject);
        close(DialogWrapper.OK_EXIT_CODE);
      });
      // The preview choice comes from the dialog's own checkbox.
      processor.setPreviewUsages(isPreviewUsages());
      processor.run();
    }

  }

}
