/*
 * Tracks SCSS theme variables for a project's web themes and writes edits back to a theme's
 * defaults file. On project import it reads the base variable sets from library sources into
 * baseThemeVariables, maps each theme named in the theme-config property to its defaults file in
 * themeDefaultsPaths, and publishes a base-themes-loaded event. readProjectThemeVariables layers
 * one project theme's file over copies of its base set in allThemeVariables. saveThemeVariables
 * diffs an edited list against that map, rewrites the file text in a write command and refills the
 * map. Both depend on projectImported having set the platform flag first, and saving needs the
 * theme to have been read.
 */
package com.telsaria.studio.backend.pm;

import com.google.common.collect.ImmutableSet;
import com.telsaria.studio.backend.StudioRegex;
import com.telsaria.studio.backend.events.BaseThemesLoadedListener;
import com.telsaria.studio.backend.events.ProjectDataImportedListener;
import com.telsaria.studio.backend.metadata.context.AppPropertiesFacade;
import com.telsaria.studio.backend.model.ProjectFiles;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.ThemeVariable;
import com.telsaria.studio.backend.model.base.BaseModule;
import com.telsaria.studio.backend.model.base.BaseProject;
import com.telsaria.studio.backend.util.LibrariesScope;
import com.telsaria.studio.backend.util.PlatformVersion;
import com.telsaria.studio.backend.util.SearchHelper;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.libraries.Library;
import com.intellij.openapi.roots.libraries.LibraryTablesRegistrar;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.util.ArrayUtil;
import com.intellij.util.messages.MessageBus;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static java.util.Objects.nonNull;

/**
 * Registered as a project component and as a listener on the project-data-imported topic; the
 * subscription is tied to this object as its Disposable, so it ends when the component is
 * disposed.
 */
public class ThemeManager implements ProjectDataImportedListener, Disposable, ProjectComponent {

    private static final Logger log = Logger.getInstance(ThemeManager.class);

    public static final String THEMES_DIR = "themes";


    public static final String HAVANA = "havana";
    public static final String HALO = "halo";
    public static final String HOVER = "hover";

    public static final String CUBA_THEME_CONFIG = "cuba.themeConfig";

    /**
     * Format for a defaults file name: 'halo' gives 'halo-defaults.scss', and 'halo-ext' gives
     * 'halo-ext-defaults.scss'.
     */
    private static final String THEME_VARIABLES_FILE = "%s-defaults.scss";

    /**
     * Import lines whose exact text, when found in a project defaults file, decides that theme's
     * base theme in resolveThemeDefaultsPaths.
     */
    private static final String THEME_VARIABLES_HALO_IMPORT = "@import \"../halo/halo-defaults\";";
    private static final String THEME_VARIABLES_HOVER_IMPORT = "@import \"../hover/hover-defaults\";";
    private static final String THEME_VARIABLES_HAVANA_IMPORT = "@import \"../havana/havana-defaults\";";

    private static final String VAADIN_ARTIFACT_GROUP = "com.vaadin";
    private static final String VAADIN_THEMES_ARTIFACT_NAME = "vaadin-themes";

    private static final String CUBA_THEMES_ARTIFACT_NAME = "cuba-web:themes";

    /**
     * Matches one variable declaration: a block comment that ends on the line before, or a line
     * break, or the start of input, then '$name: value', an optional ' !default' and ';'. Group 3
     * is the comment block, 5 the name, 7 the value (text up to ';' or '!'), 8 the suffix. For
     * '$v-size: 16px !default;' at input start, group 5 is '$v-size', group 7 is '16px' and group
     * 8 is ' !default', because the value backtracks off the trailing space.
     */
    private static final Pattern THEME_VARIABLE_PATTERN =
            Pattern.compile("((\\R?(/\\*{1,2}\\h*(\\R\\h\\*[^/].*)+\\R\\h\\*/\\h*\\R))|\\R|^)" +
                    "(\\$\\w+(-\\w+)*):\\h+([^;!]+)(\\h!default)?;");

    /**
     * Group indexes into THEME_VARIABLE_PATTERN; each one shifts if a capturing group is added
     * before it.
     */
    private static final int COMMENT_GROUP = 3;
    private static final int NAME_GROUP = 5;
    private static final int VALUE_GROUP = 7;
    private static final int DEFAULT_SUFFIX_GROUP = 8;
    private static final String THEME_DEFAULT_FILE_POSTFIX = "defaults.scss";

    /**
     * Theme names treated as shipped base themes when they appear in the theme-config property
     * before platform 7.0.
     */
    private static final Set<String> HALO_BASED_CUBA_THEMES = ImmutableSet.of(
            HALO,
            HOVER
    );

