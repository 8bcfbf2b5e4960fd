// Stand-in for IntelliJ's com.intellij.refactoring.ui.RefactoringDialog (not in kotlin-compiler): a dialog whose OK runs the code's doAction, which hands a refactoring processor to invokeRefactoring.
package com.intellij.refactoring.ui;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.refactoring.BaseRefactoringProcessor;

import org.jetbrains.annotations.NotNull;

public abstract class RefactoringDialog extends DialogWrapper {
    protected final Project myProject;
    private boolean myActionPerformed;

    protected RefactoringDialog(@NotNull Project project, boolean canBeParent) {
        super(project);
        myProject = project;
    }

    public boolean isPreviewUsages() {
        return false;
    }

    protected boolean areButtonsValid() {
        return true;
    }

    protected abstract void doAction();

    protected void doOKAction() {
        performOkAction();
    }

    /** Runs the dialog's action once for an accepted OK (the host's plain dialog closes on OK without running it). */
    public void performOkAction() {
        if (!myActionPerformed && areButtonsValid()) {
            myActionPerformed = true;
            doAction();
        }
    }

    protected void invokeRefactoring(BaseRefactoringProcessor processor) {
        processor.setPreviewUsages(isPreviewUsages());
        processor.run();
    }
}
