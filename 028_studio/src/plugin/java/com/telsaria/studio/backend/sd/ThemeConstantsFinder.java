package com.telsaria.studio.backend.sd;

import com.telsaria.studio.backend.metadata.context.AppPropertiesFacade;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.pm.ThemeManager;
import com.telsaria.studio.backend.util.SearchHelper;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.intellij.lang.properties.IProperty;
import com.intellij.lang.properties.psi.PropertiesFile;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.Nullable;

/**
 * Finds the constants of the web client's theme for "theme://name" attribute values of screen
 * descriptors: the properties of the theme's "&lt;theme&gt;-theme.properties" files listed in the
 * web module's cuba.themeConfig property, in the project and its libraries; a later file
 * overrides an earlier one.
 */
public class ThemeConstantsFinder {

    public static final String THEME_PREFIX = "theme://";

    private final Project project;

    public ThemeConstantsFinder(Project project) {
        this.project = project;
    }

    public static ThemeConstantsFinder getInstance(Project project) {
        return ServiceManager.getService(project, ThemeConstantsFinder.class);
    }

    /**
     * The theme's constant for a "theme://name" value, or null when the theme has none.
     */
    @Nullable
    public IProperty getThemeConstant(String value) {
        String name = StringUtils.removeStart(value, THEME_PREFIX);
        AppPropertiesFacade appPropertiesFacade = AppPropertiesFacade.getInstance(project);
        String theme = appPropertiesFacade.getProperty(CubaModule.WEB, "cuba.web.theme");
        if (StringUtils.isBlank(theme)) {
            theme = ThemeManager.getDefaultTheme(StudioProject.getInstance(project));
        }
        String fileName = theme + "-theme.properties";
        IProperty constant = null;
        for (String config : appPropertiesFacade.getProperties(CubaModule.WEB, ThemeManager.CUBA_THEME_CONFIG)) {
            String relativePath = StringUtils.stripStart(config, "+/");
            if (!relativePath.endsWith("/" + fileName) && !relativePath.equals(fileName)) {
                continue;
            }
            PsiFile file = SearchHelper.getInstance(project).findFile(relativePath, PsiFile.class, true);
            if (file instanceof PropertiesFile) {
                IProperty property = ((PropertiesFile) file).findPropertyByKey(name);
                if (property != null) {
                    constant = property;
                }
            }
        }
        return constant;
    }
}