    /**
     * The same set from platform 7.0 on, where havana is also a base theme.
     */
    private static final Set<String> HALO_BASED_CUBA_THEMES_7_0 = ImmutableSet.of(
            HALO,
            HOVER,
            HAVANA
    );


    private final Project project;
    private final StudioProject studioProject;
    private final ProjectCreator projectCreator;
    private final CubaModuleManager cubaModuleManager;
    private final AppPropertiesFacade appPropertiesFacade;
    private final MessageBus messageBus;
    private final SearchHelper searchHelper;
    private final ProjectWriter projectWriter;
    private final ProjectFiles projectFiles;
    private final PsiDocumentManager psiDocumentManager;

    /**
     * Set in projectImported; until then it is false, which selects the pre-7.0 artifacts, paths
     * and module in every method below.
     */
    private boolean platform_7_0_plus;

    /**
     * Base theme name to variable name to variable, filled by readBaseThemeVariables. Callers copy
     * variables out of it, so project edits never change these entries.
     */
    private Map<String, Map<String, ThemeVariable>> baseThemeVariables = new HashMap<>();
    /**
     * Project theme name to its current variables; built by readProjectThemeVariables and refilled
     * in place by saveThemeVariables.
     */
    private Map<String, Map<String, ThemeVariable>> allThemeVariables = new HashMap<>();

    /**
     * Theme name plus base name to a smart pointer at the theme's defaults SCSS file, kept in
     * theme-config property order. The pointer follows reparses, but getElement returns null once
     * the file is gone.
     */
    private Map<ThemeInfo, SmartPsiElementPointer<PsiFile>> themeDefaultsPaths = new LinkedHashMap<>();

    public ThemeManager(Project project) {
        this.project = project;
        this.studioProject = StudioProject.getInstance(project);
        this.projectCreator = ProjectCreator.getInstance();
        this.cubaModuleManager = CubaModuleManager.getInstance(project);
        this.appPropertiesFacade = AppPropertiesFacade.getInstance(project);
        this.messageBus = project.getMessageBus();
        this.searchHelper = SearchHelper.getInstance(project);
        this.projectWriter = ProjectWriter.getInstance(project);
        this.projectFiles = ProjectFiles.getInstance(project);
        this.psiDocumentManager = PsiDocumentManager.getInstance(project);

        // Connecting with this object as parent disposable ends the subscription when it is
        // disposed.
        messageBus.connect(this).subscribe(PROJECT_DATA_IMPORTED_TOPIC, this);
    }

    public static ThemeManager getInstance(@NotNull Project project) {
        return project.getComponent(ThemeManager.class);
    }

    @Override
    public void dispose() {
        disposeComponent();
    }

    public static String getDefaultTheme() {
        return HALO;
    }

    /**
     * Stops with a warning when there is no build.gradle. Otherwise all project edits run in one
     * write command. With a model it creates a custom theme and points the web module's theme
     * properties at it; without one it creates an extension of a shipped theme.
     */
    public void createTheme(String themeName, @Nullable BaseThemeModel customThemeModel) {
        if (projectFiles.getBuildGradle() == null) {
            log.warn("build.gradle file not found");
            return;
        }

        WriteCommandAction.writeCommandAction(project).run(() -> {
            updateGradleFiles();

            if (customThemeModel != null) {
                projectCreator.createCustomTheme(project, studioProject, themeName, customThemeModel);
                appPropertiesFacade.setPropertyForce(CubaModule.WEB, "cuba.web.theme", themeName);
                // Appends this theme's properties file to cuba.themeConfig. The value read with
                // the false flag is compared with the one in effect, and only when they differ
                // does the new value get a leading '+'. With root path p, name mytheme and no
                // value, the result is '+/p/web/mytheme-theme.properties'; with an existing
                // 'a.properties' equal to the one in effect it is 'a.properties
                // /p/web/mytheme-theme.properties'.
                String themeConfigPath = studioProject.getRootPath() + "/web/" + themeName + "-theme.properties";
                String themeConfigProp = appPropertiesFacade.getProperty(CubaModule.WEB, CUBA_THEME_CONFIG, false);
                String themeConfigPropInEffect = appPropertiesFacade.getProperty(CubaModule.WEB, CUBA_THEME_CONFIG);
                appPropertiesFacade.setPropertyForce(CubaModule.WEB, CUBA_THEME_CONFIG,
                        nonNull(themeConfigProp) ? (Objects.equals(themeConfigPropInEffect, themeConfigProp) ?
                                "" : "+") + themeConfigProp + " /" + themeConfigPath :
                                "+/" + themeConfigPath);
            } else {
                projectCreator.createThemeExtension(project, studioProject, themeName);
            }
        });

        // Base variables are re-read, and so are the defaults paths, unless the platform is older
        // than 7.0 and the model is named havana.
        if (platform_7_0_plus || customThemeModel == null || !HAVANA.equals(customThemeModel.getName())) {
            readBaseThemeVariables();
        }
    }

