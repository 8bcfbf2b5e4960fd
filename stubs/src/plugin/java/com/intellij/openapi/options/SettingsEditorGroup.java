// Stand-in for IntelliJ's com.intellij.openapi.options.SettingsEditorGroup (not in kotlin-compiler):
// named settings editors shown as tabs; reset and apply go to each of them in turn.
package com.intellij.openapi.options;

import com.intellij.openapi.util.Pair;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JTabbedPane;

import org.jetbrains.annotations.NotNull;

public class SettingsEditorGroup<T> extends SettingsEditor<T> {
    private final List<Pair<String, SettingsEditor<T>>> editors = new ArrayList<>();

    /**
     * This stub only records the pair; IntelliJ also registers the added editor with the Disposer
     * under this group.
     */
    public void addEditor(String name, SettingsEditor<T> editor) {
        editors.add(Pair.create(name, editor));
    }

    @NotNull
    public List<Pair<String, SettingsEditor<T>>> getEditors() {
        return editors;
    }

    @Override
    protected void resetEditorFrom(@NotNull T s) {
        for (Pair<String, SettingsEditor<T>> editor : editors) {
            editor.second.resetFrom(s);
        }
    }

    @Override
    protected void applyEditorTo(@NotNull T s) throws ConfigurationException {
        for (Pair<String, SettingsEditor<T>> editor : editors) {
            editor.second.applyTo(s);
        }
    }

    @NotNull
    @Override
    protected JComponent createEditor() {
        JTabbedPane tabs = new JTabbedPane();
        for (Pair<String, SettingsEditor<T>> editor : editors) {
            tabs.addTab(editor.first, editor.second.getComponent());
        }
        return tabs;
    }
}
