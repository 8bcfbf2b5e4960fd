/*
 * Claims package renames only when the package has exactly one directory and that directory holds
 * a Java file whose first class MetadataUtil.isEntity accepts. For such packages it shows the
 * shared dialog from RenameUtils, which commits Vaadin editors before the rename runs.
 */
package com.telsaria.studio.intellij.refactoring;

import com.telsaria.studio.backend.util.MetadataUtil;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiPackage;
import com.intellij.refactoring.rename.RenameDialog;
import com.intellij.refactoring.rename.RenamePsiPackageProcessor;

import org.jetbrains.annotations.NotNull;

public class RenamePackageNameProcessor extends RenamePsiPackageProcessor {

  @Override
  public boolean canProcessElement(@NotNull PsiElement element) {
    if (!(element instanceof PsiPackage))
      return false;
    PsiDirectory[] directories = ((PsiPackage) element).getDirectories();
    // A package found in two directories, for example the same name in two source roots, is left
    // to the other package processors.
    if (directories.length != 1) {
      return false;
    }
    PsiFile[] files = directories[0].getFiles();
    for (PsiFile file : files) {
      if (file instanceof PsiJavaFile) {
        PsiClass[] classes = ((PsiJavaFile) file).getClasses();
        // Only the first class of each file is checked, and files declaring no class are skipped;
        // one matching file is enough.
        if (classes.length != 0 && MetadataUtil.isEntity(classes[0])) {
          return true;
        }
      }
    }
    return false;
  }

  @NotNull
  @Override
  public RenameDialog createRenameDialog(@NotNull Project project, @NotNull PsiElement element,
                                         PsiElement nameSuggestionContext, Editor editor) {
    return RenameUtils.createRenameDialog(project, element, nameSuggestionContext, editor);
  }
}