    /**
     * From 7.0 the themes go into the build script of the web module. Before 7.0 a separate
     * web-themes module is added to the settings and build scripts, and that step is skipped when
     * the module root already exists.
     */
    public void updateGradleFiles() {
        if (platform_7_0_plus) {
            projectWriter.addWebThemesToBuildGradle(true, false);
        } else if (cubaModuleManager.getModuleRoot(CubaModule.WEB_THEMES) == null) {
            projectWriter.addModuleToSettingsGradle(CubaModule.WEB_THEMES.getModuleName(), true);
            projectWriter.addWebThemesToBuildGradle(true, true);
        }
    }

    /**
     * A theme exists when modules/web/themes/<name>/styles.scss is found in the content scope of
     * the web module (7.0+) or web-themes module; false when that module is missing.
     */
    public boolean isThemeExists(@NotNull String themeName) {
        Module webThemesModule = cubaModuleManager.getModuleRoot(platform_7_0_plus ? CubaModule.WEB : CubaModule.WEB_THEMES);

        PsiFile stylesScss = nonNull(webThemesModule) ?
                searchHelper.findFile(Paths.get(studioProject.getPath(), "modules", "web", "themes", themeName, "styles.scss"),
                        PsiFile.class,
                        webThemesModule.getModuleContentScope()) :
                null;

        return stylesScss != null;
    }

    /**
     * True when a project theme directory named after any of the three shipped themes holds
     * styles.scss.
     */
    public boolean isThemeExtensionExists() {
        return isThemeExists(HAVANA) || isThemeExists(HALO) || isThemeExists(HOVER);
    }

    /**
     * Unlike isThemeExists, any subdirectory of modules/web/themes counts, shipped names included,
     * as long as styles.scss sits directly inside it.
     */
    public boolean isCustomThemeExists() {
        Module webThemesModule = cubaModuleManager.getModuleRoot(platform_7_0_plus ? CubaModule.WEB : CubaModule.WEB_THEMES);

        if (webThemesModule == null) {
            return false;
        }

        PsiDirectory themesDirs = searchHelper.findDirectory(Paths.get(studioProject.getPath(), "modules", "web", "themes"), webThemesModule.getModuleContentScope());

        if (themesDirs == null) {
            return false;
        }

        for (PsiDirectory themeDir : themesDirs.getSubdirectories()) {
            if (themeDir.findFile("styles.scss") != null) {
                return true;
            }
        }

        return false;
    }

    /**
     * The flag must be set before readBaseThemeVariables, since artifact lookup, paths and the
     * base-theme set all branch on it.
     */
    @Override
    public void projectImported() {
        platform_7_0_plus = PlatformVersion.platform_7_0_plus(project);

        readBaseThemeVariables();
    }

