/*
 * Manages web theme support for a project: it edits build.gradle so themes get built, registers
 * custom themes in the app properties, and keeps in-memory tables of SCSS theme variables. Base
 * variables come from the downloaded vaadin-themes sources and the platform's web themes module.
 * They are read after a successful base-sources load event or after a theme is created, and are
 * stored per base theme. Per-project tables start as copies of those base tables and are overlaid
 * with the project's defaults file, which resolveThemeDefaultsPaths locates. saveThemeVariables
 * compares edited variables with that cache and rewrites the defaults file through removals,
 * in-place value edits and appended declarations.
 */
package com.telsaria.studio.backend.pm;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.BaseSources;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.FileProc;
import com.telsaria.studio.backend.appprops.WebAppPropertiesLoader;
import com.telsaria.studio.backend.ast.AstGenerator;
import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.AstNodePredicate;
import com.telsaria.studio.backend.ast.AstNodePredicates;
import com.telsaria.studio.backend.project.BuildScssTaskPredicate;
import com.telsaria.studio.backend.project.ProvidedThemePredicate;
import com.telsaria.studio.common.Location;
import com.telsaria.studio.common.Studio;
import com.telsaria.studio.common.StudioFiles;
import com.telsaria.studio.common.events.AvailableThemesChangedEvent;
import com.telsaria.studio.common.events.BaseSourcesLoadingEvent;
import com.telsaria.studio.common.events.ExceptionEvent;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.SourceType;
import com.telsaria.studio.backend.model.ThemeVariable;
import com.telsaria.studio.common.model.base.BaseModule;
import com.telsaria.studio.common.model.base.CubaProject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThemeManager {

    private Project project;
    private AstGenerator astGenerator;
    private FileProc fileProc;
    private ProjectCreator projectCreator;
    private BaseSources baseSources;
    private EventEngine eventEngine;
    private WebAppPropertiesLoader webAppPropertiesLoader;

    private Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Base variable tables keyed by base theme name, filled only by readBaseThemeVariables under
     * HALO and, on 6.10+ platforms, HOVER. Each inner map keeps declaration order, and every entry
     * read into it has its base value set.
     */
    private Map<String, Map<String, ThemeVariable>> baseThemeVariables = new HashMap<>();

    /**
     * Project variable tables keyed by project theme name. readProjectThemeVariables refills an
     * entry in place, and saveThemeVariables replaces its contents after writing the file.
     */
    private Map<String, Map<String, ThemeVariable>> allThemeVariables = new HashMap<>();

    /**
     * Set by loadVaadinThemes and read by getVaadinThemesPath, so the cache path only means
     * something after a load attempt.
     */
    private String vaadinVersion;

    /**
     * All available themes of project with themes paths
     */
    private Map<ThemeInfo, Path> themeDefaultsPaths = new LinkedHashMap<>();

    /**
     * Format for a custom theme's defaults file name; for example, "dark" gives
     * "dark-defaults.scss".
     */
    private static final String THEME_VARIABLES_FILE = "%s-defaults.scss";

    /**
     * Whichever of these import lines a custom defaults file contains decides whether the theme is
     * registered as halo-based or hover-based.
     */
    private static final String THEME_VARIABLES_HALO_IMPORT = "@import \"../halo/halo-defaults\";";
    private static final String THEME_VARIABLES_HOVER_IMPORT = "@import \"../hover/hover-defaults\";";

    private static final String CUBA_THEME_CONFIG = "cuba.themeConfig";

    private static final String VAADIN_ARTIFACT_GROUP = "com.vaadin";
    private static final String VAADIN_THEMES_ARTIFACT_NAME = "vaadin-themes";

    private static final String HALO_EXT_DEFAULTS_SCSS = "halo-ext-defaults.scss";
    private static final String HOVER_EXT_DEFAULTS_SCSS = "hover-ext-defaults.scss";

    /**
     * Matches one SCSS variable declaration with an optional doc comment before it. Group 3 is a
     * comment whose body lines start with one blank and "*", group 5 is the name such as
     * "$v-font-size", group 7 is the value and group 8 is " !default". For a line break followed
     * by "$v-font-size: 16px !default;", the greedy value first takes "16px " and then backs off
     * so group 8 can match, leaving the value "16px". For "$a: 1px;" group 8 is null. The whole
     * match starts at the comment, line break or input start that comes before the name.
     */
    private static final Pattern THEME_VARIABLE_PATTERN = Pattern.compile("((\\R?(/\\*{1,2}\\h*(\\R\\h\\*[^/].*)+\\R\\h\\*/\\h*\\R))|\\R|^)(\\$\\w+(-\\w+)*):\\h+([^;!]+)(\\h!default)?;");

    private static final int COMMENT_GROUP = 3;
    private static final int NAME_GROUP = 5;
    private static final int VALUE_GROUP = 7;
    private static final int DEFAULT_SUFFIX_GROUP = 8;

    /**
     * The dollar placeholder in the coordinate is written literally into build.gradle, where the
     * Groovy double-quoted string resolves it.
     */
    private static final String CUBA_THEMES_ARTIFACT = "com.telsaria.cuba:cuba-web-themes:$cubaVersion";
    private static final String THEMES_DEPENDENCY = "themes(\"" + CUBA_THEMES_ARTIFACT + "\")";
    private static final String PROVIDED_THEMES_DEPENDENCY = "provided(\"" + CUBA_THEMES_ARTIFACT + "\")";

    /**
     * These blocks are inserted just after the opening character of the configure(webModule) body
     * when it lacks a configurations or dependencies block. Each one starts with a line break so
     * it begins on a new line.
     */
    private static final String FILLED_CONFIGURATIONS = "\n" +
            "    configurations {\n" +
            "        themes\n" +
            "    }\n";

    private static final String FILLED_DEPENDENCIES = "\n" +
            "    dependencies {\n" +
            "        themes(\"" + CUBA_THEMES_ARTIFACT + "\")\n" +
            "    }\n";

    /**
     * Only the first line has no indent, because addBuildThemeTask adds four spaces in front of
     * it. The deploy variant also declares a deployThemes task that depends on buildScssThemes.
     */
    private static final String TASK_BUILD_SCSS_THEMES = "task buildScssThemes(type: CubaWebScssThemeCreation)\n" +
            "    assemble.dependsOn buildScssThemes";

    private static final String TASK_BUILD_SCSS_THEMES_WITH_DEPLOY_THEMES = "task buildScssThemes(type: CubaWebScssThemeCreation)\n" +
            "    task deployThemes(type: CubaDeployThemeTask, dependsOn: buildScssThemes)\n" +
            "    assemble.dependsOn buildScssThemes";


    private static final String BUILD_SCSS_THEMES = "buildScssThemes";

    /**
     * Whole block appended to build.gradle when the script has no configure(webModule) section at
     * all.
     */
    private static final String FILLED_CONFIGURE_WEB_MODULE =
            "configure(webModule) {\n" +
            "    configurations {\n" +
            "        themes\n" +
            "    }\n" +
            "\n" +
            "    dependencies {\n" +
            "        themes(\"" + CUBA_THEMES_ARTIFACT + "\")\n" +
            "    }\n" +
            "    task buildScssThemes(type: CubaWebScssThemeCreation)\n" +
            "    assemble.dependsOn buildScssThemes" +
            "}";

    /**
     * Theme names used as map keys, folder names and property values throughout.
     */
    public static final String HAVANA = "havana";
    public static final String HALO = "halo";
    public static final String HOVER = "hover";

    public ThemeManager(Project project, AstGenerator astGenerator, FileProc fileProc,
                        ProjectCreator projectCreator,
                        BaseSources baseSources,
                        EventEngine eventEngine, WebAppPropertiesLoader webAppPropertiesLoader) {
        this.project = project;

        this.astGenerator = astGenerator;
        this.fileProc = fileProc;
        this.projectCreator = projectCreator;
        this.baseSources = baseSources;
        this.eventEngine = eventEngine;
        this.webAppPropertiesLoader = webAppPropertiesLoader;

        // Registering lets the event engine deliver BaseSourcesLoadingEvent to onLoadedBaseSrc.
        // Without it, base variables would only be read when a theme is created.
        eventEngine.register(this);
    }

    //Default theme depends on the platform version
    public static String getDefaultTheme(Project project) {
        return BaseProjectVersions.platform_6_2_plus(project.getBaseProjectsGroup()) ? HALO : HAVANA;
    }

    /**
     * Creates the extension files, then makes sure build.gradle can build themes. Base variables
     * are re-read only for a theme other than havana, because the base tables hold only halo and
     * hover.
     */
    public void createThemeExtension(String themeName) {
        projectCreator.createThemeExtension(project, themeName);

        addBuildGradleThemeSupport();

        if (!HAVANA.equals(themeName)) {
            readBaseThemeVariables();
        }
    }

    public void createCustomTheme(String themeName, String baseTheme) {
        projectCreator.createCustomTheme(project, themeName, baseTheme);

        addBuildGradleThemeSupport();

        // Makes the new theme the active one, then appends its properties file to the theme config
        // value after a space. Example: an empty config, root path "app" and theme "dark" give "
        // /app/web/dark-theme.properties", with a leading space.
        webAppPropertiesLoader.setPropertyAndSave("cuba.web.theme", themeName, null);

        String themeProperty = StringUtils.defaultString(webAppPropertiesLoader.getProperty(CUBA_THEME_CONFIG));
        themeProperty += " /" + project.getRootPath() + "/web/" + themeName + "-theme.properties";

        webAppPropertiesLoader.setPropertyAndSave(CUBA_THEME_CONFIG, themeProperty, null);

        if (!HAVANA.equals(baseTheme)) {
            readBaseThemeVariables();
        }
    }

    /**
     * True when modules/web/themes/<name>/styles.scss exists under the project path. A styles.scss
     * file is what marks a theme folder in every check here.
     */
    public boolean isThemeExtensionExists(String themeName) {
        String[] THEME_PATH = {"modules", "web", "themes", themeName, "styles.scss"};
        Path path = Paths.get(project.getPath(), THEME_PATH);
        return Files.exists(path);
    }

    /**
     * Hover is required only on 6.10+ platforms; older ones need just havana and halo.
     */
    public boolean allThemeExtensionsExist() {
        return (isThemeExtensionExists(HAVANA)
                && isThemeExtensionExists(HALO)
                && (!BaseProjectVersions.platform_6_10_plus(project.getBaseProjectsGroup()) || isThemeExtensionExists(HOVER)));
    }

    /**
     * True if any single extension exists; hover is checked only on 6.10+ platforms.
     */
    public boolean isThemeExtensionExists() {
        return isThemeExtensionExists(HAVANA) || isThemeExtensionExists(HALO)
                || (BaseProjectVersions.platform_6_10_plus(project.getBaseProjectsGroup()) && isThemeExtensionExists(HOVER));
    }

    /**
     * Returns true for the first subfolder of modules/web/themes that holds a styles.scss, so an
     * extension folder such as halo counts too. A missing or unlistable folder gives false.
     */
    public boolean isCustomThemeExists() {
        Path themesPath = Paths.get(project.getPath(), "modules", "web", "themes");
        if (!Files.exists(themesPath)) {
            return false;
        }

        File[] childThemesDir = themesPath.toFile().listFiles();
        if (childThemesDir == null) {
            return false;
        }

        for (File childDir : childThemesDir) {
            if (childDir.isDirectory() && new File(childDir, "styles.scss").exists()) {
                return true; // we found custom theme
            }
        }

        return false;
    }

    /**
     * Edits build.gradle as text in memory and writes it once at the end. Every insertion shifts
     * character offsets, so the script is parsed again after each change before the next node
     * location is used. On platforms before 6.3 it ensures the themes and provided dependencies
     * and the themes configuration inside configure(webModule). On every version it adds the build
     * task if it is absent, or appends a complete configure(webModule) block when there is none.
     */
    public void addBuildGradleThemeSupport() {
        Path path = project.files().getBuildGradle();
        StringBuilder contents = new StringBuilder(StudioFiles.readString(path));

        AstNode configureWebModuleNode = getConfigureWebModuleNode(contents);

        if (configureWebModuleNode != AstNode.NOT_FOUND) {
            if (!BaseProjectVersions.platform_6_3_plus(project.getBaseProjectsGroup())) {
                AstNode dependenciesNode = getDependenciesNode(configureWebModuleNode);

                if (dependenciesNode != AstNode.NOT_FOUND) {
                    if (!isThemesDependencyExists(dependenciesNode)) {
                        addDependency(contents, dependenciesNode, THEMES_DEPENDENCY);
                    }

                    // Parsed again because the insert above moved everything after it, so the
                    // earlier dependenciesNode would point at stale offsets.
                    configureWebModuleNode = getConfigureWebModuleNode(contents);
                    dependenciesNode = getDependenciesNode(configureWebModuleNode);

                    if (!isProvidedThemesDependencyExists(dependenciesNode)) {
                        addDependency(contents, dependenciesNode, PROVIDED_THEMES_DEPENDENCY);
                    }
                } else {
                    // Adds a dependencies block holding only the themes dependency; this branch
                    // does not add the provided dependency.
                    addDependenciesBlock(contents, configureWebModuleNode);
                }

                //rewrite configureWebModuleNode because contents is updated
                configureWebModuleNode = getConfigureWebModuleNode(contents);

                AstNode configurationsNode = getConfigurationsNode(configureWebModuleNode);

                if (configurationsNode != AstNode.NOT_FOUND) {
                    if (!isThemesConfigurationExists(configurationsNode)) {
                        addThemesConfiguration(contents, configurationsNode);
                    }
                } else {
                    addConfigurationsBlock(contents, configureWebModuleNode);
                }
            }
            //rewrite configureWebModuleNode because contents is updated
            configureWebModuleNode = getConfigureWebModuleNode(contents);

            if (!isBuildThemeTaskExists(configureWebModuleNode)) {
                addBuildThemeTask(contents, configureWebModuleNode);
            }
        } else {
            addConfigureWebModuleBlock(contents);
        }

        fileProc.writeString(project.files().getBuildGradle(), contents.toString());
    }

    /**
     * Both lookups start at the parent of the configure(webModule) node and return the first
     * identifier with that name found there, or AstNode.NOT_FOUND.
     */
    private AstNode getDependenciesNode(AstNode configureWebModuleNode) {
        return configureWebModuleNode.getParent().find(AstNodePredicates.groovyIdentifierName("dependencies"));
    }

    private AstNode getConfigurationsNode(AstNode configureWebModuleNode) {
        return configureWebModuleNode.getParent().find(AstNodePredicates.groovyIdentifierName("configurations"));
    }

    /**
     * Parses the current buffer text, not the file on disk, so each call sees the earlier
     * in-memory inserts.
     */
    private AstNode getConfigureWebModuleNode(StringBuilder contents) {
        AstNode rootNode = astGenerator.getRootNode(contents.toString(), "build.gradle", SourceType.GROOVY);
        return ProjectParseHelper.getConfigureModuleNode(rootNode, "webModule");
    }

    /**
     * The declared names sit in the node after the configurations identifier. Any node of type 87
     * there whose text is exactly "themes" counts.
     */
    private boolean isThemesConfigurationExists(AstNode configurationsNode) {
        List<AstNode> configurationItemNodes = configurationsNode.getNextSibling().findAll(AstNodePredicates.type(87));
        for (AstNode configuration : configurationItemNodes) {
            if ("themes".equals(configuration.getText())) {
                return true;
            }
        }

        return false;
    }

    /**
     * The dependency counts as present if any node of type 27 after the dependencies identifier
     * contains an identifier named themes, whatever its arguments are.
     */
    private boolean isThemesDependencyExists(AstNode dependenciesNode) {
        List<AstNode> dependenciesMethodCallNodes = dependenciesNode.getNextSibling().findAll(AstNodePredicates.type(27));
        for (AstNode dependenciesMethodCallNode : dependenciesMethodCallNodes) {
            AstNode themes = dependenciesMethodCallNode.find(AstNodePredicates.groovyIdentifierName("themes"));
            if (themes != AstNode.NOT_FOUND) {
                return true;
            }
        }

        return false;
    }

    private boolean isProvidedThemesDependencyExists(AstNode dependenciesNode) {
        return dependenciesNode.getNextSibling().exist(new ProvidedThemePredicate(this));
    }

    private boolean isBuildThemeTaskExists(AstNode configureWebModuleNode) {
        return configureWebModuleNode.getParent().exist(new BuildScssTaskPredicate(this));
    }

    /**
     * Both inserts go just after the end of the last child of the block that follows the
     * identifier, on a new line with an eight-space indent.
     */
    private void addThemesConfiguration(StringBuilder content, AstNode configurationsNode) {
        Location location = configurationsNode.getNextSibling().getLastChild().getLocationIn(content);
        content.insert(location.getEnd(), "\n        themes");
    }

    private void addDependency(StringBuilder content, AstNode dependenciesNode, String dependency) {
        Location location = dependenciesNode.getNextSibling().getLastChild().getLocationIn(content);
        content.insert(location.getEnd(), "\n        " + dependency);
    }

    /**
     * Finds the first type-50 node under the parent and inserts just after its first character. If
     * no such node is found, the script is left unchanged.
     */
    private void addConfigurationsBlock(StringBuilder content, AstNode configureWebModuleNode) {
        AstNode bracketsNode = configureWebModuleNode.getParent().find(AstNodePredicates.type(50));
        if (bracketsNode != AstNode.NOT_FOUND) {
            Location location = bracketsNode.getLocationIn(content);
            content.insert(location.getStart() + 1, FILLED_CONFIGURATIONS);
        }
    }

    private void addDependenciesBlock(StringBuilder content, AstNode configureWebModuleNode) {
        AstNode bracketsNode = configureWebModuleNode.getParent().find(AstNodePredicates.type(50));
        if (bracketsNode != AstNode.NOT_FOUND) {
            Location location = bracketsNode.getLocationIn(content);
            content.insert(location.getStart() + 1, FILLED_DEPENDENCIES);
        }
    }

    /**
     * Inserts the task text one character before the end of that node, so it lands before the
     * node's last character. The deploy variant is chosen for 5.6.10+ below 6.0, and for 6.0.7
     * onwards.
     */
    private void addBuildThemeTask(StringBuilder content, AstNode configureWebModuleNode) {
        AstNode bracketsNode = configureWebModuleNode.getParent().find(AstNodePredicates.type(50));
        if (bracketsNode != AstNode.NOT_FOUND) {
            Location location = bracketsNode.getLocationIn(content);
            String taskBuildScssThemes;
            if ((BaseProjectVersions.platform_5_6_10_plus(project.getBaseProjectsGroup())
                    && !BaseProjectVersions.platform_6_0_plus(project.getBaseProjectsGroup()))
                    || BaseProjectVersions.platform_6_0_7_plus(project.getBaseProjectsGroup())) {
                taskBuildScssThemes = TASK_BUILD_SCSS_THEMES_WITH_DEPLOY_THEMES;
            } else {
                taskBuildScssThemes = TASK_BUILD_SCSS_THEMES;
            }

            content.insert(location.getEnd() - 1, "    " + taskBuildScssThemes + "\n");
        }
    }

    /**
     * StringBuilder.insert rejects an offset beyond the buffer length. If the last node's end is
     * 100 in a 100-character buffer, end + 1 is 101, so a line break is appended first and the
     * insert at 101 becomes legal.
     */
    private void addConfigureWebModuleBlock(StringBuilder contents) {
        AstNode rootNode = astGenerator.getRootNode(contents.toString(), "build.gradle", SourceType.GROOVY);
        Location location = rootNode.getLastChild().getLocationIn(contents);
        // A file that ends right after its last node gets a line break first.
        if (location.getEnd() + 1 > contents.length()) {
            contents.append('\n');
        }
        contents.insert(location.getEnd() + 1, FILLED_CONFIGURE_WEB_MODULE);
    }

    /**
     * Acts only on the finishing event of a successful load, and only when project.isWebThemes()
     * is true. The start event and failed loads are ignored.
     */
    @Subscribe
    public void onLoadedBaseSrc(BaseSourcesLoadingEvent event) {
        if (!event.isStart()) {
            if (event.isSuccess()) {
                if (project.isWebThemes()) {
                    readBaseThemeVariables();
                    return;
                }
                return;
            }
            return;
        }
    }

    /**
     * Read base themes variables.
     * First thing we should do is to load vaadin-themes sources and read valo variables.
     * Then halo variables are read from cuba-web-themes.
     * If the base project version is 6.10+, hover variables are read
     * from cuba-web-themes too, on top of the halo ones.
     */
    private void readBaseThemeVariables() {
        // Must run first, because it sets vaadinVersion, which getVaadinThemesPath below uses for
        // the cache folder. A load failure is only posted as an event, so the reads that follow
        // find whatever the cache already holds, or nothing.
        loadVaadinThemes();

        // Also refreshes the project theme list, which posts AvailableThemesChangedEvent when a
        // web themes module exists.
        resolveThemeDefaultsPaths();

        // Cleared before reading, so an early return below leaves no base tables at all.
        baseThemeVariables.clear();

        //read vaadin-themes
        Map<String, ThemeVariable> haloVariables = new LinkedHashMap<>();

        Path valoThemePath = getVaadinThemesPath().resolve(Paths.get("VAADIN", "themes", "valo"));

        // Valo files are read with checkDefault set, so only declarations marked !default become
        // halo base variables. Every read in this method records values as base values.
        readThemeVariables(valoThemePath.resolve("shared"), haloVariables, true, true);
        readThemeVariables(valoThemePath.resolve("components"), haloVariables, true, true);

        //read cuba-web-themes
        BaseModule cubaThemesModule = project.getCubaProject().getModule(CubaProject.WebThemes.class);
        if (cubaThemesModule == null) {
            log.warn("Cuba Web Themes module not found");
            return;
        }

        Path haloThemePath = cubaThemesModule.getSrcPath().resolve(HALO);
        // Halo sources take every declaration, overwriting valo values of the same name and adding
        // new names.
        readThemeVariables(haloThemePath.resolve("components"), haloVariables, true, false);
        readThemeVariables(haloThemePath.resolve("app"), haloVariables, true, false);

        //read hover
        if (BaseProjectVersions.platform_6_10_plus(project.getBaseProjectsGroup())) {
            Map<String, ThemeVariable> hoverVariables = new LinkedHashMap<>();
            // The hover table is filled from the halo table before halo-defaults.scss is applied.
            // It therefore gets the valo values, the halo component and app values and
            // hover-defaults.scss, but not halo-defaults.scss. Each entry goes in through copy()
            // rather than as the halo instance itself.
            haloVariables.forEach((name, haloVar) -> hoverVariables.put(name, haloVar.copy()));

            Path hoverThemePath = cubaThemesModule.getSrcPath().resolve(HOVER);
            readVariablesFromFile(hoverThemePath.resolve("hover-defaults.scss"), hoverVariables, true, false);

            baseThemeVariables.put(HOVER, hoverVariables);
        }

        // Applied last, so only the halo table receives these values.
        readVariablesFromFile(haloThemePath.resolve("halo-defaults.scss"), haloVariables, true, false);

        baseThemeVariables.put(HALO, haloVariables);
    }

    /**
     * Keeps one map object per theme name and clears and refills it, so a map handed out earlier
     * by getThemeVariables shows the new contents. It starts from copies of the base table for the
     * theme's base name, or from nothing if that name has no table. It then overlays the project
     * defaults file with isBaseProject false, leaving base values untouched. Without a defaults
     * file, the table holds only the base copies and a warning is logged.
     */
    public void readProjectThemeVariables(ThemeInfo themeInfo) {
        Map<String, ThemeVariable> themeVariables = allThemeVariables.computeIfAbsent(themeInfo.getThemeName(), k -> new LinkedHashMap<>());
        themeVariables.clear();

        baseThemeVariables.getOrDefault(themeInfo.getBaseThemeName(), new LinkedHashMap<>()).values().forEach(baseVar ->
                themeVariables.put(baseVar.getName(), baseVar.copy()));

        Path themeDefaultsPath = themeDefaultsPaths.get(themeInfo);
        try {
            if (themeDefaultsPath == null) {
                log.warn(String.format("Theme variables file not found for theme '%s'", themeInfo.getThemeName()));
                return;
            }

            readVariablesFromFile(themeDefaultsPath, themeVariables, false, false);
        } catch (Exception e) {
            // Read failures are posted as events, not thrown; the table keeps whatever was filled
            // before the failure.
            eventEngine.post(new ExceptionEvent(this, e, true, true, false, true));
        }
    }

    private void loadVaadinThemes() {
        // getVaadinVersion runs outside the try, so its missing-module and file errors reach the
        // caller instead of becoming an ExceptionEvent.
        vaadinVersion = getVaadinVersion();
        try {
            baseSources.loadArtifact(VAADIN_ARTIFACT_GROUP, VAADIN_THEMES_ARTIFACT_NAME, vaadinVersion, getVaadinThemesPath(), null, null);
        } catch (Exception e) {
            eventEngine.post(new ExceptionEvent(this, e));
        }
    }

    /**
     * From 6.5 on, the version comes from bom.properties in the global module's sources under the
     * key "com.vaadin", and it is null when that key is absent. Older platforms use fixed
     * versions, picked by the first threshold that matches.
     */
    private String getVaadinVersion() {
        if (BaseProjectVersions.platform_6_5_plus(project.getBaseProjectsGroup())) {
            BaseModule cubaGlobal = project.getCubaProject().getModule(CubaProject.Global.class);
            if (cubaGlobal == null) {
                throw new IllegalArgumentException("Can't find CUBA Global module");
            }

            Path bomPath = cubaGlobal.getSrcPath().resolve(Paths.get("com", "telsaria", "cuba", "bom.properties"));

            Properties props = new Properties();
            try (InputStreamReader reader = new InputStreamReader(new FileInputStream(bomPath.toFile()), "UTF-8")) {
                props.load(reader);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }

            return props.getProperty(VAADIN_ARTIFACT_GROUP);

        } else if (BaseProjectVersions.platform_6_4_plus(project.getBaseProjectsGroup())) {
            return "7.7.6.cuba.6";

        } else if (BaseProjectVersions.platform_6_2_plus(project.getBaseProjectsGroup())) {
            return "7.6.8.cuba.19";
        }

        return "7.6.3.cuba.0";
    }

    /**
     * Cache folder under the studio config path, laid out as
     * cache/com.vaadin/<version>/vaadin-themes.
     */
    private Path getVaadinThemesPath() {
        return Studio.getConfPath().resolve("cache").resolve(Paths.get(VAADIN_ARTIFACT_GROUP, vaadinVersion, VAADIN_THEMES_ARTIFACT_NAME));
    }

    /**
     * A missing folder is skipped silently. Each entry goes through readVariablesFromFile, which
     * recurses into subfolders, so whole trees are read. An exception is posted as an event and
     * ends the walk of the folder being listed, while variables read so far are kept.
     */
    private void readThemeVariables(Path dir, Map<String, ThemeVariable> variablesMap, boolean isBaseProject, boolean checkDefault) {
        if (!Files.exists(dir)) return;

        try (DirectoryStream<Path> directoryStream = Files.newDirectoryStream(dir)) {
            for (Path file : directoryStream) {
                readVariablesFromFile(file, variablesMap, isBaseProject, checkDefault);
            }
        } catch (Exception e) {
            eventEngine.post(new ExceptionEvent(this, e, true, true, false, true));
        }
    }

    /**
     * Only .scss files are read; other files return silently. Matches are taken in file order, so
     * a later declaration of the same name wins.
     */
    private void readVariablesFromFile(Path file, Map<String, ThemeVariable> variablesMap, boolean isBaseProject, boolean checkDefault) {
        String fileName = file.getFileName().toString();

        if (Files.isDirectory(file)) {
            readThemeVariables(file.toAbsolutePath(), variablesMap, isBaseProject, checkDefault);
            return;
        }

        if (!fileName.endsWith(".scss")) {
            return;
        }

        String content = StudioFiles.readString(file);
        Matcher matcher = THEME_VARIABLE_PATTERN.matcher(content);
        while (matcher.find()) {
            // With checkDefault set, declarations lacking the " !default" suffix are skipped
            // entirely.
            if (checkDefault && matcher.group(DEFAULT_SUFFIX_GROUP) == null) {
                continue;
            }

            String comment = processComment(matcher.group(COMMENT_GROUP));
            String name = matcher.group(NAME_GROUP);
            String value = matcher.group(VALUE_GROUP);

            // An existing entry keeps its object, and its earlier comment too unless this match
            // brings a non-blank one. New names are appended, so linked maps keep first-seen
            // order.
            ThemeVariable themeVariable = variablesMap.get(name);
            if (themeVariable != null) {
                themeVariable.setValue(value);
                if (StringUtils.isNotBlank(comment)) {
                    themeVariable.setComment(comment);
                }
            } else {
                themeVariable = new ThemeVariable(name, value, comment);
                variablesMap.put(name, themeVariable);
            }

            // Only base reads record the base value. Project reads leave it as the base source set
            // it, or null for names the project declares itself.
            if (isBaseProject) {
                themeVariable.setBaseValue(value);
            }
        }
    }

    private String processComment(String comment) {
        if (StringUtils.isBlank(comment)) {
            return "";
        }

        List<String> commentLines = Arrays.asList(comment.split("\\R"));
        return commentLines.stream()
                .map(line -> line.replace("/**", "").replace("/*", "").replace("*/", "").replace("*", ""))
                .filter(line -> StringUtils.isNotBlank(line) && !line.trim().startsWith("@"))
                .collect(Collectors.joining("\n"));
    }

    /**
     * Rebuilds the map of editable themes from each theme config property value. Only whole values
     * such as "/app/web/dark-theme.properties" match, and the theme name is the segment before
     * "-theme.properties". Names containing a hyphen never match, because group 2 allows word
     * characters only. Without a web themes module, the method returns before posting
     * AvailableThemesChangedEvent.
     */
    public void resolveThemeDefaultsPaths() {
        themeDefaultsPaths.clear();

        Module webThemes = project.getModuleOrNull(Module.WebThemes.class);
        if (webThemes == null) {
            return;
        }

        List<String> themeConfigProperties = webAppPropertiesLoader.getProperties(CUBA_THEME_CONFIG);
        Pattern pattern = Pattern.compile("/*([\\w-]+/)*(\\w+)-theme.properties");
        for (String themeConfig : themeConfigProperties) {
            Matcher matcher = pattern.matcher(themeConfig);
            if (matcher.matches()) {
                String themeName = matcher.group(2);

                if (HALO.equals(themeName)) {
                    // Halo and hover extensions use a fixed file under the theme folder and root
                    // package. They are registered under their fixed ThemeInfo keys only if that
                    // file exists.
                    Path themeDefaultsPath = webThemes.getPath().resolve(Paths.get(themeName, project.getRootPackage(), HALO_EXT_DEFAULTS_SCSS));
                    if (Files.exists(themeDefaultsPath)) {
                        themeDefaultsPaths.put(ThemeInfo.HALO_EXT, themeDefaultsPath);
                    }

                    continue;
                }

                if (HOVER.equals(themeName)) {
                    Path themeDefaultsPath = webThemes.getPath().resolve(Paths.get(themeName, project.getRootPackage(), HOVER_EXT_DEFAULTS_SCSS));
                    if (Files.exists(themeDefaultsPath)) {
                        themeDefaultsPaths.put(ThemeInfo.HOVER_EXT, themeDefaultsPath);
                    }

                    continue;
                }

                // A custom theme's base is decided by the import its defaults file contains, with
                // halo checked first. A file with neither import, or a missing file, leaves the
                // theme out.
                if (!themeName.equals(HAVANA)) { // don't modify havana
                    String fileName = String.format(THEME_VARIABLES_FILE, themeName);
                    Path themeDefaultsPath = webThemes.getPath().resolve(Paths.get(themeName, fileName));
                    if (Files.exists(themeDefaultsPath)) {
                        String contents = StudioFiles.readString(themeDefaultsPath);

                        if (contents.contains(THEME_VARIABLES_HALO_IMPORT)) {
                            themeDefaultsPaths.put(new ThemeInfo(themeName, HALO), themeDefaultsPath);
                        } else if (contents.contains(THEME_VARIABLES_HOVER_IMPORT)) {
                            themeDefaultsPaths.put(new ThemeInfo(themeName, HOVER), themeDefaultsPath);
                        }
                    }
                }
            }
        }

        eventEngine.post(new AvailableThemesChangedEvent());
    }

    /**
     * Returns the live table, or null for a theme whose variables have not been read yet.
     */
    public Map<String, ThemeVariable> getThemeVariables(String themeName) {
        return allThemeVariables.get(themeName);
    }

    /**
     * Each variable that is new, or whose value changed, is sorted by comparing it with the cache.
     * If the cached value still equals the base value, the file has no override yet, so a
     * declaration is appended. If the new value equals its base value, the override is removed;
     * otherwise the override's value is rewritten in place. Example with base "16px": cached
     * "16px" saved as "18px" is added, cached "18px" saved as "16px" is removed, and cached "18px"
     * saved as "20px" is modified.
     */
    public void saveThemeVariables(ThemeInfo themeInfo, Collection<ThemeVariable> variablesToSave) {
        Map<String, ThemeVariable> themeVariables = allThemeVariables.get(themeInfo.getThemeName());

        List<ThemeVariable> toAdd = new ArrayList<>();
        List<String> toRemove = new ArrayList<>();
        Map<String, ThemeVariable> toModify = new LinkedHashMap<>();

        variablesToSave.forEach(toSaveVar -> {
            ThemeVariable existingVar = themeVariables.get(toSaveVar.getName());
            if (existingVar != null) {
                if (!Objects.equals(toSaveVar.getValue(), existingVar.getValue())) {
                    if (Objects.equals(existingVar.getValue(), existingVar.getBaseValue())) {
                        toAdd.add(toSaveVar);
                    } else if (Objects.equals(toSaveVar.getValue(), toSaveVar.getBaseValue())) {
                        toRemove.add(toSaveVar.getName());
                    } else {
                        toModify.put(toSaveVar.getName(), toSaveVar);
                    }
                }
            } else {
                toAdd.add(toSaveVar);
            }
        });

        // Returns before touching the file or the cache when the theme has no registered defaults
        // file.
        Path themeDefaultsPath = themeDefaultsPaths.get(themeInfo);
        if (themeDefaultsPath == null) {
            log.warn(String.format("Theme variables file not found for theme '%s'", themeInfo.getThemeName()));
            return;
        }

        // Variables without a base value exist only in the project file, and any not contained in
        // variablesToSave are deleted from it.
        List<ThemeVariable> projectVariables = themeVariables.values().stream()
                .filter(projectVar -> projectVar.getBaseValue() == null)
                .filter(projectVar -> !variablesToSave.contains(projectVar))
                .collect(Collectors.toList());
        projectVariables.forEach(projectVar -> toRemove.add(projectVar.getName()));

        StringBuilder fileContent = new StringBuilder(StudioFiles.readString(themeDefaultsPath));

        // Each removal range covers the full match, including its doc comment and leading line
        // break, plus one more whitespace character before it. Ranges are applied back to front so
        // earlier offsets stay valid.
        List<int[]> rem = new ArrayList<>();
        Matcher matcher = THEME_VARIABLE_PATTERN.matcher(fileContent);
        while (matcher.find()) {
            String name = matcher.group(NAME_GROUP);
            if (toRemove.contains(name)) {
                int start = matcher.start();
                if (start > 0 && Character.isWhitespace(fileContent.charAt(start - 1))) {
                    start--;
                }
                rem.add(new int[]{start, matcher.end()});
            }
        }

        Collections.reverse(rem);
        rem.forEach(range -> fileContent.replace(range[0], range[1], ""));

        List<Object[]> mod = new ArrayList<>();
        // Matches again after the removals, because the deletions shifted every later offset. Only
        // the value group is replaced, so the name, comment and !default suffix are kept.
        matcher = THEME_VARIABLE_PATTERN.matcher(fileContent);
        while (matcher.find()) {
            String name = matcher.group(NAME_GROUP);
            ThemeVariable modVar = toModify.get(name);
            if (modVar != null) {
                mod.add(new Object[]{modVar.getValue(), matcher.start(VALUE_GROUP), matcher.end(VALUE_GROUP)});
            }
        }

        Collections.reverse(mod);
        mod.forEach(range -> fileContent.replace((Integer) range[1], (Integer) range[2], (String) range[0]));

        // Each appended declaration is preceded by a blank line. A doc comment is written only for
        // project-only variables with a non-blank comment, as one " * " line per comment line, and
        // no !default suffix is written.
        toAdd.forEach(toAddVar -> {
            fileContent.append("\n").append("\n");
            if (StringUtils.isBlank(toAddVar.getBaseValue()) && StringUtils.isNotBlank(toAddVar.getComment())) {
                String comment = toAddVar.getComment();

                fileContent.append("/**").append("\n");
                for (String splitLine : comment.split("\\R")) {
                    fileContent.append(" * ").append(splitLine).append("\n");
                }
                fileContent.append(" */").append("\n");
            }
            fileContent.append(toAddVar.getName()).append(": ").append(toAddVar.getValue()).append(";");
        });

        fileProc.writeString(themeDefaultsPath, fileContent.toString());

        // The cache is replaced with copies of exactly the saved variables, so any variable left
        // out of variablesToSave drops out of it.
        themeVariables.clear();
        variablesToSave.forEach(toSaveVar -> themeVariables.put(toSaveVar.getName(), toSaveVar.copy()));
    }

    /**
     * Null when no defaults file is registered for that theme.
     */
    @Nullable
    public Path getThemeDefaultsPath(ThemeInfo themeInfo) {
        return themeDefaultsPaths.get(themeInfo);
    }

    /**
     * Returns the live key view in registration order, and it includes hover-based themes as well
     * as halo-based ones.
     */
    public Collection<ThemeInfo> getHaloBasedThemes() {
        return themeDefaultsPaths.keySet();
    }

    /**
     * Key for themeDefaultsPaths that pairs a theme with its base theme. Equality uses both names,
     * so new ThemeInfo("halo", "halo") finds the entry stored under HALO_EXT.
     */
    public static class ThemeInfo {
        public static final ThemeInfo HALO_EXT = new ThemeInfo(HALO, HALO);
        public static final ThemeInfo HOVER_EXT = new ThemeInfo(HOVER, HOVER);

        private String themeName;
        private String baseThemeName;

        public ThemeInfo(String themeName, String baseThemeName) {
            this.themeName = themeName;
            this.baseThemeName = baseThemeName;
        }

        public String getThemeName() {
            return themeName;
        }

        public String getBaseThemeName() {
            return baseThemeName;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ThemeInfo themeInfo = (ThemeInfo) o;
            return Objects.equals(themeName, themeInfo.themeName) &&
                    Objects.equals(baseThemeName, themeInfo.baseThemeName);
        }

        @Override
        public int hashCode() {
            return Objects.hash(themeName, baseThemeName);
        }
    }
}
