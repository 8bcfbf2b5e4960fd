// Stand-in for IntelliJ's com.intellij.openapi.options.newEditor.SettingsDialogFactory (not in
// kotlin-compiler): a dialog that shows the selected settings page (else the first page of the
// groups); OK applies it, and a ConfigurationException it throws is shown and keeps the dialog open.
package com.intellij.openapi.options.newEditor;

import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurableGroup;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.ValidationInfo;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SettingsDialogFactory {
    private static final SettingsDialogFactory INSTANCE = new SettingsDialogFactory();

    public static SettingsDialogFactory getInstance() {
        return INSTANCE;
    }

    /**
     * The filter argument is ignored and only one page is shown, unlike IntelliJ, whose settings
     * dialog shows the tree of all groups and puts the filter in its search field.
     */
    @NotNull
    public DialogWrapper create(Project project, @NotNull ConfigurableGroup[] groups,
                                @Nullable Configurable configurable, @Nullable String filter) {
        Configurable page = configurable;
        for (int i = 0; page == null && i < groups.length; i++) {
            if (groups[i].getConfigurables().length > 0) {
                page = groups[i].getConfigurables()[0];
            }
        }
        Configurable shown = page;
        DialogWrapper dialog = new DialogWrapper(project) {
            @Nullable
            @Override
            protected JComponent createCenterPanel() {
                if (shown == null) {
                    return null;
                }
                JComponent component = shown.createComponent();
                shown.reset();
                return component;
            }

            @Nullable
            @Override
            protected ValidationInfo doValidate() {
                try {
                    if (shown != null && shown.isModified()) {
                        shown.apply();
                    }
                    return null;
                } catch (ConfigurationException e) {
                    return new ValidationInfo(e.getMessage());
                }
            }
        };
        dialog.setTitle(shown == null ? "Settings" : shown.getDisplayName());
        return dialog;
    }
}