    /**
     * Builds baseThemeVariables from library sources. It reads valo's shared and components
     * directories (only !default declarations), then halo components and app, then the hover and
     * havana directories, then halo-defaults.scss. Every value read here is also stored as a base
     * value. A missing artifact, pre-7.0 base project or module, or halo-defaults.scss ends it
     * early. The map is then left empty or holding only hover and havana, and no event is sent.
     */
    private void readBaseThemeVariables() {
        // Defaults paths are refreshed first, so they follow the current theme-config property.
        resolveThemeDefaultsPaths();

        baseThemeVariables.clear();

        Library cubaThemesArtifact;
        Path themesRelativePath;

        if (platform_7_0_plus) {
            // From 7.0 valo comes from the first library whose name holds both the group string
            // and CUBA_THEMES_ARTIFACT_NAME, with valo at the root of the library.
            cubaThemesArtifact = StreamEx.of(LibraryTablesRegistrar.getInstance().getLibraryTable(project).getLibraries())
                    .findFirst(library -> library.getName() != null
                            && library.getName().contains("com.telsaria.cuba")
                            && library.getName().contains(CUBA_THEMES_ARTIFACT_NAME))
                    .orElse(null);
            if (cubaThemesArtifact == null) {
                log.warn("CUBA themes artifact not found");
                return;
            }

            themesRelativePath = Paths.get("valo");
        } else {
            // Before 7.0 valo comes from the Vaadin themes library, under VAADIN/themes/valo.
            cubaThemesArtifact = StreamEx.of(LibraryTablesRegistrar.getInstance().getLibraryTable(project).getLibraries())
                    .findFirst(library -> library.getName() != null
                            && library.getName().contains(VAADIN_ARTIFACT_GROUP)
                            && library.getName().contains(VAADIN_THEMES_ARTIFACT_NAME))
                    .orElse(null);
            if (cubaThemesArtifact == null) {
                log.warn("Vaadin themes artifact not found");
                return;
            }

            themesRelativePath = Paths.get("VAADIN", "themes", "valo");
        }

        // Every directory and file search below is limited to this one library.
        LibrariesScope librariesScope = new LibrariesScope(project, Collections.singletonList(cubaThemesArtifact));

        // Keeps reading order and becomes the halo set at the end of the method.
        Map<String, ThemeVariable> sharedThemeVariables = new LinkedHashMap<>();

        PsiDirectory valoThemeDir = searchHelper.findDirectory(themesRelativePath.resolve("shared"), librariesScope);
        PsiDirectory valoAppDir = searchHelper.findDirectory(themesRelativePath.resolve("components"), librariesScope);

        // With defaultsOnly, valo declarations without !default are skipped. Components are read
        // after shared, so their values win for the same name.
        readThemeVariables(valoThemeDir, sharedThemeVariables, true, true);
        readThemeVariables(valoAppDir, sharedThemeVariables, true, true);

        // Before 7.0 the halo, hover and havana sources live in the web-themes module's library,
        // so the scope switches to it; from 7.0 they share the library found above.
        if (!platform_7_0_plus) {
            BaseProject cubaBaseProject = studioProject.getCubaProject();
            if (cubaBaseProject == null) {
                log.warn("Cuba base project not found");
                return;
            }
            BaseModule webThemesModule = cubaBaseProject.getModule(BaseModule.WebThemes.class);
            if (webThemesModule == null) {
                log.warn("Cuba Web Themes module not found");
                return;
            }
            Library cubaWebThemesArtifact = webThemesModule.getModuleLibrary();

            librariesScope = new LibrariesScope(project, Collections.singletonList(cubaWebThemesArtifact));
        }

        PsiDirectory cubaComponentsPath = searchHelper.findDirectory("halo/components", librariesScope);
        PsiDirectory cubaAppPath = searchHelper.findDirectory("halo/app", librariesScope);

        // These reads override values of same-named valo variables and store them again as base
        // values.
        readThemeVariables(cubaComponentsPath, sharedThemeVariables, true, false);
        readThemeVariables(cubaAppPath, sharedThemeVariables, true, false);

        // Hover and havana start from the shared map as it is before halo-defaults.scss is read,
        // so names first declared there appear only in the halo map. Each takes its own copies of
        // the ThemeVariable objects.
        Map<String, ThemeVariable> hoverBaseVariables = new LinkedHashMap<>();
        sharedThemeVariables.forEach((name, sharedVar) -> hoverBaseVariables.put(name, sharedVar.copy()));
        PsiDirectory hoverThemeDir = searchHelper.findDirectory("hover", librariesScope);
        readThemeVariables(hoverThemeDir, hoverBaseVariables, true, false);

        baseThemeVariables.put(HOVER, hoverBaseVariables);

        // Havana is a base theme only from 7.0, matching HALO_BASED_CUBA_THEMES_7_0.
        if (platform_7_0_plus) {
            Map<String, ThemeVariable> havanaBaseVariables = new LinkedHashMap<>();
            sharedThemeVariables.forEach((name, sharedVar) -> havanaBaseVariables.put(name, sharedVar.copy()));
            PsiDirectory havanaDir = searchHelper.findDirectory(HAVANA, librariesScope);
            readThemeVariables(havanaDir, havanaBaseVariables, true, false);

            baseThemeVariables.put(HAVANA, havanaBaseVariables);
        }

        PsiFile cubaVariablesFile = searchHelper.findFile("halo/halo-defaults.scss", PsiFile.class, librariesScope);
        if (cubaVariablesFile == null) {
            log.warn("halo-defaults.scss file not found");
            return;
        }
        // Read last and straight into the shared map, so its values apply to the halo set only.
        readVariablesFromFile(cubaVariablesFile, sharedThemeVariables, true, false);

        baseThemeVariables.put(HALO, sharedThemeVariables);

        // Sent only when every source was found.
        messageBus.syncPublisher(BaseThemesLoadedListener.BASE_THEMES_LOADED_TOPIC).baseThemesLoaded();
    }

