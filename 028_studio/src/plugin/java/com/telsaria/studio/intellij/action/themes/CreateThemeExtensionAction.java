/*
 * Offers a dialog for extending one of the built-in themes halo, hover and havana that the project
 * does not have yet, then asks ThemeManager to create the chosen theme. The action is enabled in
 * the project tree when the selected file lies in the web themes module, or in the CUBA tree when
 * a ThemesSection node is selected. The dialog fills its combo box from ThemeManager's existence
 * checks and disables OK when nothing is left to extend. It creates the theme only after a second
 * confirmation.
 */
package com.telsaria.studio.intellij.action.themes;

import com.telsaria.studio.backend.msg.PmResourceBundle;
import com.telsaria.studio.backend.pm.ThemeManager;
import com.telsaria.studio.backend.util.PlatformVersion;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.intellij.action.CubaActionUtil;
import com.telsaria.studio.intellij.ui.cubatree.genericui.ThemesSection;
import com.telsaria.studio.intellij.ui.dialog.CubaDialogWrapper;
import com.telsaria.studio.intellij.ui.dialog.StudioDialogManager;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBPanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.Objects;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CreateThemeExtensionAction extends CubaThemesAction {
    public CreateThemeExtensionAction() {
        super(
                PmResourceBundle.message("ProjectNavigatorContent.createThemeExtensionButton")
        );
    }

    @Override
    protected void doActionPerformed(@NotNull AnActionEvent e, @NotNull Project project) {
        // The constructor builds all of the dialog's content through init(), so show() only
        // displays it.
        new ThemeExtensionDialog(Objects.requireNonNull(e.getProject())).show();
    }

    @Override
    protected boolean isEnabledInProjectTree(@NotNull AnActionEvent e, @NotNull Project project) {
        return CubaActionUtil.isSelectedFileFromOneOfModules(e, project, CubaModule.WEB_THEMES);
    }

    @Override
    protected boolean isEnabledInCubaTree(@NotNull AnActionEvent e, @NotNull Project project) {
        return CubaActionUtil.isOneOfNodesSelected(e, ThemesSection.class);
    }

    private class ThemeExtensionDialog extends CubaDialogWrapper {

        private Project project;
        private ThemeManager themeManager;
        private JComboBox<String> comboBox;

        /**
         * The project and ThemeManager must be assigned before init(), because init() calls
         * createCenterPanel, which reads both.
         */
        ThemeExtensionDialog(Project project) {
            super(project);
            this.project = project;
            themeManager = ThemeManager.getInstance(project);

            setTitle(PmResourceBundle.message("ThemeExtensionDialog.caption"));
            init();
        }

        @Nullable
        @Override
        protected JComponent createCenterPanel() {
            JPanel content = new JBPanel(new BorderLayout());
            content.setPreferredSize(new Dimension(250, -1));

            comboBox = new ComboBox();

            String defaultTheme;
            String additionalTheme;
            // The platform version only decides the order of the list. On 7.0 and later hover
            // comes first, otherwise halo does, and havana is always last.
            if (PlatformVersion.platform_7_0_plus(project)) {
                defaultTheme = "hover";
                additionalTheme = "halo";
            } else {
                defaultTheme = "halo";
                additionalTheme = "hover";
            }

            // Themes already present are skipped, so on a 7.0 project that already has halo the
            // list holds hover and havana.
            if (!themeManager.isThemeExists(defaultTheme)) {
                comboBox.addItem(defaultTheme);
            }
            if (!themeManager.isThemeExists(additionalTheme)) {
                comboBox.addItem(additionalTheme);
            }
            if (!themeManager.isThemeExists("havana")) {
                comboBox.addItem("havana");
            }

            JLabel themesLabel = new JBLabel();
            if (comboBox.getItemCount() > 0) {
                content.add(comboBox, BorderLayout.CENTER);
                themesLabel.setText(PmResourceBundle.message("ThemeExtensionDialog.selectThemeToExtend"));
            } else {
                themesLabel.setText(PmResourceBundle.message("ThemeExtensionDialog.allThemesExtended"));
                // With an empty list OK is disabled, so doOKAction never runs without a selected
                // theme name.
                myOKAction.setEnabled(false);
            }

            content.add(themesLabel, BorderLayout.NORTH);

            return content;
        }

        @Override
        protected void doOKAction() {
            String themeName = (String) comboBox.getSelectedItem();

            boolean confirm = StudioDialogManager.buildConfirmDialog(project)
                    .setTextAsHtml(
                            PmResourceBundle.message("ThemeExtensionDialog.createThemeExtensionConfirm", themeName)
                    )
                    .build()
                    .showAndGet();
            // If the user declines, super.doOKAction is not called and the dialog stays open so
            // another choice can be made.
            if (confirm) {
                themeManager.createTheme(themeName, null);
                super.doOKAction();
            }
        }
    }
}
