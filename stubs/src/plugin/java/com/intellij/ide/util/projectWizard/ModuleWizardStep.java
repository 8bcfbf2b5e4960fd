// Stand-in for IntelliJ's com.intellij.ide.util.projectWizard.ModuleWizardStep (not in
// kotlin-compiler): a step of the new-module wizard: its component, its check and how it writes its
// input to the model; the wizard calls these hooks of the code's steps.
package com.intellij.ide.util.projectWizard;

import com.intellij.openapi.options.ConfigurationException;

import javax.swing.JComponent;

import org.jetbrains.annotations.Nullable;

public abstract class ModuleWizardStep {
    public static final ModuleWizardStep[] EMPTY_ARRAY = new ModuleWizardStep[0];

    public abstract JComponent getComponent();

    public abstract void updateDataModel();

    public boolean validate() throws ConfigurationException {
        return true;
    }

    public void updateStep() {
    }

    public void onStepLeaving() {
    }

    public void disposeUIResources() {
    }

    @Nullable
    public JComponent getPreferredFocusedComponent() {
        return null;
    }
}