    /**
     * Reuses the theme's map in allThemeVariables, clears it and fills it with copies of the base
     * theme's variables. An unknown base name gives an empty start. The theme's own defaults file
     * is then read with isBaseTheme false. Overridden variables keep their base value but take the
     * file's value, and names new to the file are added without one. A missing file leaves only
     * the base copies.
     */
    public void readProjectThemeVariables(ThemeInfo themeInfo) {
        Map<String, ThemeVariable> themeVariables = allThemeVariables.computeIfAbsent(themeInfo.getThemeName(), k -> new LinkedHashMap<>());
        themeVariables.clear();
        baseThemeVariables.getOrDefault(themeInfo.getBaseThemeName(), new LinkedHashMap<>()).values()
                .forEach(variable -> themeVariables.put(variable.getName(), variable.copy()));

        SmartPsiElementPointer<PsiFile> themeVariablesFilePointer = themeDefaultsPaths.get(themeInfo);
        if (themeVariablesFilePointer == null || themeVariablesFilePointer.getElement() == null) {
            log.warn(String.format("Theme variables file not found for theme '%s'", themeInfo.getThemeName()));
            return;
        }

        readVariablesFromFile(themeVariablesFilePointer.getElement(), themeVariables, false, false);
    }

    /**
     * Walks depth-first, a directory's files before its subdirectories, all into one map, so later
     * files override earlier ones. A null directory is skipped, so a missing library folder adds
     * nothing.
     */
    private void readThemeVariables(PsiDirectory dir, Map<String, ThemeVariable> themeVariables,
                                                   boolean isBaseTheme, boolean defaultsOnly) {
        if (dir == null) {
            return;
        }
        for (PsiFile psiFile : dir.getFiles()) {
            readVariablesFromFile(psiFile, themeVariables, isBaseTheme, defaultsOnly);
        }
        for (PsiDirectory psiDir : dir.getSubdirectories()) {
            readThemeVariables(psiDir, themeVariables, isBaseTheme, defaultsOnly);
        }
    }

    /**
     * Non-SCSS files are ignored. Each match is keyed by name. An existing variable takes the new
     * value, and also the new comment when that comment has text; otherwise a new variable is
     * added. Reading '$a: 1;' then '$a: 2;' leaves one entry with value 2.
     */
    private void readVariablesFromFile(PsiFile psiFile, Map<String, ThemeVariable> themeVariables,
                                                      boolean isBaseTheme, boolean defaultsOnly) {
        if (!psiFile.getName().endsWith(".scss"))
            return;

        String fileContent = psiFile.getText();
        Matcher matcher = THEME_VARIABLE_PATTERN.matcher(fileContent);
        while (matcher.find()) {
            // With defaultsOnly, declarations lacking ' !default' are dropped entirely, not just
            // their suffix.
            if (defaultsOnly && matcher.group(DEFAULT_SUFFIX_GROUP) == null) {
                continue;
            }
            String comment = processComment(matcher.group(COMMENT_GROUP));
            String name = matcher.group(NAME_GROUP);
            String value = matcher.group(VALUE_GROUP);

            ThemeVariable themeVariable = themeVariables.get(name);
            if (themeVariable != null) { // override variable if declared more than once
                themeVariable.setValue(value);
                if (!StringUtil.isEmptyOrSpaces(comment)) {
                    themeVariable.setComment(comment);
                }
            } else {
                themeVariable = new ThemeVariable(name, value, comment);
                themeVariables.put(name, themeVariable);
            }
            // Only base-theme reads record a base value; project reads leave it as it was.
            if (isBaseTheme) {
                themeVariable.setBaseValue(value);
            }
        }
    }

    private String processComment(@Nullable String comment) {
        return StringUtil.isEmptyOrSpaces(comment) ? "" :
                StreamEx.of(StudioRegex.UNICODE_LINEBREAK.split(comment))
                        .map(line -> {
                             return line.replace("/**", "")
                                     .replace("/*", "")
                                     .replace("*/", "")
                                     .replace("*", "")
                                     .trim();
                        })
                        .filter(line -> !StringUtil.isEmptyOrSpaces(line) && !line.startsWith("@"))
                        .joining("\n");
    }

