// Stand-in for IntelliJ's com.intellij.ide.util.projectWizard.WizardInputField (not in kotlin-compiler):
// an extra field a module builder adds to the settings step: its id, label, component and value.
package com.intellij.ide.util.projectWizard;

import com.intellij.openapi.options.ConfigurationException;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class WizardInputField<T extends JComponent> {
    private final String id;
    private final String defaultValue;

    protected WizardInputField(@NotNull String id, @Nullable String defaultValue) {
        this.id = id;
        this.defaultValue = defaultValue;
    }

    @NotNull
    public String getId() {
        return id;
    }

    @Nullable
    public String getDefaultValue() {
        return defaultValue;
    }

    public abstract String getLabel();

    public abstract T getComponent();

    public abstract String getValue();

    public boolean validate() throws ConfigurationException {
        return true;
    }

    public void addToSettings(@NotNull SettingsStep settingsStep) {
        settingsStep.addSettingsField(getLabel(), getComponent());
    }
}
