// Stand-in for IntelliJ's com.intellij.openapi.options.SettingsEditor (IDE platform, not in
// kotlin-compiler): an editor of settings (borrowed minimal, for LogConfigurationPanel): it resets
// from and applies to the settings and makes its component once.
package com.intellij.openapi.options;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

public abstract class SettingsEditor<Settings> {
    private JComponent component;

    protected abstract void resetEditorFrom(@NotNull Settings s);

    protected abstract void applyEditorTo(@NotNull Settings s) throws ConfigurationException;

    protected abstract JComponent createEditor();

    public final void applyTo(@NotNull Settings s) throws ConfigurationException {
        applyEditorTo(s);
    }

    public final JComponent getComponent() {
        if (component == null) {
            component = createEditor();
        }
        return component;
    }
}
