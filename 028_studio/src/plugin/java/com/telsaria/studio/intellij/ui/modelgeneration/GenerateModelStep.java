/*
 * Base for the pages of the model generation wizard. Each step holds the project and the owning
 * wizard, and it has no icon and no preferred focus component by default. Subclasses must supply
 * validation and the commit done on moving forward. Going back and disposal do nothing unless
 * overridden.
 */
package com.telsaria.studio.intellij.ui.modelgeneration;

import com.intellij.ide.wizard.CommitStepException;
import com.intellij.ide.wizard.Step;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;

import javax.annotation.Nullable;
import javax.swing.Icon;
import javax.swing.JComponent;

public abstract class GenerateModelStep implements Step, Disposable {

    protected GenerateModelWizard wizard;

    public Project project;

    public GenerateModelStep(Project project, GenerateModelWizard wizard) {
        this.project = project;
        this.wizard = wizard;
    }

    public void commitOnPreviousAction() {
    }

    /**
     * Commits the step input when switching to the next step.
     */
    public abstract void commitOnNextAction(boolean canProceedByInvalid) throws CommitStepException;

    /**
     * Final and only delegates to commitOnNextAction, so a subclass changes the forward commit in
     * that one method.
     */
    public final void _commit(boolean canProceedByInvalid) throws CommitStepException {
        commitOnNextAction(canProceedByInvalid);
    }

    @Nullable
    @Override
    public Icon getIcon() {
        return null;
    }

    @Nullable
    @Override
    public JComponent getPreferredFocusedComponent() {
        return null;
    }

    /**
     * The wizard's canGoNext asks the current step through this method, so it decides whether Next
     * is enabled.
     */
    public abstract boolean inputIsValid();

    @Override
    public void dispose() {

    }

}