    /**
     * Rebuilds themeDefaultsPaths from each web theme-config value that matches the theme-config
     * regex. A name in the base-theme set maps to its extension file and is its own base. Any
     * other name except havana maps to its own defaults file, whose import of halo, hover or
     * (7.0+) havana defaults sets the base. Files not found, or without such an import, are left
     * out.
     */
    public void resolveThemeDefaultsPaths() {
        themeDefaultsPaths.clear();

        Module webModule = cubaModuleManager.getModuleRoot(platform_7_0_plus ? CubaModule.WEB : CubaModule.WEB_THEMES);

        // Without the module the map stays empty, so neither reading nor saving project variables
        // finds a file.
        if (webModule == null) {
            return;
        }

        Set<String> baseThemes = platform_7_0_plus ? HALO_BASED_CUBA_THEMES_7_0 : HALO_BASED_CUBA_THEMES;
        for (String themeConfigValue : appPropertiesFacade.getProperties(CubaModule.WEB, CUBA_THEME_CONFIG)) {
            if (!StudioRegex.THEME_CONFIG.matcher(themeConfigValue).matches()) {
                continue;
            }
            // '+/p/web/mytheme-theme.properties' gives 'mytheme'.
            String themeName = getThemeNameFromConfig(themeConfigValue);

            if (baseThemes.contains(themeName)) {
                Path themeDefaultsPath = getThemeDefaultsPath(themeName, true);

                PsiFile themeVariablesFile = searchHelper.findFile(themeDefaultsPath, PsiFile.class, false);
                if (themeVariablesFile != null) {
                    themeDefaultsPaths.put(new ThemeInfo(themeName, themeName),
                            SmartPointerManager.createPointer(themeVariablesFile));
                }
            } else if (!themeName.equals(HAVANA)) {
                Path themeDefaultsPath = getThemeDefaultsPath(themeName, false);

                PsiFile themeVariablesFile = searchHelper.findFile(themeDefaultsPath, PsiFile.class, false);
                if (themeVariablesFile != null) {
                    String fileText = themeVariablesFile.getText();
                    // Checked in the order halo, hover, havana; the first import found picks the
                    // base.
                    if (fileText.contains(THEME_VARIABLES_HALO_IMPORT)) {
                        themeDefaultsPaths.put(new ThemeInfo(themeName, HALO),
                                SmartPointerManager.createPointer(themeVariablesFile));
                    } else if (fileText.contains(THEME_VARIABLES_HOVER_IMPORT)) {
                        themeDefaultsPaths.put(new ThemeInfo(themeName, HOVER),
                                SmartPointerManager.createPointer(themeVariablesFile));
                    } else if (platform_7_0_plus && fileText.contains(THEME_VARIABLES_HAVANA_IMPORT)) {
                        themeDefaultsPaths.put(new ThemeInfo(themeName, HAVANA),
                                SmartPointerManager.createPointer(themeVariablesFile));
                    }
                }
            }
        }
    }

    /**
     * Builds a relative path from an optional 'themes' (7.0+), the theme name, the root package
     * when the flag is true, and the defaults file name, which gets an '-ext' infix when the flag
     * is true. Before 7.0, halo with flag true and root package com.example gives
     * halo/com.example/halo-ext-defaults.scss. From 7.0, mytheme with flag false gives
     * themes/mytheme/mytheme-defaults.scss.
     */
    private Path getThemeDefaultsPath(String themeName, boolean customTheme) {
        List<String> parts = new ArrayList<>();
        if (platform_7_0_plus) {
            parts.add("themes");
        }
        parts.add(themeName);
        if (customTheme) {
            parts.add(studioProject.getRootPackage());
        }
        String scssFile = String.format(THEME_VARIABLES_FILE, customTheme ? themeName + "-ext" : themeName);
        parts.add(scssFile);

        // Paths.get takes the first element apart from the rest; parts always has at least the
        // name and the file.
        String[] elements = parts.subList(1, parts.size()).toArray(ArrayUtil.EMPTY_STRING_ARRAY);

        return Paths.get(parts.get(0), elements);
    }

    /**
     * Null until readProjectThemeVariables has run for this name; the map returned is the same
     * object that saveThemeVariables later refills.
     */
    public Map<String, ThemeVariable> getThemeVariables(String themeName) {
        return allThemeVariables.get(themeName);
    }

