// Stand-in for IntelliJ's com.intellij.diagnostic.logging.LogConfigurationPanel (not in
// kotlin-compiler): the "Logs" tab of a run configuration's editor. The host keeps no log files per
// run configuration, so the tab is an empty panel that reads and applies nothing.
package com.intellij.diagnostic.logging;

import com.intellij.openapi.options.SettingsEditor;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

public class LogConfigurationPanel<T> extends SettingsEditor<T> {
    private final JPanel panel = new JPanel();

    @Override
    protected void resetEditorFrom(@NotNull T configuration) {
    }

    @Override
    protected void applyEditorTo(@NotNull T configuration) {
    }

    @Override
    protected JComponent createEditor() {
        return panel;
    }
}
