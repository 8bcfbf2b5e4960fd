// Stand-in for IntelliJ's com.intellij.openapi.options.SettingsEditor (not in kotlin-compiler): an
// editor of settings of type S; resetFrom and applyTo hand the settings to the subclass's own
// resetEditorFrom and applyEditorTo, and getComponent builds its editor once.
package com.intellij.openapi.options;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

public abstract class SettingsEditor<Settings> {
    private JComponent component;

    protected abstract void resetEditorFrom(@NotNull Settings s);

    protected abstract void applyEditorTo(@NotNull Settings s) throws ConfigurationException;

    @NotNull
    protected abstract JComponent createEditor();

    public final void resetFrom(@NotNull Settings s) {
        resetEditorFrom(s);
    }

    public final void applyTo(@NotNull Settings s) throws ConfigurationException {
        applyEditorTo(s);
    }

    @NotNull
    public final JComponent getComponent() {
        if (component == null) {
            component = createEditor();
        }
        return component;
    }
}
