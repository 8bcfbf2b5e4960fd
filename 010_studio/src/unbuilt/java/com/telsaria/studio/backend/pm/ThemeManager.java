/*
 * Manages a project's web themes in two ways: it edits build.gradle, and it gathers SCSS theme
 * variables so they can be edited. For build.gradle, it makes sure the webModule block has a
 * themes configuration, the themes dependencies and a buildScssThemes task. These edits go into
 * one StringBuilder copy of build.gradle, which is parsed again after each insertion because
 * inserts shift text offsets, and the file is written once at the end. For variables,
 * collectThemeVariables downloads the vaadin-themes sources into a per-version cache, scans their
 * valo folders and each web-themes module's halo folder into shared defaults, and discovers
 * per-theme defaults files from cuba.themeConfig. readThemeVariables must run for a theme before
 * getThemeVariables or saveThemeVariables can use its map.
 */
package com.telsaria.studio.backend.pm;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventHub;
import com.telsaria.studio.backend.ProjectFileService;
import com.telsaria.studio.backend.SourcesLoader;
import com.telsaria.studio.backend.appprops.WebAppProperties;
import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.AstParser;
import com.telsaria.studio.backend.ast.AstTokenType;
import com.telsaria.studio.common.AppDirectories;
import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.TextRange;
import com.telsaria.studio.common.events.BackgroundTaskLoadEvent;
import com.telsaria.studio.common.events.ErrorEvent;
import com.telsaria.studio.common.events.ThemeFilesChangedEvent;
import com.telsaria.studio.common.model.AbstractModule;
import com.telsaria.studio.common.model.Language;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.PropertyEntry;
import com.telsaria.studio.common.model.WebThemesModule;
import com.telsaria.studio.common.model.base.BaseModule;
import com.telsaria.studio.common.model.base.BaseWebThemesModule;
import com.telsaria.studio.common.model.base.CubaGlobalModule;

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
    private AstParser astParser;
    private ProjectFileService fileWriter;
    private ProjectService themeStore;
    private SourcesLoader artifactDownloader;
    private EventHub eventBus;
    private WebAppProperties appProperties;
    private Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Shared defaults keyed by variable name, in first-seen order; rebuilt by
     * collectThemeVariables and copied into each theme's map by readThemeVariables.
     */
    private Map<String, PropertyEntry> themeVariables = new LinkedHashMap<>();
    /**
     * Per-theme working maps of variable name to entry; a theme gets an entry only through
     * readThemeVariables, and saveThemeVariables replaces the contents with copies of what it
     * saved.
     */
    private Map<String, Map<String, PropertyEntry>> variablesByTheme = new LinkedHashMap<>();
    /**
     * Set by downloadVaadinThemes and read by vaadinThemesCacheDir, so the cache path is only
     * meaningful after downloadVaadinThemes has run.
     */
    private String vaadinVersion;

    /**
     * Theme name to the SCSS defaults file holding its editable variables, filled by
     * discoverThemeFiles in config order.
     */
    private Map<String, Path> themeFiles = new LinkedHashMap<>();

    private static final String DEFAULTS_FILE_FORMAT = "%s-defaults.scss";
    private static final String HALO_DEFAULTS_IMPORT = "@import \"../halo/halo-defaults\";";
    private static final String THEME_CONFIG_KEY = "cuba.themeConfig";

    private static final String VAADIN_GROUP = "com.vaadin";
    private static final String VAADIN_THEMES_ARTIFACT = "vaadin-themes";

    private static final String HALO_EXT_DEFAULTS_FILE = "halo-ext-defaults.scss";

    /**
     * Matches one SCSS variable declaration that follows the start of input, a line break, or a
     * block comment whose inner lines each begin with a line break, one horizontal space and an
     * asterisk. Trace for "\n$v-font-size: 16px !default;": the value group first takes "16px ",
     * the semicolon then fails against "!", so it backs off to "16px" and the flag group takes "
     * !default".
     */
    private static final Pattern THEME_VARIABLE_PATTERN
            = Pattern.compile("((\\R?(/\\*{1,2}\\h*(\\R\\h\\*[^/].*)+\\R\\h\\*/\\h*\\R))|\\R|^)(\\$\\w+(-\\w+)*):\\h+([^;!]+)" +
            "(\\h!default)?;");
    /**
     * Group numbers count opening parentheses in the pattern: 3 is the block comment, 5 the name
     * with its dollar sign, 7 the value, 8 the optional default flag.
     */
    private static final int COMMENT_GROUP = 3;
    private static final int NAME_GROUP = 5;
    private static final int VALUE_GROUP = 7;
    private static final int DEFAULT_FLAG_GROUP = 8;

    /**
     * The $cubaVersion text is written literally into the generated script, inside the
     * double-quoted strings built below.
     */
    private static final String CUBA_WEB_THEMES_COORDINATE = "com.telsaria.cuba:cuba-web-themes:$cubaVersion";
    private static final String THEMES_DEPENDENCY_CALL = "themes(\"" + CUBA_WEB_THEMES_COORDINATE + "\")";
    private static final String PROVIDED_DEPENDENCY_CALL = "provided(\"" + CUBA_WEB_THEMES_COORDINATE + "\")";

    /**
     * Both blocks go in just after the first character of the type-50 node in the webModule body,
     * so each begins with a line break and uses four-space indentation.
     */
    private static final String CONFIGURATIONS_BLOCK =
            "\n    configurations {\n" +
            "        themes\n" +
            "    }\n";

    private static final String DEPENDENCIES_BLOCK =
            "\n    dependencies {\n" +
            "        themes(\"" + CUBA_WEB_THEMES_COORDINATE + "\")\n" +
            "    }\n";

    /**
     * Placed before the last character of the webModule body node; insertBuildScssTasks picks the
     * deployThemes variant by project group.
     */
    private static final String BUILD_SCSS_TASK =
            "task buildScssThemes(type: CubaWebScssThemeCreation)\n" +
            "    assemble.dependsOn buildScssThemes";

    private static final String BUILD_SCSS_TASK_WITH_DEPLOY =
            "task buildScssThemes(type: CubaWebScssThemeCreation)\n" +
            "    task deployThemes(type: CubaDeployThemeTask, dependsOn: buildScssThemes)\n" +
            "    assemble.dependsOn buildScssThemes";

    private static final String BUILD_SCSS_TASK_NAME = "buildScssThemes";

    /**
     * Inserted whole when build.gradle has no webModule block, carrying the themes configuration,
     * the themes dependency and the build task.
     */
    private static final String WEB_MODULE_CONFIGURE_BLOCK =
            "configure(webModule) {\n" +
            "    configurations {\n" +
            "        themes\n" +
            "    }" + "\n" +
            "\n" +
            "    dependencies {\n" +
            "        themes(\"" + CUBA_WEB_THEMES_COORDINATE + "\")\n" +
            "    }\n" +
            "    task buildScssThemes(type: CubaWebScssThemeCreation)\n" +
            "    assemble.dependsOn buildScssThemes" +
            "}";

    public static final String HAVANA_THEME = "havana";
    public static final String HALO_THEME = "halo";

    public ThemeManager(Project project,
                        AstParser astParser,
                        ProjectFileService fileWriter,
                        ProjectService themeStore,
                        SourcesLoader artifactDownloader,
                        EventHub eventBus,
                        WebAppProperties appProperties) {
        this.project = project;
        this.astParser = astParser;
        this.fileWriter = fileWriter;
        this.themeStore = themeStore;
        this.artifactDownloader = artifactDownloader;
        this.eventBus = eventBus;
        this.appProperties = appProperties;

        // Registration lets this instance receive BackgroundTaskLoadEvent through its @Subscribe
        // method onModelChanged.
        eventBus.register(this);
    }

    /**
     * Picks the default theme from the project group alone: halo groups get halo, every other
     * group havana.
     */
    public static String themeNameFor(Project project) {
        return ProjectUtils.isHaloGroup(project.getBaseProjectsGroup()) ? HALO_THEME : HAVANA_THEME;
    }

    /**
     * Stores the choice and brings build.gradle up to date, then reloads the shared variables only
     * when the theme is halo.
     */
    public void selectTheme(String theme) {
        themeStore.setTheme(project, theme);
        updateBuildGradle();

        if (Objects.equals(theme, HALO_THEME)) {
            collectThemeVariables();
        }
    }

    /**
     * Besides the steps of selectTheme, sets cuba.web.theme and appends this theme's properties
     * path to cuba.themeConfig, space-separated. Example: current value
     * "/a/web/halo-theme.properties", root path "app" and theme "nordic" give
     * "/a/web/halo-theme.properties /app/web/nordic-theme.properties". Variables are reloaded when
     * the base theme, not the new theme, is halo.
     */
    public void selectThemeWithConfig(String theme, String baseTheme) {
        themeStore.setThemeWithConfig(project, theme, baseTheme);
        updateBuildGradle();
        appProperties.setProperty("cuba.web.theme", theme, null);

        String prop = appProperties.getProperty(THEME_CONFIG_KEY);

        StringBuilder stringBuilder = new StringBuilder(StringUtils.defaultString(prop));
        stringBuilder.append(" ")
                .append("/").append(project.getRootPath()).append("/web/").append(theme).append("-theme.properties");

        appProperties.setProperty(THEME_CONFIG_KEY, stringBuilder.toString(), null);

        if (Objects.equals(baseTheme, HALO_THEME)) {
            collectThemeVariables();
        }
    }

    /**
     * True when modules/web/themes/<theme> exists under the project path; whether it is a
     * directory is not checked.
     */
    public boolean themeExists(String theme) {
        return Files.exists(Paths.get(project.getPath(), "modules", "web", "themes", theme));
    }

    public boolean hasBothThemes() {
        return themeExists(HAVANA_THEME) && themeExists(HALO_THEME);
    }

    /**
     * A theme counts as custom here when any direct subdirectory of modules/web/themes holds a
     * styles.scss file, havana and halo included.
     */
    public boolean hasCustomThemes() {
        Path themesDir = Paths.get(project.getPath(), "modules", "web", "themes");
        if (!Files.exists(themesDir)) {
            return false;
        }

        // listFiles returns null on an I/O error or when the path is not a directory; both are
        // treated as having no themes.
        File[] dirs = themesDir.toFile().listFiles();
        if (dirs == null) {
            return false;
        }

        for (File dir : dirs) {
            if (dir.isDirectory() && new File(dir, "styles.scss").exists()) { // theme dir contains styles.scss
                return true;
            }
        }

        return false;
    }

    /**
     * Every piece is added only when its check finds it missing, so calling again on a complete
     * file changes nothing. Legacy project groups get only the buildScssThemes task. Other groups
     * also get the themes and provided dependencies and the themes configuration.
     */
    public void updateBuildGradle() {
        Path buildGradlePath = project.getProjectHelper().getBuildGradle();
        StringBuilder buildGradle = new StringBuilder(FileUtils2.readFileToString(buildGradlePath));

        AstNode webModuleBlock = findWebModule(buildGradle);

        if (webModuleBlock != AstNode.NONE) {
            if (!ProjectUtils.isLegacyGroup(project.getBaseProjectsGroup())) {
                AstNode dependenciesBlock = findDependenciesBlock(webModuleBlock);

                if (dependenciesBlock != AstNode.NONE) {
                    if (!hasThemesDependency(dependenciesBlock)) {
                        insertDependencyLine(buildGradle, dependenciesBlock, THEMES_DEPENDENCY_CALL);
                    }

                    // Parsed again because the themes line above may have shifted offsets; the
                    // provided check and its insert need current node ranges.
                    AstNode webModuleBlockUpdated = findWebModule(buildGradle);
                    AstNode dependenciesBlockUpdated = findDependenciesBlock(webModuleBlockUpdated);
                    if (!hasProvidedThemeDependency(dependenciesBlockUpdated)) {
                        insertDependencyLine(buildGradle, dependenciesBlockUpdated, PROVIDED_DEPENDENCY_CALL);
                    }
                } else {
                    // A new dependencies block holds only the themes line; the provided line is
                    // added by the check above on a later call, once the block exists.
                    insertDependenciesBlock(buildGradle, webModuleBlock);
                }

                // Re-found because either dependency insert above changed the text.
                webModuleBlock = findWebModule(buildGradle);
                AstNode configurationsBlock = findConfigurationsBlock(webModuleBlock);
                if (configurationsBlock != AstNode.NONE) {
                    if (!hasThemesConfiguration(configurationsBlock)) {
                        insertThemesEntry(buildGradle, configurationsBlock);
                    }
                } else {
                    insertConfigurationsBlock(buildGradle, webModuleBlock);
                }
            }

            // Legacy groups reach this lookup directly; other groups reach it after their inserts,
            // which again shifted offsets.
            AstNode updatedWebModuleBlock = findWebModule(buildGradle);
            if (!hasBuildScssTask(updatedWebModuleBlock)) {
                insertBuildScssTasks(buildGradle, updatedWebModuleBlock);
            }
        } else {
            // With no webModule block, a complete configure(webModule) block is inserted instead
            // of the piecewise edits.
            insertWebModuleBlock(buildGradle);
        }

        fileWriter.writeFile(project.getProjectHelper().getBuildGradle(), buildGradle.toString());
    }

    private AstNode findDependenciesBlock(AstNode webModuleNode) {
        return webModuleNode.getBody().findChild(AstTokenType.of("dependencies"));
    }

    private AstNode findConfigurationsBlock(AstNode webModuleNode) {
        return webModuleNode.getBody().findChild(AstTokenType.of("configurations"));
    }

    /**
     * Parses the whole current text on each call, so the returned node's ranges match the builder
     * as it is now.
     */
    private AstNode findWebModule(StringBuilder gradleFileContent) {
        AstNode buildGradleNodes = astParser.parse(gradleFileContent.toString(), "build.gradle", Language.GROOVY);

        return AstQueries.findNamedBlock(buildGradleNodes, "webModule");
    }

    private boolean hasThemesConfiguration(AstNode configurationsBlock) {
        // Looks among the type-87 nodes of the block's getSiblings() for one whose value is
        // "themes".
        for (AstNode configuration : configurationsBlock.getSiblings().findAll(AstTokenType.ofType(87))) {
            if ("themes".equals(configuration.getValue())) {
                return true;
            }
        }

        return false;
    }

    private boolean hasThemesDependency(AstNode dependenciesBlock) {
        // Looks among the type-27 nodes of the block's getSiblings() for one with a child named
        // "themes".
        for (AstNode dependency : dependenciesBlock.getSiblings().findAll(AstTokenType.ofType(27))) {
            if (dependency.findChild(AstTokenType.of("themes")) != AstNode.NONE) {
                return true;
            }
        }

        return false;
    }

    private boolean hasProvidedThemeDependency(AstNode dependenciesBlock) {
        return dependenciesBlock.getSiblings().anyMatch(new ProvidedThemeFilter(this));
    }

    private boolean hasBuildScssTask(AstNode webModuleNode) {
        return webModuleNode.getBody().anyMatch(new TaskThemeFilter(this));
    }

    /**
     * Inserts an indented line right after the end offset of the last node in the block's
     * getSiblings(), so the entry follows the current last entry.
     */
    private void insertThemesEntry(StringBuilder gradleFileContent, AstNode configurationsBlockNode) {
        AstNode lastNode = configurationsBlockNode.getSiblings().getLast();
        gradleFileContent.insert(lastNode.getRange(gradleFileContent).getEnd(), "\n        themes");
    }

    /**
     * Same insertion point as insertThemesEntry, with the given call text on a new line indented
     * eight spaces.
     */
    private void insertDependencyLine(StringBuilder gradleFileContent,
                                      AstNode dependenciesBlockNode,
                                      String dependencyLine) {
        AstNode lastNode = dependenciesBlockNode.getSiblings().getLast();
        gradleFileContent.insert(lastNode.getRange(gradleFileContent).getEnd(), "\n        " + dependencyLine);
    }

    /**
     * Inserts one character past the start of the type-50 node in the webModule body, so the block
     * lands after that node's first character; with no such node nothing is added.
     */
    private void insertConfigurationsBlock(StringBuilder buildGradleContent, AstNode webModuleNode) {
        AstNode webModuleBlock = webModuleNode.getBody().findChild(AstTokenType.ofType(50));
        if (webModuleBlock != AstNode.NONE) {
            buildGradleContent.insert(webModuleBlock.getRange(buildGradleContent).getStart() + 1, CONFIGURATIONS_BLOCK);
        }
    }

    /**
     * Same placement as insertConfigurationsBlock, so when both are inserted in one update the
     * later insert comes first in the text.
     */
    private void insertDependenciesBlock(StringBuilder buildGradleContent, AstNode webModuleNode) {
        AstNode webModuleBlock = webModuleNode.getBody().findChild(AstTokenType.ofType(50));
        if (webModuleBlock != AstNode.NONE) {
            buildGradleContent.insert(webModuleBlock.getRange(buildGradleContent).getStart() + 1, DEPENDENCIES_BLOCK);
        }
    }

    private void insertBuildScssTasks(StringBuilder buildGradleContent, AstNode webModuleNode) {
        AstNode webModuleBlock = webModuleNode.getBody().findChild(AstTokenType.ofType(50));
        if (webModuleBlock != AstNode.NONE) {
            // The task text goes in one character before the node's end offset, ahead of the
            // node's last character.
            TextRange range = webModuleBlock.getRange(buildGradleContent);

            String task;
            // The deploy variant is used for groups with a non-legacy deploy task and for the
            // special group; all others get only buildScssThemes with assemble depending on it.
            if ((ProjectUtils.hasDeployTask(project.getBaseProjectsGroup())
                    && !ProjectUtils.isLegacyDeploy(project.getBaseProjectsGroup()))
                    || ProjectUtils.isSpecialGroup(project.getBaseProjectsGroup())) {
                task = BUILD_SCSS_TASK_WITH_DEPLOY;
            } else {
                task = BUILD_SCSS_TASK;
            }

            //noinspection ConstantConditions
            buildGradleContent.insert(range.getEnd() - 1, "    " + task + "\n");
        }
    }

    private void insertWebModuleBlock(StringBuilder buildGradleContent) {
        // Appends after the last top-level node of the parsed file.
        AstNode ast = astParser.parse(buildGradleContent.toString(), "build.gradle", Language.GROOVY);
        AstNode last = ast.getLast();

        // A file that ends right after its last node gets a line break first.
        if (last.getRange(buildGradleContent).getEnd() + 1 > buildGradleContent.length()) {
            buildGradleContent.append('\n');
        }
        // The offset is one past the last node's end. Example: text of length 100 whose last node
        // ends at 100 first gets a line break (length 101), and the block goes in at 101;
        // otherwise offset 101 would exceed the length and StringBuilder.insert would throw.
        buildGradleContent.insert(last.getRange(buildGradleContent).getEnd() + 1, WEB_MODULE_CONFIGURE_BLOCK);
    }

    /**
     * Reacts only to non-root load events whose flag is set, and only for projects with web
     * themes; root events are ignored.
     */
    @Subscribe
    public void onModelChanged(BackgroundTaskLoadEvent event) {
        if (!event.isRoot()) {
            if (!event.getFlag()) {
                return;
            }

            if (!project.isWebThemes()) {
                return;
            }

            collectThemeVariables();
        }
    }

    /**
     * The download comes first because it sets vaadinVersion, which the cache path below uses.
     * Valo shared and component files contribute only declarations marked !default. The halo
     * folders of web-themes modules then contribute every declaration. Later files overwrite the
     * value and base value of a name already seen, so halo folders win over valo.
     */
    private void collectThemeVariables() {
        downloadVaadinThemes();
        discoverThemeFiles();
        themeVariables.clear();

        // Folder inside the downloaded sources: <cache>/VAADIN/themes/valo.
        Path vaadinThemesDir = vaadinThemesCacheDir().resolve(Paths.get("VAADIN", "themes", "valo"));

        Path sharedDir = vaadinThemesDir.resolve("shared");
        scanThemeDirectory(sharedDir, themeVariables,
                true,
                true);

        Path componentsDir = vaadinThemesDir.resolve("components");
        scanThemeDirectory(componentsDir, themeVariables,
                true,
                true);

        // For each project in getAllProjects and each module that is a BaseWebThemesModule, scans
        // the halo folder of its source path; missing folders are skipped by scanThemeDirectory.
        project.getAllProjects().forEach(p -> p.getModules().stream()
                .filter(m -> m instanceof BaseWebThemesModule)
                .map(m -> m.getSrcPath().resolve("halo"))
                .forEach(halo -> scanThemeDirectory(halo, themeVariables, true, false)));
    }

    /**
     * Rebuilds the theme's map from copies of the shared defaults, then overlays the theme's own
     * defaults file. The overlay runs with saveValues false, so a redefined variable keeps its
     * earlier base value, which saveThemeVariables compares against. Without a discovered file the
     * map keeps only the defaults and a warning is logged; parse failures are posted as an
     * ErrorEvent, not thrown.
     */
    public void readThemeVariables(String theme) {
        // The same map object is reused across calls, so a reference obtained from
        // getThemeVariables stays current.
        Map<String, PropertyEntry> variables = variablesByTheme.computeIfAbsent(theme, k -> new LinkedHashMap<>());
        variables.clear();
        themeVariables.values().forEach(v -> variables.put(v.getName(), v.copy()));

        Path path = themeFiles.get(theme);

        try {
            if (path == null) {
                logger.warn(String.format("Theme variables file not found for theme '%s'", theme));
                return;
            }

            parseScssFile(path, variables, false, false);
        } catch (Exception e) {
            eventBus.post(new ErrorEvent(this, e, true, true, false, true));
        }
    }

    private void downloadVaadinThemes() {
        // resolveVaadinVersion runs outside the try, so its exceptions reach the caller; a failed
        // download is only posted, and collection goes on with whatever the cache holds.
        vaadinVersion = resolveVaadinVersion();

        try {
            artifactDownloader.loadArtifactSources(VAADIN_GROUP, VAADIN_THEMES_ARTIFACT, vaadinVersion,
                    vaadinThemesCacheDir(), null, null);
        } catch (Exception e) {
            eventBus.post(new ErrorEvent(this, e));
        }
    }

    /**
     * Groups using a BOM read the version from bom.properties in the global module's sources under
     * the key com.vaadin; other groups get a fixed version chosen by group.
     */
    private String resolveVaadinVersion() {
        String baseProjectsGroup = project.getBaseProjectsGroup();

        if (ProjectUtils.usesBom(baseProjectsGroup)) {
            BaseModule globalModule = project.getCubaProject().getModule(CubaGlobalModule.class);
            if (globalModule == null) {
                throw new IllegalArgumentException("Can't find CUBA Global module");
            } else {
                Path bomFile = globalModule.getSrcPath().resolve(Paths.get("com", "telsaria", "cuba", "bom.properties"));

                Properties props = new Properties();
                // Read as UTF-8; an I/O failure is rethrown unchecked.
                try (InputStreamReader isr = new InputStreamReader(new FileInputStream(bomFile.toFile()), "UTF-8")) {
                    props.load(isr);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }

                return props.getProperty(VAADIN_GROUP);
            }
        } else if (ProjectUtils.isCuba7Group(baseProjectsGroup)) {
            return "7.7.6.cuba.6";
        } else if (ProjectUtils.isHaloGroup(baseProjectsGroup)) {
            return "7.6.8.cuba.19";
        } else {
            return "7.6.3.cuba.0";
        }
    }

    /**
     * <app root>/cache/com.vaadin/<vaadinVersion>/vaadin-themes, used both as the download target
     * and as the folder collectThemeVariables reads.
     */
    private Path vaadinThemesCacheDir() {
        return AppDirectories.getRootDirectory()
                .resolve("cache")
                .resolve(Paths.get(VAADIN_GROUP, vaadinVersion, VAADIN_THEMES_ARTIFACT));
    }

    /**
     * A missing path is skipped silently. Subdirectories are handled through parseScssFile, which
     * calls back here, so the whole tree is walked. The first failure is posted as an ErrorEvent
     * and ends the walk of this directory's remaining entries.
     */
    private void scanThemeDirectory(Path path,
                                    Map<String, PropertyEntry> variables,
                                    boolean saveValues,
                                    boolean skipValuesWithoutDefaultFlag) {
        if (!Files.exists(path)) {
            return;
        }

        try (DirectoryStream<Path> stream = Files.newDirectoryStream(path)) {
            for (Path item : stream) {
                parseScssFile(item, variables, saveValues, skipValuesWithoutDefaultFlag);
            }
        } catch (Exception e) {
            eventBus.post(new ErrorEvent(this, e, true, true, false, true));
        }
    }

    /**
     * Merges each matching declaration into variables. An existing entry gets the new value and
     * keeps its comment unless the new one is non-blank; a new name gets a fresh entry. With
     * saveValues the value also becomes the base value. Example: valo "$a: 1px !default;" sets
     * value and base to 1px, a halo "$a: 2px;" sets both to 2px, and a theme file "$a: 3px;" read
     * with saveValues false sets value 3px and leaves the base untouched.
     */
    private void parseScssFile(Path path, Map<String, PropertyEntry> variables, boolean saveValues,
                               boolean skipValuesWithoutDefaultFlag) {
        String pathString = path.getFileName().toString();
        if (Files.isDirectory(path)) {
            scanThemeDirectory(path.toAbsolutePath(), variables, saveValues, skipValuesWithoutDefaultFlag);
            return;
        }

        if (!pathString.endsWith(".scss")) {
            return;
        }

        String file = FileUtils2.readFileToString(path);
        Matcher matcher = THEME_VARIABLE_PATTERN.matcher(file);

        while (matcher.find()) {
            // With skipValuesWithoutDefaultFlag set, declarations lacking !default are ignored.
            if (!skipValuesWithoutDefaultFlag || matcher.group(DEFAULT_FLAG_GROUP) != null) {
                String comment = normalizeComment(matcher.group(COMMENT_GROUP));
                String name = matcher.group(NAME_GROUP);
                String value = matcher.group(VALUE_GROUP);

                PropertyEntry entry = variables.get(name);
                if (entry != null) {
                    entry.setValue(value);

                    if (StringUtils.isNotBlank(comment)) {
                        entry.setComment(comment);
                    }
                } else {
                    entry = new PropertyEntry(name, value, comment);
                    variables.put(name, entry);
                }

                if (saveValues) {
                    entry.setBaseValue(value);
                }
            }
        }
    }

    // simplify comment extraction in case of multiline comments
    private String normalizeComment(String comment) {
        if (StringUtils.isBlank(comment)) {
            return "";
        }

        return Arrays.asList(comment.split("\\R")).stream()
                .map(l ->
                        l.replace("/**", "")
                                .replace("/*", "")
                                .replace("*/", "")
                                .replace("*", ""))
                .filter(l -> StringUtils.isNotBlank(l) && !l.trim().startsWith("@"))
                .collect(Collectors.joining("\n"));
    }

    /**
     * Rebuilds themeFiles from the cuba.themeConfig entries. With no WebThemesModule nothing is
     * found and no event is posted; otherwise ThemeFilesChangedEvent is posted even when no file
     * qualified.
     */
    public void discoverThemeFiles() {
        themeFiles.clear();

        AbstractModule webThemesModule = project.findModule(WebThemesModule.class);
        if (webThemesModule == null) {
            return;
        }

        List<String> autoloadConfigsRaw = appProperties.getPropertyValues(THEME_CONFIG_KEY);

        // /cuba/webapp-theme/web/halo-theme.properties
        // /cuba/webapp-theme/web/nordic-theme.properties

        Pattern themeConfigPattern = Pattern.compile("/*([\\w-]+/)*(\\w+)-theme.properties");

        // Only entries matching the whole pattern count; group 2, the word right before
        // -theme.properties, is taken as the theme name.
        for (String configPath : autoloadConfigsRaw) {
            Matcher m = themeConfigPattern.matcher(configPath);

            if (m.matches()) {
                String theme = m.group(2);
                // Halo edits halo-ext-defaults.scss under halo/<root package>. Havana is never
                // added. Any other theme counts only if <theme>/<theme>-defaults.scss exists and
                // contains the halo defaults import line.
                if ("halo".equals(theme)) {
                    Path defaultsFilePath = webThemesModule.getPath()
                            .resolve(Paths.get(theme, project.getRootPackage(), HALO_EXT_DEFAULTS_FILE));
                    if (Files.exists(defaultsFilePath)) {
                        themeFiles.put(HALO_THEME, defaultsFilePath);
                    }
                } else if (!theme.equals(HAVANA_THEME)) {
                    String defaultsFileName = String.format(DEFAULTS_FILE_FORMAT, theme);

                    Path defaultsFilePath = webThemesModule.getPath()
                            .resolve(Paths.get(theme, defaultsFileName));

                    if (Files.exists(defaultsFilePath) &&
                            FileUtils2.readFileToString(defaultsFilePath).contains(HALO_DEFAULTS_IMPORT)) {
                        themeFiles.put(theme, defaultsFilePath);
                    }
                }
            }
        }

        eventBus.post(new ThemeFilesChangedEvent());
    }

    /**
     * Returns the live map, or null until readThemeVariables has run for the theme.
     */
    public Map<String, PropertyEntry> getThemeVariables(String theme) {
        return variablesByTheme.get(theme);
    }

    /**
     * readThemeVariables must have run for the theme, since its map is used without a null check.
     * For a changed variable there are three outcomes. If the stored value still equals its base,
     * the variable is appended. If the new value equals its own base, its line is removed.
     * Otherwise its value is replaced in place. Unknown names are appended.
     */
    public void saveThemeVariables(String theme, Collection<PropertyEntry> variables) {
        Map<String, PropertyEntry> allVariables = variablesByTheme.get(theme);

        List<PropertyEntry> newVariables = new ArrayList<>();
        List<String> removedVariables = new ArrayList<>();
        Map<String, PropertyEntry> updateVariables = new LinkedHashMap<>();

        // added or modified variables
        variables.forEach(v -> {
            PropertyEntry srcVariable = allVariables.get(v.getName());

            if (srcVariable != null) {
                if (!Objects.equals(v.getValue(), srcVariable.getValue())) {
                    if (Objects.equals(srcVariable.getValue(), srcVariable.getBaseValue())) {
                        newVariables.add(v);
                    } else if (Objects.equals(v.getValue(), v.getBaseValue())) {
                        // value restored to base value
                        removedVariables.add(v.getName());
                    } else {
                        updateVariables.put(v.getName(), v);
                    }
                }
            } else {
                newVariables.add(v);
            }
        });

        // Without a discovered file nothing is written and the theme's map is left as it was.
        Path filePath = themeFiles.get(theme);
        if (filePath == null) {
            logger.warn(String.format("Theme variables file not found for theme '%s'", theme));
            return;
        }

        // deleted or reset to base value
        allVariables.values().stream()
                .filter(v -> v.getBaseValue() == null)
                .filter(v -> !variables.contains(v))
                .collect(Collectors.toList())
                .forEach(v -> removedVariables.add(v.getName()));

        // By here removedVariables also holds entries with no base value that are missing from the
        // passed collection, as judged by contains and thus by PropertyEntry equality.
        StringBuilder stringBuilder = new StringBuilder(FileUtils2.readFileToString(filePath));

        // find and delete
        List<int[]> removeIndices = new ArrayList<>();
        // Each removal spans the whole match, including any preceding block comment, widened one
        // character left over whitespace. Ranges are applied from last to first so earlier offsets
        // stay valid: for [10,30] and [50,70], cutting 50-70 first leaves 10-30 in place.
        Matcher matcher = THEME_VARIABLE_PATTERN.matcher(stringBuilder);
        while (matcher.find()) {
            if (removedVariables.contains(matcher.group(NAME_GROUP))) {
                int index = matcher.start();
                if (index > 0 && Character.isWhitespace(stringBuilder.charAt(index - 1))) {
                    index--;
                }

                removeIndices.add(new int[]{index, matcher.end()});
            }
        }
        Collections.reverse(removeIndices);
        removeIndices.forEach(r -> stringBuilder.replace(r[0], r[1], ""));

        // find and update
        List<Object[]> updateIndices = new ArrayList<>();
        // Matched again on the shortened text because removals shifted offsets; only the value
        // group's span is replaced, again from last to first.
        Matcher matcher2 = THEME_VARIABLE_PATTERN.matcher(stringBuilder);
        while (matcher2.find()) {
            PropertyEntry entry = updateVariables.get(matcher2.group(NAME_GROUP));
            if (entry != null) {
                updateIndices.add(new Object[]{entry.getValue(), matcher2.start(VALUE_GROUP), matcher2.end(VALUE_GROUP)});
            }
        }
        Collections.reverse(updateIndices);
        updateIndices.forEach(r -> stringBuilder.replace((Integer) r[1], (Integer) r[2], (String) r[0]));

        // insert the rest at the end of file
        newVariables.forEach(v -> {
            // Each appended variable follows a blank line. A doc comment is written only when the
            // variable has a comment and no base value, with each comment line prefixed " * ".
            stringBuilder.append("\n").append("\n");

            if (StringUtils.isBlank(v.getBaseValue()) && StringUtils.isNotBlank(v.getComment())) {
                String comment = v.getComment();

                stringBuilder.append("/**")
                        .append("\n");
                for (String l : comment.split("\\R")) {
                    stringBuilder.append(" * ").append(l).append("\n");
                }
                stringBuilder.append(" */").append("\n");
            }

            stringBuilder.append(v.getName()).append(": ").append(v.getValue()).append(";");
        });

        // After writing, the map is replaced with copies of the passed entries, so variables
        // absent from the collection drop out and the next save compares against what was just
        // written.
        fileWriter.writeFile(filePath, stringBuilder.toString());

        allVariables.clear();
        variables.forEach(v -> allVariables.put(v.getName(), v.copy()));
    }

    /**
     * Null when discoverThemeFiles found no file for the theme.
     */
    @Nullable
    public Path getThemeFile(String theme) {
        return themeFiles.get(theme);
    }

    /**
     * A live key view in discovery order; it changes whenever discoverThemeFiles runs.
     */
    public Collection<String> getThemeNames() {
        return themeFiles.keySet();
    }
}
