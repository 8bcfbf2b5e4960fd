// Stand-in for IntelliJ's com.intellij.refactoring.move.moveClassesOrPackages.JavaMoveClassesOrPackagesHandler (Java plug-in, not in kotlin-compiler): moves classes through the move dialog.
package com.intellij.refactoring.move.moveClassesOrPackages;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiPackage;
import com.intellij.refactoring.move.MoveCallback;

import org.jetbrains.annotations.Nullable;

public class JavaMoveClassesOrPackagesHandler {
    public void doMove(Project project, PsiElement[] elements, @Nullable PsiElement targetContainer,
                       @Nullable MoveCallback callback) {
        String packageName = null;
        PsiDirectory directory = null;
        if (targetContainer instanceof PsiPackage) {
            packageName = ((PsiPackage) targetContainer).getQualifiedName();
        } else if (targetContainer instanceof PsiDirectory) {
            directory = (PsiDirectory) targetContainer;
        } else if (elements.length > 0) {
            PsiFile file = elements[0].getContainingFile();
            if (file instanceof PsiJavaFile) {
                packageName = ((PsiJavaFile) file).getPackageName();
            }
        }
        MoveClassesOrPackagesDialog dialog = new MoveClassesOrPackagesDialog(project, false, elements, targetContainer,
                callback, packageName, directory, false, false);
        if (dialog.showAndGet()) {
            dialog.performOkAction();
        }
    }
}
