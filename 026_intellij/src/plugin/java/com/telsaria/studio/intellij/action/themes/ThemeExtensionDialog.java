/*
 * Dialog that lets the user pick a theme to extend. The candidates are the three built-in theme
 * names, in an order that depends on the platform version, minus those the theme manager reports
 * as existing. Theme names read from the web module's cuba.themeConfig properties are added,
 * except the built-in names. If no candidate is left, the dialog says so and disables OK.
 * Otherwise a confirmation prompt guards closing, and showAndGetResult returns the chosen name or
 * null.
 */
package com.telsaria.studio.intellij.action.themes;

import com.telsaria.studio.backend.StudioRegex;
import com.telsaria.studio.backend.metadata.context.AppPropertiesFacade;
import com.telsaria.studio.backend.msg.AppResourceBundle;
import com.telsaria.studio.backend.msg.PmResourceBundle;
import com.telsaria.studio.backend.pm.ThemeManager;
import com.telsaria.studio.backend.util.PlatformVersion;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.intellij.ui.SSwingUtilKt;
import com.telsaria.studio.intellij.ui.dialog.CubaDialogWrapper;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.openapi.ui.Messages;
import com.intellij.ui.components.JBLabel;
import com.intellij.util.ui.components.BorderLayoutPanel;

import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nullable;

class ThemeExtensionDialog extends CubaDialogWrapper {
    private final Project project;
    private final ThemeManager themeManager;

    private ComboBox<String> comboBox;

    ThemeExtensionDialog(Project project, ThemeManager themeManager) {
        super(project);
        this.project = project;
        this.themeManager = themeManager;
        setTitle(PmResourceBundle.message("ThemeExtensionDialog.caption"));
        init();
    }

    @Nullable
    @Override
    protected JComponent createCenterPanel() {
        BorderLayoutPanel panel = new BorderLayoutPanel().withPreferredWidth(250);

        List<String> baseThemes =
                PlatformVersion.platform_7_0_plus(project)
                        ? Arrays.asList("hover", "halo", "havana")
                        : Arrays.asList("halo", "hover", "havana");

        // Built-ins that already exist are left out. For example, if halo exists on 7.0 or later,
        // the list starts hover, havana.
        comboBox = new ComboBox<>(
                StreamEx.of(baseThemes)
                        .remove(themeManager::isThemeExists)
                        .toArray(String[]::new));

        // Config themes are not checked with isThemeExists. They are only compared against the
        // three built-in names, whether or not those names were removed above.
        StreamEx.of(AppPropertiesFacade.getInstance(project)
                .getProperties(CubaModule.WEB, "cuba.themeConfig"))
                .filter(prop -> StudioRegex.THEME_CONFIG.matcher(prop).matches())
                .map(themeManager::getThemeNameFromConfig)
                .remove(baseThemes::contains)
                .forEach(comboBox::addItem);

        JLabel label = new JBLabel();
        // The combo box is added to the panel only when it has at least one entry.
        if (0 < comboBox.getItemCount()) {
            panel.addToCenter(comboBox);
            label.setText(PmResourceBundle.message("ThemeExtensionDialog.selectThemeToExtend"));
        } else {
            label.setText(PmResourceBundle.message("ThemeExtensionDialog.allThemesExtended"));
            // With OK disabled, doOKAction does nothing, so the dialog can only be cancelled and
            // showAndGetResult returns null.
            getOKAction().setEnabled(false);
        }
        panel.addToTop(label);

        return panel;
    }

    @Override
    protected void doOKAction() {
        // Declining the confirmation keeps the dialog open. Accepting it closes the dialog with
        // OK_EXIT_CODE.
        if (getOKAction().isEnabled()) {
            String title = PmResourceBundle.message("ThemeExtensionDialog.createThemeExtensionConfirm",
                    SSwingUtilKt.getSelectedItemTyped(comboBox));
            if (Messages.OK == Messages.showOkCancelDialog(project, title,
                    AppResourceBundle.message("ConfirmDialog.title"),
                    "OK","Cancel", Messages.getQuestionIcon())) {
                close(OK_EXIT_CODE);
            }
        }
    }

    @Nullable
    public String showAndGetResult() {
        // The selection is read after closing. An empty list cannot reach this branch, because OK
        // is disabled in that case.
        return showAndGet() ? SSwingUtilKt.getSelectedItemTyped(comboBox) : null;
    }
}
