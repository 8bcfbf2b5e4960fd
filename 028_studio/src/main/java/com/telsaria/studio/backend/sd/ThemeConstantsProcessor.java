package com.telsaria.studio.backend.sd;

import com.telsaria.studio.backend.BaseSources;
import com.telsaria.studio.backend.appprops.WebAppPropertiesLoader;
import com.telsaria.studio.backend.pm.ThemeManager;
import com.telsaria.studio.common.StudioXml;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;

/**
 * Resolves "theme://name" attribute values of screen descriptors to the constants of the web
 * client's theme. The constants are read from the theme's "&lt;theme&gt;-theme.properties" files
 * listed in the web module's cuba.themeConfig property, looked up in the web module's sources and
 * then in the base projects' sources; a later file overrides an earlier one.
 */
public class ThemeConstantsProcessor {

    public static final String THEME_PREFIX = "theme://";

    /**
     * Held as a string, not a number, so it is used as text.
     */
    public static final String DEFAULT_VALUE = "100";

    private Project project;
    private BaseSources baseSources;
    private WebAppPropertiesLoader webAppPropertiesLoader;

    public ThemeConstantsProcessor(Project project, BaseSources baseSources, WebAppPropertiesLoader webAppPropertiesLoader) {
        this.project = project;
        this.baseSources = baseSources;
        this.webAppPropertiesLoader = webAppPropertiesLoader;
    }

    /**
     * Replaces every "theme://" attribute value by the theme's constant, or by DEFAULT_VALUE when
     * the theme has no such constant.
     */
    public String process(String xml, Project project) {
        Document document = StudioXml.parse(xml);
        Properties constants = loadThemeConstants();
        StudioXml.walkAttributesRecursive(document.getDocumentElement(), (element, attr) -> {
            String value = attr.getValue();
            if (value != null && value.startsWith(THEME_PREFIX)) {
                String constant = constants.getProperty(value.substring(THEME_PREFIX.length()));
                attr.setValue(StringUtils.isNotBlank(constant) ? constant : DEFAULT_VALUE);
            }
        });
        return StudioXml.print(document, project);
    }

    /**
     * The theme's constant for a "theme://name" value, or null when the theme has none.
     */
    public String getThemeConstant(String value) {
        String name = StringUtils.removeStart(value, THEME_PREFIX);
        return loadThemeConstants().getProperty(name);
    }

    private Properties loadThemeConstants() {
        Properties constants = new Properties();
        String theme = webAppPropertiesLoader.getProperty("cuba.web.theme");
        if (StringUtils.isBlank(theme)) {
            theme = ThemeManager.getDefaultTheme(project);
        }
        String themeConfig = webAppPropertiesLoader.getProperty("cuba.themeConfig");
        if (StringUtils.isBlank(themeConfig)) {
            return constants;
        }
        String fileName = theme + "-theme.properties";
        for (String file : themeConfig.trim().split("\\s+")) {
            String relativePath = StringUtils.removeStart(file, "/");
            if (!relativePath.endsWith("/" + fileName) && !relativePath.equals(fileName)) {
                continue;
            }
            Path path = null;
            if (project.isWebClient()) {
                path = project.getModule(Module.Web.class).getSrcPath().resolve(relativePath);
            }
            if (path == null || !Files.exists(path)) {
                path = baseSources.getAbsolutePath(relativePath);
            }
            if (path != null && Files.exists(path)) {
                try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                    constants.load(reader);
                } catch (IOException e) {
                    throw new RuntimeException("Unable to read theme constants from " + path, e);
                }
            }
        }
        return constants;
    }
}
