/*
 * Lets the user pick a built-in theme to extend. The combo lists the three built-in names, in an
 * order that depends on the platform version, minus any theme the project already has. If none are
 * left, an explanatory message replaces the combo and OK is disabled. A confirmed OK closes the
 * dialog, and `showAndGetResult` returns the selected name, or null on cancel.
 */
package com.telsaria.studio.intellij.action.themes;

import com.telsaria.studio.backend.msg.AppResourceBundle;
import com.telsaria.studio.backend.msg.PmResourceBundle;
import com.telsaria.studio.backend.pm.ThemeManager;
import com.telsaria.studio.backend.util.PlatformVersion;
import com.telsaria.studio.intellij.ui.SSwingUtilKt;
import com.telsaria.studio.intellij.ui.dialog.CubaDialogWrapper;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.openapi.ui.Messages;
import com.intellij.ui.components.JBLabel;
import com.intellij.util.ui.components.BorderLayoutPanel;

import javax.swing.JComponent;
import javax.swing.JLabel;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nullable;

@SuppressWarnings("unchecked")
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
        // On platform 7.0 or later "hover" is listed first, and before that "halo". The first
        // remaining item is selected by default.
        String[] defaultThemes = PlatformVersion.platform_7_0_plus(project) ?
                new String[]{"hover", "halo", "havana"} :
                new String[]{"halo", "hover", "havana"};
        // Themes that already exist are removed. For example, on 7.0+ with "halo" present, the
        // combo holds "hover" and "havana".
        comboBox = new ComboBox<>(StreamEx.of(defaultThemes)
                .remove(themeManager::isThemeExists)
                .toArray(String.class));
        JLabel message = new JBLabel();
        if (comboBox.getItemCount() > 0) {
            panel.addToCenter(comboBox);
            message.setText(PmResourceBundle.message("ThemeExtensionDialog.selectThemeToExtend"));
        } else {
            message.setText(PmResourceBundle.message("ThemeExtensionDialog.allThemesExtended"));
            // With OK disabled, the confirmation in `doOKAction` is skipped, so the only way to
            // close the dialog is to cancel, and `showAndGetResult` then returns null.
            getOKAction().setEnabled(false);
        }
        panel.addToTop(message);
        return panel;
    }

    @Override
    protected void doOKAction() {
        if (getOKAction().isEnabled()) {
            // The confirmation names the theme selected in the combo. The dialog closes with OK
            // only when the user confirms, and otherwise it stays open.
            if (Messages.OK == Messages.showOkCancelDialog(
                    project,
                    PmResourceBundle.message("ThemeExtensionDialog.createThemeExtensionConfirm", SSwingUtilKt.getSelectedItemTyped(comboBox)),
                    AppResourceBundle.message("ConfirmDialog.title"),
                    Messages.OK_BUTTON,
                    Messages.CANCEL_BUTTON,
                    Messages.getQuestionIcon()
            )) {
                close(OK_EXIT_CODE);
            }
        }
    }

    @Nullable
    public String showAndGetResult() {
        return showAndGet() ? SSwingUtilKt.getSelectedItemTyped(comboBox) : null;
    }
}