    /**
     * Sorts each submitted variable by comparing it with the current map. New names are appended
     * as declarations. Value changes are appended, removed or edited in place by the flags below,
     * and comment changes on project variables are edited in place. Current project variables
     * absent from the submission are removed as well. The file is edited back to front, and the
     * map is then refilled with copies of the submission.
     */
    public void saveThemeVariables(ThemeInfo themeInfo, Collection<ThemeVariable> savingThemeVariables) {
        Map<String, ThemeVariable> currentThemeVariables = allThemeVariables.get(themeInfo.getThemeName());

        List<ThemeVariable> addedVariables = new ArrayList<>();
        Set<String> removedVariables = new HashSet<>();
        Map<String, ThemeVariable> updatedVariables = new LinkedHashMap<>();

        savingThemeVariables.forEach(newVar -> {
                    ThemeVariable curVar = currentThemeVariables.get(newVar.getName());
                    if (curVar != null) {
                        if (!Objects.equals(newVar.getValue(), curVar.getValue())) {
                            // When the current variable reports isBaseValue, the change is written
                            // as a new declaration; when the submitted one does, the file's
                            // declaration is removed instead.
                            if (curVar.isBaseValue()) {
                                addedVariables.add(newVar);
                            } else if (newVar.isBaseValue()) {
                                removedVariables.add(newVar.getName());
                            } else {
                                updatedVariables.put(newVar.getName(), newVar);
                            }
                        } else if (newVar.isProjectVariable() && !Objects.equals(newVar.getComment(), curVar.getComment())) {
                            updatedVariables.put(newVar.getName(), newVar);
                        }
                    } else {
                        addedVariables.add(newVar);
                    }
                });

        SmartPsiElementPointer<PsiFile> themeVariablesFilePointer = themeDefaultsPaths.get(themeInfo);
        if (themeVariablesFilePointer == null || themeVariablesFilePointer.getElement() == null) {
            log.warn(String.format("Theme variables file not found for theme '%s'", themeInfo.getThemeName()));
            return;
        }

        PsiFile themeVarsFile = themeVariablesFilePointer.getElement();

        Document themeVarsDocument = psiDocumentManager.getDocument(themeVarsFile);
        if (themeVarsDocument == null) {
            log.warn(String.format("Theme variables file document not found for theme '%s'", themeInfo.getThemeName()));
            return;
        }

        // Project variables the caller dropped are removed; contains uses ThemeVariable's equals.
        StreamEx.of(currentThemeVariables.values())
                .filter(curVar -> curVar.isProjectVariable() && !savingThemeVariables.contains(curVar))
                .forEach(curVar -> removedVariables.add(curVar.getName()));

        WriteCommandAction.writeCommandAction(project).run(() -> {
            StringBuilder fileText = new StringBuilder(themeVarsDocument.getText());

            List<int[]> removedRanges = new ArrayList<>();

            Matcher matcher = THEME_VARIABLE_PATTERN.matcher(fileText);
            // First pass collects ranges of declarations to delete, each widened by one preceding
            // whitespace character so no blank line is left behind.
            while (matcher.find()) {
                if (removedVariables.contains(matcher.group(NAME_GROUP))) {
                    int start = matcher.start();

                    if (start > 0 && Character.isWhitespace(fileText.charAt(start - 1))) {
                        start--;
                    }

                    removedRanges.add(new int[]{start, matcher.end()});
                }
            }

            // Deleting from the last range backwards keeps the earlier offsets valid.
            Collections.reverse(removedRanges);
            removedRanges.forEach(range -> fileText.replace(range[0], range[1], ""));

            List<Object[]> varsToUpdate = new ArrayList<>();

            // Second pass runs on the shortened text, so its offsets fit the text being edited.
            matcher = THEME_VARIABLE_PATTERN.matcher(fileText);
            while (matcher.find()) {
                ThemeVariable variable = updatedVariables.get(matcher.group(NAME_GROUP));
                if (variable == null) {
                    continue;
                }

                String oldValue = matcher.group(VALUE_GROUP);
                String oldComment = matcher.group(COMMENT_GROUP);
                // The raw comment block from the file is compared with the freshly formatted one.
                String newComment = getProcessedComment(variable);

                if (variable.isProjectVariable() && !Objects.equals(newComment, oldComment)) {
                    // without an existing comment the new one goes right before the name
                    int commentStart = oldComment != null ? matcher.start(COMMENT_GROUP) : matcher.start(NAME_GROUP);
                    int commentEnd = oldComment != null ? matcher.end(COMMENT_GROUP) : matcher.start(NAME_GROUP);
                    // Each queued edit is {text, start, end}; a comment edit comes before the
                    // value edit of the same declaration, which lies later in the text.
                    varsToUpdate.add(new Object[]{newComment, commentStart, commentEnd});
                }
                if (!Objects.equals(variable.getValue(), oldValue)) {
                    varsToUpdate.add(new Object[]{variable.getValue(), matcher.start(VALUE_GROUP), matcher.end(VALUE_GROUP)});
                }
            }

            // Reversed so later offsets are replaced first; within one declaration the value is
            // replaced before the comment ahead of it.
            Collections.reverse(varsToUpdate);
            varsToUpdate.forEach(range -> fileText.replace((Integer) range[1], (Integer) range[2], (String) range[0]));

            // New declarations go at the end of the file, each after a blank line and with its
            // comment block when it has one.
            addedVariables.forEach(variable -> {
                        fileText.append("\n").append("\n");
                        String comment = getProcessedComment(variable);
                        fileText.append(comment)
                                .append(variable.getName())
                                .append(": ")
                                .append(variable.getValue())
                                .append(";");
                    });

            // The whole text is set at once, then committed so the PSI file read by getText
            // matches the document.
            themeVarsDocument.setText(fileText);

            psiDocumentManager.commitDocument(themeVarsDocument);
        });

        // The map object is kept and refilled, so callers holding it from getThemeVariables see
        // the saved state.
        currentThemeVariables.clear();
        savingThemeVariables.forEach(var -> currentThemeVariables.put(var.getName(), var.copy()));
    }

