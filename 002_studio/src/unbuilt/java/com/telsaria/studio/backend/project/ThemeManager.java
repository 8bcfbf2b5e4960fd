/*
 * Edits a project's build.gradle so the web module gets the themes configuration, the theme
 * dependencies and the SCSS build task, and gathers SCSS theme variables for editing and saves
 * them. The build script is edited as one in-memory text; after each insertion it is parsed again,
 * because every insertion shifts the offsets of later nodes. refreshThemes downloads the Vaadin
 * themes artifact into a cache directory, locates the defaults file and fills themesByName from
 * the cached valo sources and each module's halo folder. loadBaseValues copies those variables and
 * overlays the defaults file, and saveValues compares edited variables with those base values to
 * rewrite that file, so it relies on both earlier steps having run. The instance registers itself
 * on the event bus and refreshes themes once the application has started, if a halo theme
 * directory exists.
 */
package com.telsaria.studio.backend.project;

import com.telsaria.studio.backend.ArtifactDownloader;
import com.telsaria.studio.backend.EventBus;
import com.telsaria.studio.backend.ProjectFileWriter;
import com.telsaria.studio.backend.groovy.GroovyNodes;
import com.telsaria.studio.backend.groovy.GroovyParser;
import com.telsaria.studio.backend.groovy.ScriptNode;
import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.GroovyBlockRange;
import com.telsaria.studio.common.StudioUtils;
import com.telsaria.studio.common.event.AppStartedEvent;
import com.telsaria.studio.common.event.ErrorEvent;
import com.telsaria.studio.common.model.HaloModuleType;
import com.telsaria.studio.common.model.GroovyLanguage;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.backend.model.ThemeVariable;
import com.telsaria.studio.common.model.module.CubaModule;
import com.telsaria.studio.common.model.module.GlobalModule;
import com.telsaria.studio.common.model.module.NoBaseModule;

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
    private GroovyParser gradleParser;
    private ProjectFileWriter fileWriter;
    private ProjectGenerator themeCopier;
    private ArtifactDownloader artifactDownloader;
    private EventBus eventBus;

    private Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Variables found by scanning SCSS sources, keyed by name including the leading "$"; the
     * linked map keeps the order in which they were first found.
     */
    private Map<String, ThemeVariable> themesByName = new LinkedHashMap<>();
    /**
     * Copies of themesByName overlaid with the defaults file; saveValues classifies each edit
     * against these entries and then rebuilds the map from the saved variables.
     */
    private Map<String, ThemeVariable> baseValuesByName = new LinkedHashMap<>();
    /**
     * Set by downloadThemes and read by getThemesCacheDir, so the cache path depends on
     * downloadThemes having run first.
     */
    private String vaadinVersion;

    /**
     * Null until refreshThemes finds the defaults file; loadBaseValues and saveValues stop with a
     * warning while it is null.
     */
    private Path defaultsPath;

    private static final String VAADIN_GROUP_ID = "com.vaadin";
    private static final String VAADIN_THEMES_ARTIFACT = "vaadin-themes";
    public static final String DEFAULTS_FILE_NAME = "halo-ext-defaults.scss";

    /**
     * A match begins with either a block comment followed by a line break, a lone line break, or
     * the start of input (no MULTILINE flag), so a variable must open a line to be found. For
     * "\n$v-size: 16px !default;" the name group is "$v-size", the value group is "16px" (the
     * value gives back its trailing space so the optional group can match " !default") and the
     * default group is " !default".
     */
    private static final Pattern VARIABLE_PATTERN
            = Pattern.compile("((\\R?(/\\*{1,2}\\h*(\\R\\h\\*[^/].*)+\\R\\h\\*/\\h*\\R))|\\R|^)(\\$\\w+(-\\w+)*):\\h+([^;!]+)(\\h!default)?;");

    /**
     * These numbers count the opening parentheses of VARIABLE_PATTERN, so any change to the
     * pattern's grouping needs them updated too.
     */
    private static final int COMMENT_GROUP = 3;
    private static final int NAME_GROUP = 5;
    private static final int VALUE_GROUP = 7;
    private static final int DEFAULT_GROUP = 8;

    private static final String COMPILE_THEMES_DEPENDENCY = "com.telsaria.cuba:cuba-web-themes:$cubaVersion";
    private static final String THEMES_DEPENDENCY = "themes(\"com.telsaria.cuba:cuba-web-themes:$cubaVersion\")";
    private static final String PROVIDED_DEPENDENCY = "provided(\"com.telsaria.cuba:cuba-web-themes:$cubaVersion\")";
    /**
     * Both block texts begin with a line break because they are inserted just inside an existing
     * node's text.
     */
    private static final String CONFIGURATIONS_BLOCK = "\n    configurations {\n        themes\n    }\n";
    private static final String DEPENDENCIES_BLOCK = "\n    dependencies {\n        themes(\"com.telsaria.cuba:cuba-web-themes:$cubaVersion\")\n    }\n";
    /**
     * insertBuildScssTask chooses between these two task texts based on the base project version
     * checks.
     */
    private static final String BUILD_SCSS_TASK_ONLY = "task buildScssThemes(type: CubaWebScssThemeCreation)\n    assemble.dependsOn buildScssThemes";
    private static final String BUILD_AND_DEPLOY_SCSS_TASKS = "task buildScssThemes(type: CubaWebScssThemeCreation)\n    task deployThemes(type: CubaDeployThemeTask, dependsOn: buildScssThemes)\n    assemble.dependsOn buildScssThemes";
    private static final String BUILD_SCSS_TASK_NAME = "buildScssThemes";
    /**
     * Used only when the script has no webModule project block; the whole block is appended after
     * the last top-level node.
     */
    private static final String WEB_MODULE_THEMES_BLOCK = "configure(webModule) {\n    configurations {\n        themes\n    }\n\n    dependencies {\n        themes(\"com.telsaria.cuba:cuba-web-themes:$cubaVersion\")\n    }\n    task buildScssThemes(type: CubaWebScssThemeCreation)\n    assemble.dependsOn buildScssThemes}";

    public static final String HAVANA = "havana";
    public static final String HALO = "halo";

    public ThemeManager(Project project, GroovyParser gradleParser,
                        ProjectFileWriter fileWriter, ProjectGenerator themeCopier,
                        ArtifactDownloader artifactDownloader, EventBus eventBus) {
        this.project = project;
        this.gradleParser = gradleParser;
        this.fileWriter = fileWriter;
        this.themeCopier = themeCopier;
        this.artifactDownloader = artifactDownloader;
        this.eventBus = eventBus;

        // Registration is what routes AppStartedEvent to onProjectChanged.
        eventBus.register(this);
    }

    public static String detectThemeName(Project project) {
        // Picks "halo" when the base projects group passes isAfter61Snapshot, otherwise "havana".
        return VersionUtils.isAfter61Snapshot(project.getBaseProjectsGroup()) ? HALO : HAVANA;
    }

    public void applyTheme(String theme) {
        themeCopier.generateThemeExtension(project, theme);
        // Runs after the extension is generated; only the halo theme then reloads the variable
        // cache.
        updateBuildGradle();

        if (HALO.equals(theme))
            refreshThemes();
    }

    public boolean hasThemeDirectory(String theme){
        // Checks for modules/web/themes/<theme> under the project root.
        String[] path = {"modules", "web", "themes", theme};
        return Files.exists(Paths.get(project.getPath(), path));
    }

    public boolean bothThemesPresent(){
        return hasThemeDirectory(HAVANA) && hasThemeDirectory(HALO);
    }

    /**
     * True when any direct subdirectory of modules/web/themes contains a styles.scss; a missing
     * folder or a null listing gives false.
     */
    public boolean hasStyledThemes(){
        Path path = Paths.get(project.getPath(), "modules", "web", "themes");
        if (!Files.exists(path)) return false;

        File[] files = path.toFile().listFiles();
        if (files == null) return false;

        for (File file : files)
            if (file.isDirectory() && (new File(file, "styles.scss")).exists())
                return true;
        return false;
    }

    /**
     * Every check uses nodes from the latest parse and reads positions through range(content), so
     * after any insertion the web module is looked up again before the next step; a stale node
     * would point into the old text. For base projects that fail isAfter62Snapshot, the
     * dependencies block must contain both the themes and the provided lines, or a whole
     * dependencies block is inserted, and the configurations block must hold a themes entry, or
     * one is inserted. For every version the buildScssThemes task is added when missing. The file
     * is written once at the end.
     */
    public void updateBuildGradle() {
        Path buildGradle = project.getGradleFiles().getBuildGradle();
        StringBuilder content = new StringBuilder(FileUtils2.readString(buildGradle));

        ScriptNode webModule = findWebModule(content);

        if (webModule != ScriptNode.NONE) {
            if (!VersionUtils.isAfter62Snapshot(project.getBaseProjectsGroup())) {
                ScriptNode dependenciesChild = findDependenciesBlock(webModule);

                if (dependenciesChild != ScriptNode.NONE) {
                    if (!hasThemesDependency(dependenciesChild))
                        insertDependencyLine(content, dependenciesChild, THEMES_DEPENDENCY);

                    // Parsed again because the themes line inserted just before shifted the
                    // block's end offset.
                    dependenciesChild = findDependenciesBlock(findWebModule(content));

                    if (!hasProvidedCubaThemes(dependenciesChild))
                        insertDependencyLine(content, dependenciesChild, PROVIDED_DEPENDENCY);

                } else {
                    insertDependenciesBlock(content, webModule);
                }

                webModule = findWebModule(content);
                ScriptNode configChild = findConfigurationsBlock(webModule);

                if (configChild != ScriptNode.NONE) {
                    if (!hasThemesConfiguration(configChild))
                        insertThemesEntry(content, configChild);
                } else {
                    insertConfigurationsBlock(content, webModule);
                }
            }
            // Parsed again since either branch above may have changed the text.
            webModule = findWebModule(content);

            if (!hasBuildScssTask(webModule))
                insertBuildScssTask(content, webModule);

        } else {
            appendWebModuleBlock(content);
        }

        fileWriter.write(project.getGradleFiles().getBuildGradle(), content.toString());
    }

    /**
     * Looks only at direct children and returns the first match, or ScriptNode.NONE.
     */
    private ScriptNode findDependenciesBlock(ScriptNode root) {
        return root.children().first(GroovyNodes.named("dependencies"));
    }

    private ScriptNode findConfigurationsBlock(ScriptNode root) {
        return root.children().first(GroovyNodes.named("configurations"));
    }

    /**
     * Each call parses the full current text, which keeps returned nodes in step with the builder.
     */
    private ScriptNode findWebModule(StringBuilder content) {
        ScriptNode root = gradleParser.parse(content.toString(), "build.gradle", GroovyLanguage.GROOVY);
        return GradleUtils.findProjectByName(root, "webModule");
    }

    private boolean hasThemesConfiguration(ScriptNode configChild) {
        // Any type-87 node with the text "themes" anywhere under the configurations block counts.
        for (ScriptNode configNode : configChild.descendants().filter(GroovyNodes.ofType(87))) {
            if ("themes".equals(configNode.getText())){
                return true;
            }
        }
        return false;
    }

    private boolean hasThemesDependency(ScriptNode dependenciesChild) {
        // A dependency counts when a type-27 node under the block contains a node named "themes".
        for (ScriptNode dependencyNode : dependenciesChild.descendants().filter(GroovyNodes.ofType(27))) {
            if (dependencyNode.first(GroovyNodes.named("themes")) != ScriptNode.NONE) {
                return true;
            }
        }
        return false;
    }

    private boolean hasProvidedCubaThemes(ScriptNode dependenciesChild) {
        return dependenciesChild.descendants().anyMatch(new ProvidedThemesPredicate(this));
    }

    private boolean hasBuildScssTask(ScriptNode webModule) {
        // Only direct children of the web module are checked, so a task nested deeper is not
        // found.
        return webModule.children().anyMatch(new BuildScssTaskPredicate(this));
    }

    private void insertThemesEntry(StringBuilder content, ScriptNode configChild) {
        // The entry goes right after the range end of the block's last descendant, on a new line
        // indented by eight spaces.
        content.insert(configChild.descendants().last().range(content)
                .getEnd(), "\n        themes");
    }

    private void insertDependencyLine(StringBuilder content, ScriptNode dependenciesChild, String line) {
        content.insert(dependenciesChild.descendants().last().range(content)
                .getEnd(), "\n        " + line);
    }

    /**
     * Inserts just after the first character of the first type-50 child's range; with no such
     * child the text stays unchanged.
     */
    private void insertConfigurationsBlock(StringBuilder content, ScriptNode webModuleExpr) {
        ScriptNode configurations = webModuleExpr.children()
                .first(GroovyNodes.ofType(50));

        if (configurations != ScriptNode.NONE)
            content.insert(configurations.range(content)
                    .getStart() + 1, CONFIGURATIONS_BLOCK);
    }

    /**
     * Same insertion point as insertConfigurationsBlock; without a type-50 child nothing is
     * inserted.
     */
    private void insertDependenciesBlock(StringBuilder content, ScriptNode webModuleExpr) {
        ScriptNode configurations = webModuleExpr.children()
                .first(GroovyNodes.ofType(50));

        if (configurations != ScriptNode.NONE)
            content.insert(configurations.range(content)
                    .getStart() + 1, DEPENDENCIES_BLOCK);
    }

    private void insertBuildScssTask(StringBuilder content, ScriptNode webModuleExpr) {
        ScriptNode configurations = webModuleExpr.children()
                .first(GroovyNodes.ofType(50));

        if (configurations != ScriptNode.NONE) {
            GroovyBlockRange range = configurations.range(content);
            String line;

            // Both tasks are written when the version is at least 5610 but not after 5999
            // snapshot, or at least 607; otherwise only the build task.
            if ((VersionUtils.isAtLeast5610(project.getBaseProjectsGroup())
                    && !VersionUtils.isAfter5999Snapshot(project.getBaseProjectsGroup()))
                    || VersionUtils.isAtLeast607(project.getBaseProjectsGroup()))
                line = BUILD_AND_DEPLOY_SCSS_TASKS;
            else
                line = BUILD_SCSS_TASK_ONLY;
            // Inserting at end minus one places the text before the range's last character,
            // indented four spaces and followed by a line break.
            content.insert(range.getEnd() - 1, "    " + line + "\n");
        }
    }

    private void appendWebModuleBlock(StringBuilder content) {
        ScriptNode root = gradleParser.parse(content.toString(), "build.gradle", GroovyLanguage.GROOVY);
        // Inserted one character past the end of the last top-level node. A file that ends right
        // after that node gets a line break first.
        if (root.last().range(content).getEnd() + 1 > content.length()) {
            content.append('\n');
        }
        // When the range end equals the old length, the appended line break makes end plus one
        // equal the new length, and StringBuilder.insert accepts the length as a position.
        content.insert(root.last().range(content).getEnd() + 1, WEB_MODULE_THEMES_BLOCK);
    }

    @com.google.common.eventbus.Subscribe
    public void onProjectChanged(AppStartedEvent event) {
        // Only a completed, non-cancelled start triggers the refresh.
        if (!event.isCancelled() && event.isCompleted())
            if (hasThemeDirectory(HALO))
                refreshThemes();
    }

    /**
     * The order matters: downloadThemes sets vaadinVersion, which getThemesCacheDir needs;
     * exceptions from resolving the version escape here, while download failures are only posted.
     * The valo shared and components folders are scanned in defaults mode, so only assignments
     * marked !default are taken and recorded as base values. Each NoBaseModule's halo folder is
     * then scanned taking every assignment, so later files overwrite the values of earlier ones.
     * Missing folders are skipped.
     */
    private void refreshThemes() {
        downloadThemes();
        defaultsPath = findDefaultsFile();
        themesByName.clear();

        Path themesDir = getThemesCacheDir().resolve(Paths.get("VAADIN", "themes", "valo"));
        scanDirectory(themesDir.resolve("shared"), themesByName, true, true);
        scanDirectory(themesDir.resolve("components"), themesByName, true, true);

        project.getAllProjects().forEach(source -> {
            source.getModules().stream()
                    .filter(module -> module instanceof NoBaseModule)
                    .map(module -> module.getSrcPath().resolve(HALO))
                    .forEach(path -> scanDirectory(path, themesByName, true, false));
        });
    }

    /**
     * Needs refreshThemes first, since defaultsPath is set there. The defaults file is parsed
     * without recording base values, so its values replace each copy's value but keep the base
     * value from the themes scan; variables found only in that file get no base value, which
     * saveValues treats as custom. When the file is absent the map still holds plain copies.
     */
    public void loadBaseValues() {
        baseValuesByName.clear();
        themesByName.values().forEach(value -> baseValuesByName.put(value.getName(), value.copy()));

        try {
            if (defaultsPath == null) {
                logger.warn(String.format("File %s not found", DEFAULTS_FILE_NAME));
                return;
            }
            parseScssFile(defaultsPath, baseValuesByName, false, false);
        } catch (Exception e) {
            eventBus.post(new ErrorEvent(this,
                    e, true, true, false, true));
        }
    }

    private void downloadThemes() {
        // Runs outside the try, so a failure to resolve the version propagates to the caller,
        // unlike download failures.
        vaadinVersion = resolveVaadinVersion();
        try {
            artifactDownloader.download(VAADIN_GROUP_ID, VAADIN_THEMES_ARTIFACT, vaadinVersion,
                    getThemesCacheDir(), null, null);
        } catch (Exception e) {
            eventBus.post(new ErrorEvent(this, e));
        }
    }

    /**
     * Checks run newest first. The newest branch reads bom.properties from the CUBA global
     * module's com/telsaria/cuba source folder and takes the "com.vaadin" key, which is null if
     * absent; a missing module throws IllegalArgumentException and a read error is wrapped in
     * RuntimeException.
     */
    private String resolveVaadinVersion() {
        String vaadinVersion;
        if (VersionUtils.isAfter64Snapshot(project.getBaseProjectsGroup())) {
            CubaModule cubaGlobalModule = project.getCubaProject().getModule(GlobalModule.class);
            if (cubaGlobalModule == null)
                throw new IllegalArgumentException("Can't find CUBA Global module");

            Path propPath = cubaGlobalModule.getSrcPath()
                    .resolve(Paths.get("com", "telsaria", "cuba", "bom.properties"));
            Properties props = new Properties();
            try (InputStreamReader reader = new InputStreamReader(new FileInputStream(propPath.toFile()), "UTF-8")) {
                props.load(reader);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            vaadinVersion = props.getProperty(VAADIN_GROUP_ID);
        } else if (VersionUtils.isAfter63Snapshot(project.getBaseProjectsGroup())) {
            vaadinVersion = "7.7.6.cuba.6";
        } else if (VersionUtils.isAfter61Snapshot(project.getBaseProjectsGroup())) {
            vaadinVersion = "7.6.8.cuba.19";
        } else {
            vaadinVersion = "7.6.3.cuba.0";
        }
        return vaadinVersion;
    }

    private Path getThemesCacheDir() {
        // Resolves to <studio home>/cache/com.vaadin/<vaadinVersion>/vaadin-themes.
        return StudioUtils.getStudioHome().resolve("cache")
                .resolve(Paths.get(VAADIN_GROUP_ID, vaadinVersion, VAADIN_THEMES_ARTIFACT));
    }

    /**
     * Subfolders are handled through parseScssFile, which calls back here, so the whole tree is
     * scanned. Entry order comes from the directory stream, and for duplicate names the file read
     * last sets the value. Any exception ends the scan of that folder and is posted as an error.
     */
    private void scanDirectory(Path path, Map<String, ThemeVariable> variableMap,
                               boolean baseValues, boolean haloDefaults) {
        if (!Files.exists(path)) return;

        try (DirectoryStream<Path> directoryStream = Files.newDirectoryStream(path)) {
            for (Path srcPath : directoryStream) {
                parseScssFile(srcPath, variableMap, baseValues, haloDefaults);
            }
        } catch (Exception e) {
            eventBus.post(new ErrorEvent(this, e, true, true, false, true));
        }
    }

    private void parseScssFile(Path srcPath, Map<String, ThemeVariable> variableMap,
                               boolean baseValues, boolean haloDefaults) {
        String fileName = srcPath.getFileName().toString();
        if (Files.isDirectory(srcPath)) {
            scanDirectory(srcPath.toAbsolutePath(), variableMap, baseValues, haloDefaults);
            return;
        }
        if (!fileName.endsWith(".scss")) return;

        String content = FileUtils2.readString(srcPath);

        Matcher matcher = VARIABLE_PATTERN.matcher(content);
        while (matcher.find()) {
            // In defaults mode, assignments without !default are skipped.
            if (haloDefaults && matcher.group(DEFAULT_GROUP) == null) continue;

            String comment = cleanComment(matcher.group(COMMENT_GROUP));
            String varName = matcher.group(NAME_GROUP);
            String varValue = matcher.group(VALUE_GROUP);

            ThemeVariable variable = variableMap.get(varName);
            // An existing variable takes the new value, but its comment is replaced only by a
            // non-blank one, so an uncommented override keeps the earlier description.
            if (variable != null) {
                variable.setValue(varValue);
                if (StringUtils.isNotBlank(comment))
                    variable.setComment(comment);
            } else {
                variable = new ThemeVariable(varName, varValue, comment);
                variableMap.put(varName, variable);
            }
            if (baseValues) {
                variable.setBaseValue(varValue);
            }
        }
    }

    private String cleanComment(String comment) {
        if (StringUtils.isBlank(comment))
            return "";
        return Arrays.asList(comment.split("\\R"))
                .stream()
                .map((String line) -> line.replace("/**", "")
                        .replace("/*", "")
                        .replace("*/", "")
                        .replace("*", ""))
                .filter((String line) -> StringUtils.isNotBlank(line) && !line.trim().startsWith("@"))
                .collect(Collectors.joining("\n"));
    }

    @Nullable
    private Path findDefaultsFile() {
        Module haloModule = project.findModule(HaloModuleType.class);

        if (haloModule == null) return null;

        Path path = haloModule.getPath()
                .resolve(Paths.get(HALO, project.getRootPackage(), ThemeManager.DEFAULTS_FILE_NAME));

        if (Files.exists(path))
            return path;
        return null;
    }

    public Map<String, ThemeVariable> getBaseValues() {
        // Returns the live map, so holders see it cleared and refilled by loadBaseValues and
        // saveValues.
        return baseValuesByName;
    }

    /**
     * Each variable is compared with its entry in baseValuesByName; unchanged values are ignored.
     * If the base still equals its own base value the change is a new override and is appended; if
     * the new value equals the variable's base value the override is removed; otherwise the
     * existing line is updated in place. Example: base "1px" with base value "1px" and input "2px"
     * appends "$a: 2px;"; on the next save with base "2px", input "1px" removes that line and
     * input "3px" rewrites it. Variables with no base entry are appended.
     */
    public void saveValues(Collection<ThemeVariable> variables) {
        List<ThemeVariable> added = new ArrayList<>();
        List<String> removedVariables = new ArrayList<>();
        Map<String, ThemeVariable> overriden = new LinkedHashMap<>();

        variables.forEach((ThemeVariable variable) -> {
            ThemeVariable base = baseValuesByName.get(variable.getName());
            if (base != null) {
                if (!Objects.equals(variable.getValue(), base.getValue())) {
                    if (Objects.equals(base.getValue(), base.getBaseValue())) {
                        // New override
                        added.add(variable);
                    } else if (Objects.equals(variable.getValue(), variable.getBaseValue())) {
                        // Revert to base value
                        removedVariables.add(variable.getName());
                    } else {
                        // Overridden before, but needs to be updated
                        overriden.put(variable.getName(), variable);
                    }
                }
            } else {
                added.add(variable);
            }
        });

        // The check comes after classification, so with no defaults file nothing is written and
        // the base map is left as it was.
        if (defaultsPath == null) {
            logger.warn(String.format("File %s not found", DEFAULTS_FILE_NAME));
            return;
        }

        // Custom variables without a base value that are no longer passed in get removed
        baseValuesByName.values().stream()
                .filter((ThemeVariable variable) -> variable.getBaseValue() == null)
                .filter((ThemeVariable variable) -> !variables.contains(variable))
                .collect(Collectors.toList())
                .forEach((ThemeVariable variable) -> removedVariables.add(variable.getName()));

        StringBuilder content = new StringBuilder(FileUtils2.readString(defaultsPath));

        // Removal spans are collected first and applied from the end backwards, so cutting one
        // span never shifts the offsets of those still to be cut.
        List<int[]> indexes = new ArrayList<>();
        Matcher matcher = VARIABLE_PATTERN.matcher(content);
        while (matcher.find()) {
            String varName = matcher.group(NAME_GROUP);
            if (removedVariables.contains(varName)) {
                int start = matcher.start();
                // The match may start at its own line break; taking one more preceding whitespace
                // character also removes the blank line that appending adds, e.g. both line breaks
                // of "\n\n$a: 2px;".
                if (start > 0 && Character.isWhitespace(content.charAt(start - 1)))
                    start--;
                indexes.add(new int[]{start, matcher.end()});
            }
        }
        Collections.reverse(indexes);
        indexes.forEach((int[] indexPair) -> {
            content.replace(indexPair[0], indexPair[1], "");
        });


        List<Object[]> replacements = new ArrayList<>();
        // Matched again on the already shortened text, since the removal pass changed all later
        // offsets.
        Matcher matcher2 = VARIABLE_PATTERN.matcher(content);
        while (matcher2.find()) {
            String varName = matcher2.group(NAME_GROUP);
            ThemeVariable variable = overriden.get(varName);
            if (variable != null) {
                replacements.add(new Object[]{
                        variable.getValue(),
                        matcher2.start(VALUE_GROUP),
                        matcher2.end(VALUE_GROUP)
                });
            }
        }
        Collections.reverse(replacements);
        // Applied in reverse for the same reason: a value of a different length would shift the
        // spans that come before it in the list.
        replacements.forEach((Object[] arr) -> {
            content.replace((int) arr[1], (int) arr[2], (String) arr[0]);
        });

        added.forEach((ThemeVariable variable) -> {
            // Starting with line breaks ensures each appended assignment opens a line, which
            // VARIABLE_PATTERN needs to find it in later reads.
            content.append("\n").append("\n");
            // A doc comment is written only for a custom variable, one without a base value, that
            // carries a comment.
            if (StringUtils.isBlank(variable.getBaseValue())
                    && StringUtils.isNotBlank(variable.getComment())) {
                String comment = variable.getComment();
                content.append("/**").append("\n");
                for (String line : comment.split("\\R")) {
                    content.append(" * ").append(line).append("\n");
                }
                content.append(" */").append("\n");
            }

            content.append(variable.getName())
                    .append(": ")
                    .append(variable.getValue())
                    .append(";");
        });

        fileWriter.write(defaultsPath, content.toString());

        // The base map is rebuilt from copies of the saved variables, so it matches the file just
        // written and names not passed in drop out.
        baseValuesByName.clear();
        variables.forEach((ThemeVariable variable) -> {
            baseValuesByName.put(variable.getName(), variable.copy());
        });
    }

    public Path getDefaultsPath() {
        return defaultsPath;
    }
}
