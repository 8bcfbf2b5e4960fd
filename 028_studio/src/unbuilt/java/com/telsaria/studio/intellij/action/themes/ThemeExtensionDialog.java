/*
 * Offers the built-in theme names that the project does not yet have as themes, confirms the
 * choice, then creates a theme under that name with no base. createCenterPanel fills the list by
 * asking ThemeManager about each name, and disables OK when nothing is left. doOKAction relies on
 * that list, so init() must run after themeManager is assigned.
 */
package com.telsaria.studio.intellij.action.themes;

import com.telsaria.studio.backend.msg.PmResourceBundle;
import com.telsaria.studio.backend.pm.ThemeManager;
import com.telsaria.studio.backend.util.PlatformVersion;
import com.telsaria.studio.intellij.ui.dialog.StudioDialogManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBPanel;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.Nullable;

class ThemeExtensionDialog extends DialogWrapper {

    private Project project;
    private ThemeManager themeManager;
    private JComboBox<String> comboBox;
    final CreateThemeExtensionAction action;

    ThemeExtensionDialog(CreateThemeExtensionAction action, Project project) {
        super(project);
        this.action = action;
        this.project = project;
        this.themeManager = ThemeManager.getInstance(project);
        setTitle(PmResourceBundle.message("ThemeExtensionDialog.caption"));
        init();
    }

    @Nullable
    @Override
    protected JComponent createCenterPanel() {
        JPanel panel = new JBPanel(new BorderLayout());
        panel.setPreferredSize(new Dimension(250, -1));

        comboBox = new ComboBox();
        // On older platforms hoverTheme holds "halo" and haloTheme holds "hover", so the version
        // decides which name is listed first.
        String hoverTheme = PlatformVersion.platform_7_0_plus(project) ? "hover" : "halo";
        String haloTheme = PlatformVersion.platform_7_0_plus(project) ? "halo" : "hover";
        // Only names that do not exist yet are offered. For example, if "havana" already exists,
        // the list holds the other two.
        if (!themeManager.isThemeExists(hoverTheme)) {
            comboBox.addItem(hoverTheme);
        }
        if (!themeManager.isThemeExists(haloTheme)) {
            comboBox.addItem(haloTheme);
        }
        if (!themeManager.isThemeExists("havana")) {
            comboBox.addItem("havana");
        }

        JLabel label = new JBLabel();
        if (comboBox.getItemCount() > 0) {
            panel.add(comboBox, BorderLayout.CENTER);
            label.setText(PmResourceBundle.message("ThemeExtensionDialog.selectThemeToExtend"));
        } else {
            label.setText(PmResourceBundle.message("ThemeExtensionDialog.allThemesExtended"));
            // With an empty list, getSelectedItem() would return null, so OK is disabled rather
            // than letting a null name reach doOKAction.
            myOKAction.setEnabled(false);
        }
        panel.add(label, BorderLayout.NORTH);

        return panel;
    }

    @Override
    protected void doOKAction() {
        String selectedTheme = (String) comboBox.getSelectedItem();
        boolean confirm = StudioDialogManager.createConfirmDialog(project,
                PmResourceBundle.message("ThemeExtensionDialog.createThemeExtensionConfirm", selectedTheme))
                .showAndGet();
        if (confirm) {
            // A null base is passed here, whereas the custom theme dialog passes the chosen base.
            themeManager.createTheme(selectedTheme, null);

            // The dialog closes with the OK code only after confirmation. Declining keeps it open.
            super.doOKAction();
        }
    }
}
