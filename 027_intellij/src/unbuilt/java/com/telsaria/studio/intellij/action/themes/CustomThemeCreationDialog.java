/*
 * Collects the name and base theme for a new custom theme. The base-theme combo lists the three
 * built-in themes, in an order that depends on the platform version. After them it adds the themes
 * set in the web module's `cuba.themeConfig` properties, skipping any that share a built-in name.
 * `doValidate` checks the typed name, and `doOKAction` asks for confirmation before closing.
 * `showAndGetResult` shows the dialog and then reads both fields, which exist only after `init()`
 * in the constructor has called `createCenterPanel`.
 */
package com.telsaria.studio.intellij.action.themes;

import com.google.common.collect.ImmutableSet;
import com.telsaria.studio.backend.Pair;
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

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("unchecked")
class CustomThemeCreationDialog extends CubaDialogWrapper {
    /**
     * Names already in the combo as built-in entries. Configured themes with these names are
     * dropped so they are not listed twice.
     */
    private static final Set<String> DEFAULT_THEMES = ImmutableSet.of("hover", "havana", "halo");
    private Project project;
    private ThemeManager themeManager;

    private JTextField themeNameField;
    private JComboBox<BaseThemeModel> baseThemeField;

    CustomThemeCreationDialog(Project project, ThemeManager themeManager) {
        super(project);
        this.project = project;
        this.themeManager = themeManager;
        setTitle(PmResourceBundle.message("CustomThemeCreationDialog.caption"));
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
        JPanel panel = new StudioMigPanel().withPreferredWidth(400);

        panel.add(new JBLabel(PmResourceBundle.message("CustomThemeCreationDialog.themeName")));
        themeNameField = new JBTextField();
        panel.add(themeNameField, new CC().wrap().growX().width("100%"));

        panel.add(new JBLabel(PmResourceBundle.message("CustomThemeCreationDialog.baseTheme")));
        BaseThemeModel[] baseThemes;
        // On platform 7.0 or later "hover" comes first, and before that "halo" does. The first
        // item is the one selected when the dialog opens.
        if (PlatformVersion.platform_7_0_plus(project)) {
            baseThemes = StreamEx.of("hover", "halo", "havana")
                    .map(name -> new BaseThemeModel("com/telsaria/cuba", name))
                    .toArray(BaseThemeModel.class);
        } else {
            baseThemes = StreamEx.of("halo", "hover", "havana")
                    .map(name -> new BaseThemeModel("com/telsaria/cuba", name))
                    .toArray(BaseThemeModel.class);
        }
        baseThemeField = new ComboBox<>(baseThemes);
        // Only properties that match `THEME_CONFIG` are used. The package is the text before the
        // last "/", so "a/b/x.properties" gives "a/b", and `ThemeManager` works out the theme
        // name.
        StreamEx.of(AppPropertiesFacade.getInstance(project).getProperties(CubaModule.WEB, "cuba.themeConfig"))
                .filter(prop -> StudioRegex.THEME_CONFIG.matcher(prop).matches())
                .map(prop -> new BaseThemeModel(StringUtils.substringBeforeLast(prop, "/"),
                        themeManager.getThemeNameFromConfig(prop)))
                .remove(theme -> DEFAULT_THEMES.contains(theme.getName()))
                .forEach(baseThemeField::addItem);
        panel.add(baseThemeField, new CC().wrap().growX().width("100%"));

        return panel;
    }

    @Nullable
    @Override
    protected ValidationInfo doValidate() {
        String themeName = themeNameField.getText();

        // The checks run in order and only the first failure is reported: blank, then the name
        // pattern, then an existing theme.
        if (StringUtil.isEmptyOrSpaces(themeName)) {
            return new ValidationInfo(PmResourceBundle.message("CustomThemeCreationDialog.requiredField"), themeNameField);
        }

        if (!StudioRegex.THEME_NAME.matcher(themeName).matches()) {
            return new ValidationInfo(PmResourceBundle.message("CustomThemeCreationDialog.invalidThemeName"), themeNameField);
        }

        if (themeManager.isThemeExists(themeName)) {
            // Unlike the two messages above, this one is not attached to the name field, so it is
            // not shown next to it.
            return new ValidationInfo(PmResourceBundle.message("CustomThemeCreationDialog.themeNameExists", themeName));
        }

        return null;
    }

    @Override
    protected void doOKAction() {
        // OK is acted on only when validation has left the action enabled. The dialog closes only
        // if the user confirms, and on Cancel it stays open for editing.
        if (getOKAction().isEnabled()) {
            if (Messages.OK == Messages.showOkCancelDialog(
                    project,
                    PmResourceBundle.message("CustomThemeCreationDialog.createCustomThemeConfirm", themeNameField.getText()),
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
    public Pair<String, BaseThemeModel> showAndGetResult() {
        // The name is returned as typed, paired with the selected base theme. Cancel gives null.
        return showAndGet() ? new Pair<>(themeNameField.getText(), SSwingUtilKt.getSelectedItemTyped(baseThemeField)) : null;
    }
}