    private String getProcessedComment(ThemeVariable variable) {
        if (variable.isProjectVariable() && !StringUtil.isEmptyOrSpaces(variable.getComment())) {
            StringBuilder newCommentBuilder = new StringBuilder();
            newCommentBuilder.append("/**").append("\n");
            for (String commentLine : StudioRegex.UNICODE_LINEBREAK.split(variable.getComment())) {
                newCommentBuilder.append(" * ").append(commentLine).append("\n");
            }
            newCommentBuilder.append(" */").append("\n");
            return newCommentBuilder.toString();
        }

        return "";
    }

    /**
     * A live view of the keys: only themes whose defaults file was found, in theme-config order.
     */
    public Collection<ThemeInfo> getHaloBasedThemes() {
        return themeDefaultsPaths.keySet();
    }

    /**
     * Linear scan over the known themes; null when the file belongs to none or a pointer's file is
     * gone.
     */
    public ThemeInfo getThemeInfo(VirtualFile themeDefaultsVf) {
        for (Map.Entry<ThemeInfo, SmartPsiElementPointer<PsiFile>> entry : themeDefaultsPaths.entrySet()) {
            PsiFile psiFile = entry.getValue().getContainingFile();
            if (psiFile != null && Objects.equals(themeDefaultsVf, psiFile.getVirtualFile())) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Each subdirectory of a 'themes' directory directly under a content root of the web module
     * becomes one entry; the web module is used whatever the platform flag.
     */
    @NotNull
    public ThemeFilesInfo[] getThemesFilesInfo() {
        return StreamEx.of(cubaModuleManager.getContentRootDirs(cubaModuleManager.getModuleRoot(CubaModule.WEB)))
                .flatArray(PsiDirectory::getSubdirectories)
                .filterBy(PsiDirectory::getName, THEMES_DIR)
                .flatArray(PsiDirectory::getSubdirectories)
                .map(this::createThemeFilesInfo)
                .toArray(ThemeFilesInfo.class);
    }

    /**
     * Collects every file at any depth below the theme directory whose name ends with
     * defaults.scss.
     */
    @NotNull
    private ThemeFilesInfo createThemeFilesInfo(@NotNull PsiDirectory themeDir) {
        PsiFile[] themeDefaultsFiles =
                StreamEx.<PsiElement>ofTree(themeDir, psiElement -> StreamEx.of(psiElement.getChildren()))
                        .select(PsiFile.class)
                        .filter(f -> f.getName().endsWith(THEME_DEFAULT_FILE_POSTFIX))
                        .toArray(PsiFile.class);

        return new ThemeFilesInfo(themeDir.getName(), themeDir, themeDefaultsFiles);
    }

    /**
     * Same walk, returning the first match in tree order, or null.
     */
    @Nullable
    public PsiFile getThemeVariablesFile(@NotNull PsiDirectory themeDirectory) {
        return StreamEx.<PsiElement>ofTree(themeDirectory, psiElement -> StreamEx.of(psiElement.getChildren()))
                .select(PsiFile.class)
                .findFirst(f -> f.getName().endsWith(THEME_DEFAULT_FILE_POSTFIX))
                .orElse(null);
    }

    /**
     * True when any file at any depth below the directory ends with defaults.scss.
     */
    public boolean isThemeDir(@NotNull PsiDirectory directory) {
        return StreamEx.<PsiElement>ofTree(directory, psiElement -> StreamEx.of(psiElement.getChildren()))
                .select(PsiFile.class)
                .anyMatch(f -> f.getName().endsWith(THEME_DEFAULT_FILE_POSTFIX));
    }

    /**
     * Takes the text after the last '/' and strips '-theme.properties'; requireNonNull throws if
     * substringAfterLast returns null.
     */
    public String getThemeNameFromConfig(String themeConfigName) {
        return Objects.requireNonNull(StringUtil.substringAfterLast(themeConfigName, "/"))
                .replace("-theme.properties", "");
    }
}
