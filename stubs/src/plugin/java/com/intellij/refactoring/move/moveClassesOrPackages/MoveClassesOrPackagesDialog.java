// Stand-in for IntelliJ's com.intellij.refactoring.move.moveClassesOrPackages.MoveClassesOrPackagesDialog (Java plug-in, not in kotlin-compiler): asks for the target package and moves the classes' files there (references elsewhere are not searched: the core has no reference search).
package com.intellij.refactoring.move.moveClassesOrPackages;

import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.project.Project;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiPackage;
import com.intellij.refactoring.move.MoveCallback;
import com.intellij.refactoring.ui.RefactoringDialog;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import java.awt.BorderLayout;

public class MoveClassesOrPackagesDialog extends RefactoringDialog {
    private final PsiElement[] myElementsToMove;
    private final MoveCallback myMoveCallback;
    private final PsiDirectory myInitialTargetDirectory;
    private final JTextField myPackageField = new JTextField(30);

    /**
     * The three search flags are ignored and no search options are shown, unlike IntelliJ's
     * dialog, which offers comment and text-occurrence searches.
     */
    public MoveClassesOrPackagesDialog(@NotNull Project project, boolean searchTextOccurences,
                                       @NotNull PsiElement[] elementsToMove, @Nullable PsiElement initialTargetElement,
                                       @Nullable MoveCallback moveCallback, @Nullable String targetPackageName,
                                       @Nullable PsiDirectory initialTargetDirectory, boolean searchInComments,
                                       boolean searchForTextOccurences) {
        super(project, true);
        myElementsToMove = elementsToMove;
        myMoveCallback = moveCallback;
        myInitialTargetDirectory = initialTargetDirectory;
        myPackageField.setText(targetPackageName == null ? "" : targetPackageName);
        setTitle("Move");
        init();
    }

    @Nullable
    @Override
    protected JComponent createCenterPanel() {
        JPanel panel = new JPanel(new BorderLayout(8, 0));
        panel.add(new JLabel("To package:"), BorderLayout.WEST);
        panel.add(myPackageField, BorderLayout.CENTER);
        return panel;
    }

    @NotNull
    public String getTargetPackage() {
        return myPackageField.getText().trim();
    }

    @Nullable
    private PsiDirectory findTargetDirectory(String packageName) {
        PsiPackage psiPackage = JavaPsiFacade.getInstance(myProject).findPackage(packageName);
        // A package that does not exist makes doAction end without moving anything, whereas
        // IntelliJ offers to create the package.
        if (psiPackage == null) {
            return null;
        }
        PsiDirectory[] directories = psiPackage.getDirectories();
        if (directories.length == 0) {
            return null;
        }
        if (myInitialTargetDirectory != null) {
            for (PsiDirectory directory : directories) {
                if (directory.equals(myInitialTargetDirectory)) {
                    return directory;
                }
            }
        }
        return directories[0];
    }

    @Override
    protected void doAction() {
        String packageName = getTargetPackage();
        PsiDirectory target = findTargetDirectory(packageName);
        if (target == null) {
            return;
        }
        WriteCommandAction.runWriteCommandAction(myProject, () -> {
            for (PsiElement element : myElementsToMove) {
                PsiFile file = element instanceof PsiClass ? element.getContainingFile()
                        : element instanceof PsiFile ? (PsiFile) element : null;
                if (file == null || target.equals(file.getContainingDirectory())) {
                    continue;
                }
                PsiElement moved = target.add(file);
                file.delete();
                if (moved instanceof PsiJavaFile) {
                    ((PsiJavaFile) moved).setPackageName(packageName);
                }
            }
        });
        if (myMoveCallback != null) {
            myMoveCallback.refactoringCompleted();
        }
    }
}
