// Stand-in for IntelliJ's com.intellij.ide.util.projectWizard.SettingsStep (not in kotlin-compiler):
// the wizard's settings step, which module builders add fields to and read the module name from.
package com.intellij.ide.util.projectWizard;

import javax.swing.JComponent;
import javax.swing.JTextField;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface SettingsStep {
    WizardContext getContext();

    void addSettingsField(@NotNull String label, @NotNull JComponent field);

    void addSettingsComponent(@NotNull JComponent component);

    @Nullable
    JTextField getModuleNameField();
}
