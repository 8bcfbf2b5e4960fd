/*
 * Takes renames of variables declared in Java files whose first class is an entity, as decided by
 * RenameUtils.canProcessElement, and shows the shared dialog that commits Vaadin editors first.
 */
package com.telsaria.studio.intellij.refactoring;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiVariable;
import com.intellij.refactoring.rename.RenameDialog;
import com.intellij.refactoring.rename.RenamePsiElementProcessor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RenameEntityAttributeProcessor extends RenamePsiElementProcessor {

  @Override
  public boolean canProcessElement(@NotNull PsiElement element) {
    // PsiVariable covers fields, parameters and local variables alike, so any of them in such a
    // file is handled here.
    return element instanceof PsiVariable &&
           RenameUtils.canProcessElement(element);
  }

  @NotNull
  @Override
  public RenameDialog createRenameDialog(@NotNull Project project, @NotNull PsiElement element,
                                         @Nullable PsiElement nameSuggestionContext, @Nullable Editor editor) {
    return RenameUtils.createRenameDialog(project, element, nameSuggestionContext, editor);
  }
}
