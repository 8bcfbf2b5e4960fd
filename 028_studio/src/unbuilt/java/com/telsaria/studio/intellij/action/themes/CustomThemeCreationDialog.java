/*
 * Collects a new theme name and a base theme, checks the name, asks the user to confirm, then has
 * ThemeManager create the theme from that base. DialogWrapper builds the fields through
 * createCenterPanel during init(), so init() must run after project and themeManager are set.
 * doValidate then reads the name field to decide whether OK may proceed. doOKAction reads both
 * fields and closes the dialog only once the user confirms.
 */
package com.telsaria.studio.intellij.action.themes;

import com.telsaria.studio.backend.msg.PmResourceBundle;
import com.telsaria.studio.backend.pm.ThemeManager;
import com.telsaria.studio.backend.util.PlatformVersion;
import com.telsaria.studio.intellij.ui.dialog.StudioDialogManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBPanel;
import com.intellij.ui.components.JBTextField;

import java.awt.Dimension;
import java.util.regex.Pattern;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.Nullable;

class CustomThemeCreationDialog extends DialogWrapper {

    private Project project;
    private ThemeManager themeManager;
    private JTextField themeNameField;
    private JComboBox<String> baseThemeField;
    final CreateCustomThemeAction action;

    CustomThemeCreationDialog(CreateCustomThemeAction action, Project project) {
        super(project);
        this.action = action;
        this.project = project;
        this.themeManager = ThemeManager.getInstance(project);
        setTitle(PmResourceBundle.message("CustomThemeCreationDialog.caption"));
        init();
    }

    @Nullable
    @Override
    protected JComponent createCenterPanel() {
        JPanel panel = new JBPanel(new MigLayout());
        panel.setPreferredSize(new Dimension(400, -1));

        panel.add(new JBLabel(PmResourceBundle.message("CustomThemeCreationDialog.themeName")));
        themeNameField = new JBTextField();
        panel.add(themeNameField, "wrap, growx, width 100%");

        panel.add(new JBLabel(PmResourceBundle.message("CustomThemeCreationDialog.baseTheme")));
        baseThemeField = new ComboBox();
        // The first item added becomes the default selection, so the platform check decides the
        // default base: "hover" on 7.0 and later, "halo" before that.
        baseThemeField.addItem(PlatformVersion.platform_7_0_plus(project) ? "hover" : "halo");
        baseThemeField.addItem(PlatformVersion.platform_7_0_plus(project) ? "halo" : "hover");
        baseThemeField.addItem("havana");
        panel.add(baseThemeField, "wrap, growx, width 100%");

        return panel;
    }

    @Nullable
    @Override
    protected ValidationInfo doValidate() {
        String themeName = themeNameField.getText();
        if (StringUtils.isBlank(themeName)) {
            return new ValidationInfo(PmResourceBundle.message("CustomThemeCreationDialog.requiredField"), themeNameField);
        } else if (themeManager.isThemeExists(themeName)) {
            return new ValidationInfo(PmResourceBundle.message("CustomThemeCreationDialog.themeNameExists", themeName));
        } else if (!Pattern.compile("\\w+(-\\w+)*").matcher(themeName).matches()) {
            return new ValidationInfo(PmResourceBundle.message("CustomThemeCreationDialog.invalidThemeName"), themeNameField);
        }

        // Null means the name passed every check.
        return null;
    }

    @Override
    protected void doOKAction() {
        if (getOKAction().isEnabled()) {
            String themeName = themeNameField.getText();
            boolean confirm = StudioDialogManager.createConfirmDialog(project,
                    PmResourceBundle.message("CustomThemeCreationDialog.createCustomThemeConfirm", themeName))
                    .showAndGet();
            if (confirm) {
                // Only strings are added to the combo box, so the selected item is always a
                // String.
                String baseThemeName = (String) baseThemeField.getSelectedItem();
                themeManager.createTheme(themeName, baseThemeName);

                // The dialog closes only after confirmation. Declining leaves it open so the name
                // or base can be changed.
                close(OK_EXIT_CODE);
            }
        }
    }
}
