// Stand-in for IntelliJ's com.intellij.refactoring.BaseRefactoringProcessor (not in kotlin-compiler): run finds the usages, runs the prepare-successful callback, then performs the refactoring in a write command named by getCommandName.
package com.intellij.refactoring;

import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.project.Project;
import com.intellij.usageView.UsageInfo;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class BaseRefactoringProcessor implements Runnable {
    @NotNull
    protected final Project myProject;
    private Runnable myPrepareSuccessfulSwingThreadCallback;
    /**
     * run never reads this flag, so no usage preview is ever shown, unlike IntelliJ, where a
     * preview request opens the usage view before anything changes.
     */
    private boolean myPreviewUsages;

    protected BaseRefactoringProcessor(@NotNull Project project) {
        this(project, null);
    }

    protected BaseRefactoringProcessor(@NotNull Project project, @Nullable Runnable prepareSuccessfulCallback) {
        myProject = project;
        myPrepareSuccessfulSwingThreadCallback = prepareSuccessfulCallback;
    }

    @NotNull
    protected abstract UsageInfo[] findUsages();

    protected abstract void performRefactoring(@NotNull UsageInfo[] usages);

    @NotNull
    protected String getCommandName() {
        return getClass().getSimpleName();
    }

    protected boolean preprocessUsages(@NotNull UsageInfo[][] usages) {
        return true;
    }

    public void setPrepareSuccessfulSwingThreadCallback(Runnable prepareSuccessfulSwingThreadCallback) {
        myPrepareSuccessfulSwingThreadCallback = prepareSuccessfulSwingThreadCallback;
    }

    public void setPreviewUsages(boolean isPreviewUsages) {
        myPreviewUsages = isPreviewUsages;
    }

    public boolean isPreviewUsages() {
        return myPreviewUsages;
    }

    @Override
    public void run() {
        UsageInfo[][] usages = {findUsages()};
        if (!preprocessUsages(usages)) {
            return;
        }
        if (myPrepareSuccessfulSwingThreadCallback != null) {
            myPrepareSuccessfulSwingThreadCallback.run();
        }
        UsageInfo[] found = usages[0];
        WriteCommandAction.runWriteCommandAction(myProject, getCommandName(), null, () -> performRefactoring(found));
    }
}
