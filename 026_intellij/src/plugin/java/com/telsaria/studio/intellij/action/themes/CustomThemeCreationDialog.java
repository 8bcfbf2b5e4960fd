/*
 * Modal dialog that collects a custom theme's name and the theme it builds on. The base theme list
 * starts with three built-in themes, whose order depends on the platform version, and then adds
 * themes read from the web module's cuba.themeConfig properties. doValidate checks the name, OK
 * asks for confirmation before closing, and showAndGetResult returns the name and selected base
 * theme as a pair, or null when the dialog is dismissed.
 */
package com.telsaria.studio.intellij.action.themes;

import com.google.common.collect.ImmutableSet;
import com.telsaria.studio.common.Pair;
import com.telsaria.studio.backend.StudioRegex;
import com.telsaria.studio.backend.metadata.context.AppPropertiesFacade;
import com.telsaria.studio.backend.msg.AppResourceBundle;
import com.telsaria.studio.backend.msg.PmResourceBundle;
import com.telsaria.studio.backend.pm.BaseThemeModel;
import com.telsaria.studio.backend.pm.ThemeManager;
import com.telsaria.studio.backend.util.PlatformVersion;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.intellij.ui.SSwingUtilKt;
import com.telsaria.studio.intellij.ui.StudioMigPanel;
import com.telsaria.studio.intellij.ui.dialog.CubaDialogWrapper;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBTextField;

import java.util.Set;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.layout.CC;

import one.util.streamex.StreamEx;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;

class CustomThemeCreationDialog extends CubaDialogWrapper {
    /**
     * Config themes with any of these names are dropped, whatever their path, so the built-in
     * entries are not listed twice.
     */
    private static final Set<String> DEFAULT_THEMES = ImmutableSet.of("hover", "havana", "halo");

    private Project project;
    private ThemeManager themeManager;

    /**
     * Both fields are created in createCenterPanel. doValidate, doOKAction and showAndGetResult
     * read them later.
     */
    private JTextField themeNameField;
    private JComboBox<BaseThemeModel> baseThemeField;

    CustomThemeCreationDialog(Project project, ThemeManager themeManager) {
        super(project);
        this.project = project;
        this.themeManager = themeManager;
        setTitle(PmResourceBundle.message("CustomThemeCreationDialog.caption"));
        // init() must come after project and themeManager are set, because it builds the center
        // panel, which reads both of them.
        init();
    }

    @Override
    protected @Nullable String getStudioHelpId() {
        return "#generic_ui_themes";
    }

    @Nullable
    @Override
    protected JComponent createCenterPanel() {
        JPanel panel = new StudioMigPanel().withPreferredWidth(400);

        panel.add(new JBLabel(PmResourceBundle.message("CustomThemeCreationDialog.themeName")));
        themeNameField = new JBTextField();
        panel.add(themeNameField, new CC().wrap().growX().width("100%"));

        panel.add(new JBLabel(PmResourceBundle.message("CustomThemeCreationDialog.baseTheme")));
        // On platform 7.0 and later, hover comes first and so is preselected. Earlier versions
        // start with halo.
        StreamEx<String> classicBaseThemes =
                PlatformVersion.platform_7_0_plus(project)
                        ? StreamEx.of("hover", "halo", "havana")
                        : StreamEx.of("halo", "hover", "havana");
        // All built-in base themes share the base path "com/telsaria/cuba".
        BaseThemeModel[] defaultThemes = classicBaseThemes
                .map(theme -> new BaseThemeModel("com/telsaria/cuba", theme))
                .toArray(BaseThemeModel[]::new);

        baseThemeField = new ComboBox<>(defaultThemes);

        // Each matching property value becomes a base theme whose path is the value up to its last
        // slash and whose name comes from the theme manager. For example, "a/b/c" gives the path
        // "a/b". A value without a slash keeps the whole string as its path.
        StreamEx.of(AppPropertiesFacade.getInstance(project)
                .getProperties(CubaModule.WEB, "cuba.themeConfig"))
                .filter(prop -> StudioRegex.THEME_CONFIG.matcher(prop).matches())
                .map(themeName -> new BaseThemeModel(StringUtils.substringBeforeLast(themeName, "/"),
                        themeManager.getThemeNameFromConfig(themeName)))
                .remove(theme -> DEFAULT_THEMES.contains(theme.getName()))
                .forEach(baseThemeField::addItem);

        panel.add(baseThemeField, new CC().wrap().growX().width("100%"));

        return panel;
    }

    @Nullable
    @Override
    protected ValidationInfo doValidate() {
        // The checks run in a fixed order: blank name, then name pattern, then an existing theme.
        // The first failure is the one reported.
        String themeName = themeNameField.getText();
        if (StringUtil.isEmptyOrSpaces(themeName)) {
            return new ValidationInfo(PmResourceBundle.message("CustomThemeCreationDialog.requiredField"), themeNameField);
        }

        if (!StudioRegex.THEME_NAME.matcher(themeName).matches())
            return new ValidationInfo(PmResourceBundle.message("CustomThemeCreationDialog.invalidThemeName"), themeNameField);
        if (themeManager.isThemeExists(themeName)) {
            // Unlike the two checks above, this message is not attached to the name field.
            return new ValidationInfo(PmResourceBundle.message("CustomThemeCreationDialog.themeNameExists", themeName));
        }
        return null;
    }

    @Override
    protected void doOKAction() {
        // Nothing happens while validation keeps OK disabled.
        if (getOKAction().isEnabled()) {
            String title = PmResourceBundle.message("CustomThemeCreationDialog.createCustomThemeConfirm", themeNameField.getText());
            // Declining the confirmation leaves the dialog open, so the user can change the name
            // or cancel.
            if (Messages.OK == Messages.showOkCancelDialog(project, title,
                    AppResourceBundle.message("ConfirmDialog.title"),
                    "OK","Cancel", Messages.getQuestionIcon())) {
                // The dialog closes with OK_EXIT_CODE directly, which makes showAndGet return
                // true.
                close(OK_EXIT_CODE);
            }
        }
    }

    @Nullable
    public Pair<String, BaseThemeModel> showAndGetResult() {
        // The fields are read after the dialog has closed. getSelectedItemTyped returns the
        // selected entry as a BaseThemeModel.
        return showAndGet()
                ? new Pair<>(themeNameField.getText(), SSwingUtilKt.getSelectedItemTyped(baseThemeField))
                : null;
    }
}
