/*
 * A themes action that opens a dialog for making a custom theme from a chosen base theme. The
 * action is enabled in the project tree when the selected file belongs to the web themes module.
 * It is enabled in the CUBA tree when the themes section is selected. The inner dialog builds a
 * name field and a base theme combo box and checks the name on validation. On OK it asks for
 * confirmation, then has ThemeManager create the theme and closes. One ThemeManager instance,
 * fetched when the dialog is built, serves both the existence check and the creation.
 */
package com.telsaria.studio.intellij.action.themes;

import com.telsaria.studio.backend.msg.PmResourceBundle;
import com.telsaria.studio.backend.pm.ThemeManager;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.intellij.action.CubaActionUtil;
import com.telsaria.studio.intellij.ui.StudioMigLayout;
import com.telsaria.studio.intellij.ui.cubatree.genericui.ThemesSection;
import com.telsaria.studio.intellij.ui.dialog.CubaDialogWrapper;
import com.telsaria.studio.intellij.ui.dialog.StudioDialogManager;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBPanel;
import com.intellij.ui.components.JBTextField;

import java.awt.Dimension;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.telsaria.studio.backend.util.PlatformVersion.platform_7_0_plus;

public class CreateCustomThemeAction extends CubaThemesAction {

    public CreateCustomThemeAction() {
        super(PmResourceBundle.message("ProjectNavigatorContent.createCustomThemeButton"));
    }

    @Override
    protected void doActionPerformed(@NotNull AnActionEvent e, @NotNull Project project) {
        // The project is taken from the event rather than the parameter, and requireNonNull throws
        // if the event carries none.
        new CustomThemeCreationDialog(Objects.requireNonNull(e.getProject()))
                .show();
    }

    @Override
    protected boolean isEnabledInProjectTree(@NotNull AnActionEvent e, @NotNull Project project) {
        return CubaActionUtil.isSelectedFileFromOneOfModules(e, project, CubaModule.WEB_THEMES);
    }

    @Override
    protected boolean isEnabledInCubaTree(@NotNull AnActionEvent e, @NotNull Project project) {
        return CubaActionUtil.isOneOfNodesSelected(e, ThemesSection.class);
    }

    class CustomThemeCreationDialog extends CubaDialogWrapper {
        private Project project;
        private ThemeManager themeManager;

        private JTextField themeNameField;
        private JComboBox<String> baseThemeField;

        CustomThemeCreationDialog(Project project) {
            super(project);
            this.project = project;
            themeManager = ThemeManager.getInstance(project);
            this.setTitle(PmResourceBundle.message("CustomThemeCreationDialog.caption"));
            // init builds the content through createCenterPanel, so the two fields stay null until
            // this call, and doValidate and doOKAction rely on them.
            init();
        }

        @Nullable
        @Override
        protected String getStudioHelpId() {
            return "#generic_ui_themes";
        }

        @Nullable
        @Override
        protected JComponent createCenterPanel() {
            JBPanel dialogContent = new JBPanel(new StudioMigLayout(new LC().insets("0px")));
            dialogContent.setPreferredSize(new Dimension(400, -1));

            dialogContent.add(new JBLabel(PmResourceBundle.message("CustomThemeCreationDialog.themeName")));
            themeNameField = new JBTextField();
            dialogContent.add(themeNameField, new CC().wrap().growX().width("100%"));

            dialogContent.add(new JBLabel(PmResourceBundle.message("CustomThemeCreationDialog.baseTheme")));
            baseThemeField = new ComboBox<>();
            // The order of these two items depends on platform_7_0_plus; the first item added
            // becomes the combo's default selection, so "hover" is preselected when it holds and
            // "halo" otherwise.
            baseThemeField.addItem(platform_7_0_plus(project) ? "hover" : "halo");
            baseThemeField.addItem(platform_7_0_plus(project) ? "halo" : "hover");
            baseThemeField.addItem("havana");
            dialogContent.add(baseThemeField, new CC().wrap().growX().width("100%"));

            return dialogContent;
        }

        @Nullable
        @Override
        protected ValidationInfo doValidate() {
            // The checks run in order: blank name, name already taken, then pattern; the first
            // failure is reported, so a taken name is reported as taken even if it would fail the
            // pattern.
            String themeName = themeNameField.getText();
            if (StringUtils.isBlank(themeName)) {
                return new ValidationInfo(PmResourceBundle.message("CustomThemeCreationDialog.requiredField"), themeNameField);
            }
            if (themeManager.isThemeExists(themeName)) {
                return new ValidationInfo(PmResourceBundle.message("CustomThemeCreationDialog.themeNameExists", themeName));
            }
            // Accepts runs of word characters joined by single hyphens: "my-theme" and "dark_2"
            // pass, while "my--theme", "-dark" and "my theme" fail.
            Matcher matcher = Pattern.compile("\\w+(-\\w+)*").matcher(themeName);
            if (!matcher.matches()) {
                return new ValidationInfo(PmResourceBundle.message("CustomThemeCreationDialog.invalidThemeName"), themeNameField);
            }
            // Null tells the dialog the input is valid.
            return null;
        }

        @Override
        protected void doOKAction() {
            // Nothing happens while the OK action is disabled.
            if (getOKAction().isEnabled()) {
                String themeName = themeNameField.getText();
                boolean confirm = StudioDialogManager.buildConfirmDialog(project)
                        .setTextAsHtml(PmResourceBundle.message("CustomThemeCreationDialog.createCustomThemeConfirm", themeName))
                        .build()
                        .showAndGet();
                // If the user declines, the dialog stays open with its input kept.
                if (confirm) {
                    // The combo always holds three items with one selected by default, so the
                    // selected item is a base theme name.
                    themeManager.createTheme(themeName, (String) baseThemeField.getSelectedItem());
                    close(0);
                }
            }
        }
    }
}
