/*
 * Tracks the SCSS variables of a project's web themes inside the IDE and writes edited values back
 * to a theme's defaults file. When project data is imported, it records whether the platform is
 * 7.0 or later, maps each configured theme to its defaults file and base theme, and parses the
 * base themes' SCSS from library scopes into one variable map per base. readProjectThemeVariables
 * then layers a project theme's own file over copies of its base map. saveThemeVariables compares
 * edited variables with that layer and rewrites the document inside a write command. The platform
 * flag, the defaults-file map and the two variable maps are shared state, so the base read must
 * run before any per-theme read or save.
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
import com.intellij.openapi.roots.ModuleRootManager;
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
import com.intellij.psi.search.GlobalSearchScopesCore;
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
import org.apache.commons.lang3.StringUtils;

/**
 * Registered as a project component and fetched through getInstance. It is its own listener for
 * the project-data-imported topic and also the parent disposable of that subscription.
 */
public class ThemeManager implements ProjectDataImportedListener, Disposable, ProjectComponent {

    private static final Logger log = Logger.getInstance(ThemeManager.class);

    public static final String THEMES_DIR = "themes";

    public static final String HAVANA = "havana";
    public static final String HALO = "halo";
    public static final String HOVER = "hover";
    public static final String HELIUM = "helium";

    public static final String CUBA_THEME_CONFIG = "cuba.themeConfig";

    /**
     * Format for a defaults file name: a custom theme mytheme gives mytheme-defaults.scss, while
     * an extension passes halo-ext to get halo-ext-defaults.scss.
     */
    private static final String THEME_VARIABLES_FILE = "%s-defaults.scss";

    /**
     * Import lines that a custom theme's defaults file holds when it builds on a base theme.
     * resolveThemeDefaultsPaths searches for them as plain substrings to pick the base.
     */
    private static final String THEME_VARIABLES_HALO_IMPORT = "@import \"../halo/halo-defaults\";";
    private static final String THEME_VARIABLES_HOVER_IMPORT = "@import \"../hover/hover-defaults\";";
    private static final String THEME_VARIABLES_HAVANA_IMPORT = "@import \"../havana/havana-defaults\";";
    private static final String THEME_VARIABLES_HELIUM_IMPORT = "@import \"../helium/helium-defaults\";";

    private static final String VAADIN_ARTIFACT_GROUP = "com.vaadin";

    private static final String HELIUM_ARTIFACT_GROUP = "com.telsaria.addon.helium";
    private static final String HELIUM_ARTIFACT_NAME = "helium-web:themes";

    private static final String VAADIN_THEMES_ARTIFACT_NAME = "vaadin-themes";

    private static final String CUBA_THEMES_ARTIFACT_NAME = "cuba-web:themes";

    /**
     * A match starts with a preceding block comment and its line breaks, a single line break, or
     * the start of the text. Then comes a $name made of word runs joined by dashes, a colon,
     * horizontal space, a value running up to a semicolon or exclamation mark, an optional "
     * !default", and the closing semicolon.
     */
    private static final Pattern THEME_VARIABLE_PATTERN =
            Pattern.compile("((\\R?(/\\*{1,2}\\h*(\\R\\h\\*[^/].*)+\\R\\h\\*/\\h*\\R))|\\R|^)(\\$\\w+(-\\w+)*):\\h+([^;!]+)(\\h!default)?;");

    /**
     * Group numbers in THEME_VARIABLE_PATTERN: 3 is the whole block comment with its markers, 5
     * the $-prefixed name, 7 the raw value, and 8 the optional !default suffix, which is null when
     * absent.
     */
    private static final int COMMENT_GROUP = 3;
    private static final int NAME_GROUP = 5;
    private static final int VALUE_GROUP = 7;
    private static final int DEFAULT_SUFFIX_GROUP = 8;

    private static final String THEME_CONFIG_SUFFIX = "-theme.properties";
    private static final String THEME_DEFAULT_FILE_POSTFIX = "defaults.scss";

    /**
     * Built-in themes whose extensions keep their defaults file under a root-package folder.
     * Havana joins them only from 7.0, and Helium is added at run time when its library is
     * present.
     */
    private static final Set<String> HALO_BASED_CUBA_THEMES = ImmutableSet.of(HALO, HOVER);
    private static final Set<String> HALO_BASED_CUBA_THEMES_7_0 = ImmutableSet.of(HALO, HOVER, HAVANA);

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
     * Set in projectImported and read by the module, path and library choices below; it stays
     * false until the first import event arrives.
     */
    private boolean platform_7_0_plus;
    /**
     * Parsed base-theme variables keyed by base theme name (halo, hover, havana, helium), rebuilt
     * from scratch by readBaseThemeVariables.
     */
    private Map<String, Map<String, ThemeVariable>> baseThemeVariables = new HashMap<>();
    /**
     * Keyed by project theme name: the base variables overlaid with that theme's own file, filled
     * by readProjectThemeVariables and replaced after each save.
     */
    private Map<String, Map<String, ThemeVariable>> allThemeVariables = new HashMap<>();
    /**
     * Each configured theme's defaults file together with its base. It is a LinkedHashMap so
     * getHaloBasedThemes lists themes in property order, and smart pointers keep the file
     * reachable across reparsing.
     */
    private Map<ThemeInfo, SmartPsiElementPointer<PsiFile>> themeDefaultsPaths = new LinkedHashMap<>();

    public ThemeManager(Project project) {
        this.project = project;
        studioProject = StudioProject.getInstance(project);
        projectCreator = ProjectCreator.getInstance();
        cubaModuleManager = CubaModuleManager.getInstance(project);
        appPropertiesFacade = AppPropertiesFacade.getInstance(project);
        messageBus = project.getMessageBus();
        searchHelper = SearchHelper.getInstance(project);
        projectWriter = ProjectWriter.getInstance(project);
        projectFiles = ProjectFiles.getInstance(project);
        psiDocumentManager = PsiDocumentManager.getInstance(project);
        // Connecting with this as parent ties the subscription to this object's disposal, so
        // dispose also drops it.
        messageBus.connect(this)
                .subscribe(ProjectDataImportedListener.PROJECT_DATA_IMPORTED_TOPIC, this);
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

    public static String getDefaultTheme(StudioProject project) {
        return HALO;
    }

    /**
     * Creates a new custom theme or a theme extension
     * @param themeName Name of a new theme
     * @param themeModel A custom theme is created from this model if it is not {@code null}.
     * Otherwise the method creates a theme extension.
     */
    public void createTheme(String themeName, @Nullable BaseThemeModel themeModel) {
        // Without build.gradle nothing is written or read, not even the Gradle updates.
        if (projectFiles.getBuildGradle() == null) {
            log.warn("build.gradle file not found");
            return;
        }

        // Gradle edits, theme creation and property writes run inside one write command.
        WriteCommandAction.writeCommandAction(project)
                .run(() -> {
                    updateGradleFiles();

                    if (themeModel != null) {
                        projectCreator.createCustomTheme(project, studioProject, themeName, themeModel);

                        // A custom theme also becomes the web module's active theme.
                        appPropertiesFacade.setPropertyForce(CubaModule.WEB, "cuba.web.theme", themeName);

                        String configPath = studioProject.getRootPath() + "/web/" + themeName + THEME_CONFIG_SUFFIX;

                        // The config value is read twice, once with the extra false argument and
                        // once without; the comparison below decides whether the result carries a
                        // leading plus.
                        String cubaThemeConfig =
                                appPropertiesFacade.getProperty(CubaModule.WEB, CUBA_THEME_CONFIG, false);
                        String valueBeforeCreation = appPropertiesFacade.getProperty(CubaModule.WEB, CUBA_THEME_CONFIG);

                        // With no value yet, a config path P gives "+/P". If an existing value X
                        // reads the same both ways, the result is "X /P"; if the two reads differ,
                        // it is "+X /P".
                        appPropertiesFacade.setPropertyForce(CubaModule.WEB, CUBA_THEME_CONFIG,
                                cubaThemeConfig == null ?
                                        "+/" + configPath
                                        :
                                        (Objects.equals(valueBeforeCreation, cubaThemeConfig) ?
                                                ""
                                                : "+") + cubaThemeConfig + " /" + configPath);
                    } else {
                        projectCreator.createThemeExtension(project, studioProject, themeName);
                    }
                });

        // import variables from defaults
        if (platform_7_0_plus || themeModel != null && !HAVANA.equals(themeModel.getName())) {
            readBaseThemeVariables();
        }
    }

    public void updateGradleFiles() {
        // On 7.0+ themes live in the web module, so only build.gradle changes. Before 7.0 a
        // separate web-themes module is added to settings.gradle and build.gradle, but only when
        // that module does not exist yet.
        if (platform_7_0_plus) {
            projectWriter.addWebThemesToBuildGradle(true, false);
        } else if (cubaModuleManager.getModuleRoot(CubaModule.WEB_THEMES) == null) {
            projectWriter.addModuleToSettingsGradle(CubaModule.WEB_THEMES.getModuleName(), true);
            projectWriter.addWebThemesToBuildGradle(true, true);
        }
    }

    public boolean isThemeExists(@NotNull String themeName) {
        // Themes sit in the web module on 7.0+ and in the web-themes module before that.
        Module webModuleRoot =
                cubaModuleManager.getModuleRoot(platform_7_0_plus ? CubaModule.WEB : CubaModule.WEB_THEMES);

        // A theme exists when modules/web/themes/<name>/styles.scss under the project path is
        // found inside that module's content roots. With no such module the answer is false.
        return webModuleRoot != null
                && searchHelper.findFile(Paths.get(studioProject.getPath(), "modules", "web",
                THEMES_DIR, themeName, "styles.scss"),
                PsiFile.class, GlobalSearchScopesCore.directoriesScope(project, true, ModuleRootManager.getInstance(webModuleRoot).getContentRoots())) != null;
    }

    public boolean isThemeExtensionExists() {
        // Only the Havana, Halo and Hover folder names are checked here; Helium is not among them.
        return isThemeExists(HAVANA) || isThemeExists(HALO) || isThemeExists(HOVER);
    }

    public boolean isCustomThemeExists() {
        Module webModuleRoot =
                cubaModuleManager.getModuleRoot(platform_7_0_plus ? CubaModule.WEB : CubaModule.WEB_THEMES);

        if (webModuleRoot == null)
            return false;

        PsiDirectory themesDirectory = searchHelper.findDirectory(Paths.get(studioProject.getPath(), "modules", "web",
                THEMES_DIR), GlobalSearchScopesCore.directoriesScope(project, true, ModuleRootManager.getInstance(webModuleRoot).getContentRoots()));

        if (themesDirectory == null)
            return false;

        // Any subfolder of themes that holds a styles.scss counts, whatever its name, so an
        // extension folder such as halo also makes this true.
        for (PsiDirectory directory : themesDirectory.getSubdirectories()) {
            if (directory.findFile("styles.scss") != null)
                return true;
        }

        return false;
    }

    @Override
    public void projectImported() {
        // The flag is set before reading because library names, search paths and Havana handling
        // in readBaseThemeVariables depend on it.
        platform_7_0_plus = PlatformVersion.platform_7_0_plus(project);

        readBaseThemeVariables();
    }

    @Nullable
    private Library getLibraryByArtifactGroupAndName(String groupId, String artifactId) {
        // Searches the project library table and takes the first library whose name contains both
        // strings anywhere. A null name never matches, and no match gives null.
        return StreamEx.of(
                LibraryTablesRegistrar.getInstance().getLibraryTable(project).getLibraries())
                .findFirst(library -> library.getName() != null && library.getName().contains(groupId)
                        && library.getName().contains(artifactId))
                .orElse(null);
    }

    /**
     * Rebuilds baseThemeVariables from theme sources in libraries, then publishes the
     * base-themes-loaded event. Files are read in a fixed order because readVariablesFromFile
     * overwrites a known name's value, so later files win. Every early return publishes nothing
     * and leaves the map cleared or only partly filled. For example, the Hover, Helium and Havana
     * maps are already stored when a missing halo-defaults.scss stops the run.
     */
    private void readBaseThemeVariables() {
        // resolve themes related to halo, that should have files with project specific variables prepared for import
        resolveThemeDefaultsPaths();

        LibrariesScope themesScope;
        baseThemeVariables.clear();

        Path conditionalResourcesPath;
        Library vaadinThemesLibrary;

        // 7.0 goes with cuba-web:themes instead of vaadin-themes
        Library heliumThemesLibrary = null;
        // On 7.0+ the valo sources come from the platform themes artifact under valo/, and the
        // optional Helium library is looked up too. Before 7.0 they come from the Vaadin themes
        // library under VAADIN/themes/valo.
        if (platform_7_0_plus) {
            vaadinThemesLibrary = getLibraryByArtifactGroupAndName("com.telsaria.cuba",
                    CUBA_THEMES_ARTIFACT_NAME);
            if (vaadinThemesLibrary == null) {
                log.warn("CUBA themes artifact not found");
                return;
            }

            conditionalResourcesPath = Paths.get("valo");

            heliumThemesLibrary = getLibraryByArtifactGroupAndName(HELIUM_ARTIFACT_GROUP, HELIUM_ARTIFACT_NAME);
        } else {
            vaadinThemesLibrary = getLibraryByArtifactGroupAndName(VAADIN_ARTIFACT_GROUP,
                    VAADIN_THEMES_ARTIFACT_NAME);
            if (vaadinThemesLibrary == null) {
                log.warn("Vaadin themes artifact not found");
                return;
            }

            conditionalResourcesPath = Paths.get("VAADIN", THEMES_DIR, "valo");
        }

        // On 7.0+ this scope also serves the halo, hover and havana lookups; before 7.0 it is
        // replaced below by the module library's scope.
        themesScope = new LibrariesScope(project, Collections.singletonList(vaadinThemesLibrary));

        Map<String, ThemeVariable> commonVariables = new LinkedHashMap<>();

        PsiDirectory vaadinSharedDirectory = searchHelper.findDirectory(conditionalResourcesPath.resolve("shared"),
                themesScope);

        PsiDirectory vaadinComponentsDirectory = searchHelper.findDirectory(conditionalResourcesPath.resolve("components"),
                themesScope);

        // Valo shared and components files contribute only variables marked !default, since
        // defaultsOnly is true. All reads in this method are base reads, so each variable's base
        // value follows its latest value.
        readThemeVariables(vaadinSharedDirectory, commonVariables, true, true);

        readThemeVariables(vaadinComponentsDirectory, commonVariables, true, true);

        // Before 7.0 the Halo and Hover sources come from the web-themes module's own library,
        // found through the base project. Without it the read stops here, having gathered the valo
        // variables but stored nothing.
        if (!platform_7_0_plus) {
            BaseProject cubaProject = studioProject.getCubaProject();

            if (cubaProject == null) {
                log.warn("Cuba base project not found");
                return;
            }

            BaseModule webThemesModule = cubaProject.getModule(BaseModule.WebThemes.class);

            if (webThemesModule == null) {
                log.warn("Cuba Web Themes module not found");
                return;
            }

            Library cubaWebThemesLibrary = webThemesModule.getModuleLibrary();
            themesScope = new LibrariesScope(project, Collections.singletonList(cubaWebThemesLibrary));
        }

        PsiDirectory haloComponentsDirectory = searchHelper.findDirectory("halo/components", themesScope);
        PsiDirectory haloAppDirectory = searchHelper.findDirectory("halo/app", themesScope);

        // Halo component and app files are read without the !default filter, so they add to or
        // overwrite the valo entries.
        readThemeVariables(haloComponentsDirectory, commonVariables, true, false);

        readThemeVariables(haloAppDirectory, commonVariables, true, false);

        // hover
        Map<String, ThemeVariable> hoverThemeVariables = new LinkedHashMap<>();
        // Hover starts from copies rather than shared objects, so its own reads and the later
        // halo-defaults read do not leak between maps.
        commonVariables.forEach((name, commonVar) -> hoverThemeVariables.put(name, commonVar.copy()));

        PsiDirectory hoverComponentsDirectory = searchHelper.findDirectory("hover", themesScope);

        readThemeVariables(hoverComponentsDirectory, hoverThemeVariables, true, false);

        baseThemeVariables.put(HOVER, hoverThemeVariables);

        // helium
        if (heliumThemesLibrary != null) {
            LibrariesScope heliumScope = new LibrariesScope(project, Collections.singletonList(heliumThemesLibrary));

            Map<String, ThemeVariable> heliumThemeVariables = new LinkedHashMap<>();

            PsiDirectory heliumComponentsDirectory = searchHelper.findDirectory("helium/components", heliumScope);
            PsiDirectory heliumAppDirectory = searchHelper.findDirectory("helium/app", heliumScope);

            readThemeVariables(heliumComponentsDirectory, heliumThemeVariables, true, false);

            readThemeVariables(heliumAppDirectory, heliumThemeVariables, true, false);

            PsiFile heliumDefaultsFile = searchHelper.findFile("helium/helium-defaults.scss",
                    PsiFile.class, heliumScope);
            if (heliumDefaultsFile != null) {
                readVariablesFromFile(heliumDefaultsFile, heliumThemeVariables, true, false);
                baseThemeVariables.put(HELIUM, heliumThemeVariables);
            }
        }

        // Havana
        if (platform_7_0_plus) {
            Map<String, ThemeVariable> havanaThemeVariables = new LinkedHashMap<>();
            commonVariables.forEach((name, commonVar) -> havanaThemeVariables.put(name, commonVar.copy()));

            PsiDirectory havanaComponentsDirectory = searchHelper.findDirectory("havana", themesScope);

            readThemeVariables(havanaComponentsDirectory, havanaThemeVariables, true, false);

            baseThemeVariables.put(HAVANA, havanaThemeVariables);
        }

        PsiFile haloDefaultsFile = searchHelper.findFile("halo/halo-defaults.scss",
                PsiFile.class, themesScope);

        if (haloDefaultsFile == null) {
            log.warn("halo-defaults.scss file not found");
            return;
        }

        // halo-defaults.scss is read last and only into the common map, which then becomes the
        // Halo entry itself, not a copy.
        readVariablesFromFile(haloDefaultsFile, commonVariables, true, false);

        baseThemeVariables.put(HALO, commonVariables);

        // Published only after a full run; syncPublisher delivers to listeners on the calling
        // thread.
        messageBus.syncPublisher(BaseThemesLoadedListener.BASE_THEMES_LOADED_TOPIC)
                .baseThemesLoaded();
    }

    /**
     * Rebuilds the map for one project theme. It first copies its base theme's variables, then
     * reads the theme's defaults file as a non-base layer, so overridden entries keep the base
     * value and hold the project value. The entry is created and cleared even when the file is
     * missing, leaving only base copies. resolveThemeDefaultsPaths must already have registered
     * this ThemeInfo and the base maps must be loaded; otherwise it logs a warning or starts from
     * an empty map.
     */
    public void readProjectThemeVariables(ThemeInfo themeInfo) {
        Map<String, ThemeVariable> variables =
                allThemeVariables.computeIfAbsent(themeInfo.getThemeName(), v -> new LinkedHashMap<>());
        variables.clear();

        // put base values
        baseThemeVariables.getOrDefault(themeInfo.getBaseThemeName(), new LinkedHashMap<>())
                .values()
                .forEach(var -> variables.put(var.getName(), var.copy()));

        // Lookup uses both names, so the ThemeInfo passed in must carry the same base as the
        // registered one.
        SmartPsiElementPointer<PsiFile> pointer = themeDefaultsPaths.get(themeInfo);

        if (pointer == null || pointer.getElement() == null) {
            log.warn(String.format("Theme variables file not found for theme '%s'", themeInfo.getThemeName()));
            return;
        }

        readVariablesFromFile(pointer.getElement(), variables, false, false);
    }

    /**
     * Reads every file of the folder, then recurses into subfolders, so a folder's own files are
     * applied before those beneath it. A null folder, as from a failed search, is ignored.
     */
    private void readThemeVariables(PsiDirectory themesDir, Map<String, ThemeVariable> variables,
                                    boolean readingBase, boolean defaultsOnly) {
        if (themesDir == null) {
            return;
        }

        PsiFile[] psiFiles = themesDir.getFiles();

        for (PsiFile psiFile : psiFiles) {
            readVariablesFromFile(psiFile, variables, readingBase, defaultsOnly);
        }

        PsiDirectory[] subdirectories = themesDir.getSubdirectories();

        for (PsiDirectory subdirectory : subdirectories) {
            readThemeVariables(subdirectory, variables, readingBase, defaultsOnly);
        }
    }

    /**
     * Applies every declaration in one .scss file to the map in text order; other file types are
     * skipped.
     */
    private void readVariablesFromFile(PsiFile file, Map<String, ThemeVariable> variables,
                                       boolean readingBase, boolean defaultsOnly) {
        if (!file.getName().endsWith(".scss"))
            return;

        String fileContent = file.getText();

        Matcher matcher = THEME_VARIABLE_PATTERN.matcher(fileContent);

        while (matcher.find()) {
            // With defaultsOnly, declarations without !default are ignored entirely, neither added
            // nor updated.
            if (defaultsOnly && matcher.group(DEFAULT_SUFFIX_GROUP) == null)
                continue;

            String comment = processComment(matcher.group(COMMENT_GROUP));
            String name = matcher.group(NAME_GROUP);
            String value = matcher.group(VALUE_GROUP);

            ThemeVariable variable = variables.get(name);
            // An existing entry keeps its old comment when the new match has none, so a comment
            // from an earlier file survives a bare override.
            if (variable != null) {
                variable.setValue(value);
                if (!StringUtil.isEmptyOrSpaces(comment)) {
                    variable.setComment(comment);
                }
            } else {
                variable = new ThemeVariable(name, value, comment);
                variables.put(name, variable);
            }

            // Only base reads move the base value; project reads leave it as the base theme set
            // it.
            if (readingBase) {
                variable.setBaseValue(value);
            }
        }
    }

    private String processComment(@Nullable String comment) {
        return StringUtil.isEmptyOrSpaces(comment) ?
                ""
                : StreamEx.of(StudioRegex.UNICODE_LINEBREAK.split(comment))
                .map(line -> line.replace("/**", "")
                        .replace("/*", "")
                        .replace("*/", "")
                        .replace("*", "")
                        .trim())
                .filter(line -> !StringUtil.isEmptyOrSpaces(line)
                        && !line.startsWith("@"))
                .joining("\n");
    }

    /**
     * Rebuilds themeDefaultsPaths from every value of the web module's theme config property that
     * matches the theme-config pattern. Built-in themes map to their extension defaults file, with
     * themselves as base. Other themes map to their own defaults file, with the base taken from
     * the first import line found. Themes whose file is missing or has no known import are left
     * out, and a missing web module leaves the map empty.
     */
    public void resolveThemeDefaultsPaths() {
        themeDefaultsPaths.clear();

        Module webModuleRoot =
                cubaModuleManager.getModuleRoot(platform_7_0_plus ? CubaModule.WEB : CubaModule.WEB_THEMES);

        if (webModuleRoot == null)
            return;

        Set<String> haloBasedCubaThemes = platform_7_0_plus ? HALO_BASED_CUBA_THEMES_7_0 : HALO_BASED_CUBA_THEMES;
        // Helium counts as built-in only when its themes library is in the project.
        if (getLibraryByArtifactGroupAndName(HELIUM_ARTIFACT_GROUP, HELIUM_ARTIFACT_NAME) != null) {
            haloBasedCubaThemes = ImmutableSet.<String>builder().addAll(haloBasedCubaThemes).add(HELIUM).build();
        }

        for (String themeConfig : appPropertiesFacade.getProperties(CubaModule.WEB, CUBA_THEME_CONFIG)) {
            if (!StudioRegex.THEME_CONFIG.matcher(themeConfig).matches()) {
                continue;
            }

            String themeName = getThemeNameFromConfig(themeConfig);
            if (haloBasedCubaThemes.contains(themeName)) {
                // For example, on 7.0+ halo resolves to themes/halo/<root
                // package>/halo-ext-defaults.scss.
                Path path = getThemeDefaultsPath(themeName, true);
                PsiFile file = searchHelper.findFile(path, PsiFile.class, false);
                if (file != null) {
                    themeDefaultsPaths.put(new ThemeInfo(themeName, themeName),
                            SmartPointerManager.createPointer(file));
                }

                continue;
            }

            // Havana outside the built-in set, which means before 7.0, is not tracked at all.
            if (themeName.equals(HAVANA))
                continue;

            Path path = getThemeDefaultsPath(themeName, false);
            PsiFile file = searchHelper.findFile(path, PsiFile.class, false);
            if (file == null) {
                continue;
            }

            String content = file.getText();
            // Imports are checked in a fixed order: Halo, Hover, then, on 7.0+, Havana and Helium.
            // The first one found sets the base.
            if (content.contains(THEME_VARIABLES_HALO_IMPORT)) {
                themeDefaultsPaths.put(new ThemeInfo(themeName, HALO),
                        SmartPointerManager.createPointer(file));
                continue;
            }

            if (content.contains(THEME_VARIABLES_HOVER_IMPORT)) {
                themeDefaultsPaths.put(new ThemeInfo(themeName, HOVER),
                        SmartPointerManager.createPointer(file));
                continue;
            }

            // havana and helium imports are checked only for 7.0+
            if (platform_7_0_plus) {
                if (content.contains(THEME_VARIABLES_HAVANA_IMPORT)) {
                    themeDefaultsPaths.put(new ThemeInfo(themeName, HAVANA),
                            SmartPointerManager.createPointer(file));
                    continue;
                }

                if (content.contains(THEME_VARIABLES_HELIUM_IMPORT)) {
                    themeDefaultsPaths.put(new ThemeInfo(themeName, HELIUM),
                            SmartPointerManager.createPointer(file));
                }
            }
        }
    }

    /**
     * Builds a relative path from parts. A 7.0+ extension of halo with root package com.example
     * gives themes/halo/com.example/halo-ext-defaults.scss, and a pre-7.0 custom theme mytheme
     * gives mytheme/mytheme-defaults.scss. The dotted package stays one segment; the first part
     * becomes the first argument of Paths.get and the rest its varargs.
     */
    private Path getThemeDefaultsPath(String themeName, boolean themeExtension) {
        List<String> partsList = new ArrayList<>();

        if (platform_7_0_plus) {
            partsList.add("themes");
        }

        partsList.add(themeName);

        if (themeExtension) {
            partsList.add(studioProject.getRootPackage());
        }
        partsList.add(String.format(THEME_VARIABLES_FILE, themeExtension ? themeName + "-ext" : themeName));

        String[] partsArray = partsList.subList(1, partsList.size()).toArray(ArrayUtil.EMPTY_STRING_ARRAY);

        return Paths.get(partsList.get(0), partsArray);
    }

    /**
     * Returns the live map built by readProjectThemeVariables, or null when that theme has not
     * been read yet.
     */
    public Map<String, ThemeVariable> getThemeVariables(String themeName) {
        return allThemeVariables.get(themeName);
    }

    /**
     * Saves changed theme variables to the theme's variables file:<br/>
     * - new variables and variables changed from a base value are appended to the end of the file;<br/>
     * - variables reset to a base value and project variables missing from the given collection are removed;<br/>
     * - other changed variables get their value and comment replaced in place.
     */
    public void saveThemeVariables(ThemeInfo themeInfo, Collection<ThemeVariable> changedVariables) {
        // Classifies each variable against the map from readProjectThemeVariables, which must
        // exist for this theme. A value change where the current version reports isBaseValue is
        // appended, a change where the new version reports it is deleted, and any other value
        // change is updated in place. An unchanged value is updated only for a project variable
        // whose comment differs. Names not in the map are appended.
        Map<String, ThemeVariable> existingVariables = allThemeVariables.get(themeInfo.getThemeName());

        List<ThemeVariable> variablesToAppend = new ArrayList<>();
        Set<String> variablesToDelete = new HashSet<>();
        Map<String, ThemeVariable> variablesToUpdate = new LinkedHashMap<>();

        changedVariables.forEach(variable -> {
            ThemeVariable currentVersion = existingVariables.get(variable.getName());
            if (currentVersion != null) {
                if (!Objects.equals(variable.getValue(), currentVersion.getValue())) {
                    if (currentVersion.isBaseValue()) {
                        variablesToAppend.add(variable);
                    } else if (variable.isBaseValue()) {
                        variablesToDelete.add(variable.getName());
                    } else {
                        variablesToUpdate.put(variable.getName(), variable);
                    }
                } else {
                    if (variable.isProjectVariable() && !Objects.equals(variable.getComment(), currentVersion.getComment())) {
                        variablesToUpdate.put(variable.getName(), variable);
                    }
                }
            } else {
                variablesToAppend.add(variable);
            }
        });

        // The file lookup comes after classification, and a missing file or document returns
        // before any edit and before the stored map is replaced.
        SmartPsiElementPointer<PsiFile> pointer = themeDefaultsPaths.get(themeInfo);

        if (pointer == null || pointer.getElement() == null) {
            log.warn(String.format("Theme variables file not found for theme '%s'", themeInfo.getThemeName()));
            return;
        }

        PsiFile psiFile = pointer.getElement();

        Document document = psiDocumentManager.getDocument(psiFile);
        if (document == null) {
            log.warn(String.format("Theme variables file document not found for theme '%s'",
                    themeInfo.getThemeName()));
            return;
        }

        // Project variables in the stored map that are not contained in the given collection are
        // also queued for deletion, so the caller must pass the whole edited set.
        StreamEx.of(existingVariables.values())
                .filter(var -> var.isProjectVariable() && !changedVariables.contains(var))
                .forEach(var -> variablesToDelete.add(var.getName()));

        WriteCommandAction.writeCommandAction(project)
                .run(() -> {
                    // Edits work on the document text. The result is written back once and then
                    // committed so the PSI matches it.
                    StringBuilder newText = new StringBuilder(document.getText());

                    // remove
                    List<int[]> ranges = new ArrayList<>();
                    // A match starts at its leading comment or line break, so a deleted range
                    // takes that comment and break with it. One more whitespace character before
                    // the match is also taken, such as the line break left above it.
                    Matcher matcher = THEME_VARIABLE_PATTERN.matcher(newText);
                    while (matcher.find()) {
                        if (variablesToDelete.contains(matcher.group(NAME_GROUP))) {
                            int rangeStart = matcher.start();
                            if (rangeStart > 0 && Character.isWhitespace(newText.charAt(rangeStart - 1))) {
                                rangeStart = rangeStart - 1;
                            }
                            ranges.add(new int[]{rangeStart, matcher.end()});
                        }
                    }

                    // Ranges are found in ascending order and cut from the end backwards, so
                    // earlier offsets stay valid after each cut.
                    Collections.reverse(ranges);
                    ranges.forEach(range -> newText.replace(range[0], range[1], ""));

                    // replace
                    List<Object[]> replacements = new ArrayList<>();
                    // The text is matched again because the deletions shifted every later offset.
                    matcher = THEME_VARIABLE_PATTERN.matcher(newText);
                    while (matcher.find()) {
                        ThemeVariable updatedVariable = variablesToUpdate.get(matcher.group(NAME_GROUP));
                        if (updatedVariable == null)
                            continue;

                        String projectValue = matcher.group(VALUE_GROUP);
                        String projectComment = matcher.group(COMMENT_GROUP);

                        // The new comment is compared with the raw comment group, markers
                        // included, and replaces that group. A variable with no comment in the
                        // file gets it inserted at the start of its name.
                        String replacementComment = getProcessedComment(updatedVariable);
                        if (updatedVariable.isProjectVariable() && !Objects.equals(replacementComment, projectComment)) {
                            int commentStart = matcher.start(COMMENT_GROUP);
                            int commentEnd = matcher.end(COMMENT_GROUP);
                            if (commentStart < 0) {
                                // no comment in the file yet: insert it right before the variable name
                                commentStart = matcher.start(NAME_GROUP);
                                commentEnd = commentStart;
                            }
                            replacements.add(new Object[]{replacementComment, commentStart, commentEnd});
                        }

                        if (!Objects.equals(updatedVariable.getValue(), projectValue)) {
                            replacements.add(new Object[]{updatedVariable.getValue(), matcher.start(VALUE_GROUP), matcher.end(VALUE_GROUP)});
                        }
                    }

                    // Reversing applies replacements from last to first. Within one match the
                    // value comes after the comment, so the value is replaced first and the
                    // comment offsets still hold.
                    Collections.reverse(replacements);
                    replacements.forEach(params ->
                            newText.replace((int) params[1], (int) params[2], (String) params[0]));

                    // append
                    variablesToAppend.forEach(variable -> {
                        newText.append("\n").append("\n");
                        newText.append(getProcessedComment(variable));
                        newText.append(variable.getName()).append(": ").append(variable.getValue()).append(";");
                    });

                    document.setText(newText);
                    psiDocumentManager.commitDocument(document);
                });

        // The stored map becomes copies of exactly the given variables, without rereading the
        // file.
        existingVariables.clear();
        changedVariables.forEach(var -> existingVariables.put(var.getName(), var.copy()));
    }

    private String getProcessedComment(ThemeVariable variable) {
        if (variable.isProjectVariable() && !StringUtil.isEmptyOrSpaces(variable.getComment())) {
            StringBuilder builder = new StringBuilder("/**\n");

            for (String line : StudioRegex.UNICODE_LINEBREAK.split(variable.getComment())) {
                builder.append(" * ").append(line).append("\n");
            }
            builder.append(" */\n");
            return builder.toString();
        }
        return "";
    }

    public Collection<ThemeInfo> getHaloBasedThemes() {
        // Returns the live key set in theme config order; a later resolve changes what a caller
        // holds.
        return themeDefaultsPaths.keySet();
    }

    @Nullable
    public ThemeInfo getThemeInfo(VirtualFile file) {
        // Linear scan matching the file against each tracked defaults file; pointers whose file is
        // gone are skipped, and null means no tracked file matched.
        for (Map.Entry<ThemeInfo, SmartPsiElementPointer<PsiFile>> entry : themeDefaultsPaths.entrySet()) {
            PsiFile psiFile = entry.getValue().getContainingFile();
            if (psiFile != null && Objects.equals(file, psiFile.getVirtualFile()))
                return entry.getKey();
        }
        return null;
    }

    @NotNull
    public ThemeFilesInfo[] getThemesFilesInfo() {
        // Walks each content root of the web module, keeps children named themes, and turns every
        // folder under them into a ThemeFilesInfo, whether or not it holds a defaults file.
        return StreamEx.of(cubaModuleManager.getContentRootDirs(cubaModuleManager.getModuleRoot(CubaModule.WEB)))
                .flatArray(PsiDirectory::getSubdirectories)
                .filterBy(PsiDirectory::getName, "themes")
                .flatArray(PsiDirectory::getSubdirectories)
                .map(this::createThemeFilesInfo)
                .toArray(ThemeFilesInfo.class);
    }

    @NotNull
    private ThemeFilesInfo createThemeFilesInfo(@NotNull PsiDirectory themeDir) {
        // Searches the whole tree under the folder, not just its top level, for file names ending
        // in defaults.scss, such as halo-ext-defaults.scss inside a package folder.
        PsiFile[] themeVariableFiles = StreamEx.<PsiElement>ofTree(themeDir, dir -> StreamEx.of(dir.getChildren()))
                .select(PsiFile.class)
                .filter(f -> f.getName().endsWith(THEME_DEFAULT_FILE_POSTFIX))
                .toArray(PsiFile.class);

        return new ThemeFilesInfo(themeDir.getName(), themeDir, themeVariableFiles);
    }

    @Nullable
    public PsiFile getThemeVariablesFile(@NotNull PsiDirectory themeDirectory) {
        // Returns the first match in the walk order of StreamEx.ofTree, or null.
        return StreamEx.<PsiElement>ofTree(themeDirectory, dir -> StreamEx.of(dir.getChildren()))
                .select(PsiFile.class)
                .findFirst(f -> f.getName().endsWith(THEME_DEFAULT_FILE_POSTFIX))
                .orElse(null);
    }

    public boolean isThemeDir(@NotNull PsiDirectory directory) {
        // A folder counts as a theme folder when any file at any depth has a name ending in
        // defaults.scss.
        return StreamEx.<PsiElement>ofTree(directory, dir -> StreamEx.of(dir.getChildren()))
                .select(PsiFile.class)
                .anyMatch(f -> f.getName().endsWith(THEME_DEFAULT_FILE_POSTFIX));
    }

    @NotNull
    public String getThemeNameFromConfig(@NotNull String config) {
        // Takes the text after the last slash, or the whole value when there is no slash, and
        // drops the -theme.properties suffix: "com/example/web/mytheme-theme.properties" gives
        // "mytheme". A value with no slash must end in the suffix, or an IllegalStateException is
        // thrown.
        String fileName = config.contains("/") ? StringUtils.substringAfterLast(config, "/") : null;
        if (fileName == null) {
            if (config.endsWith(THEME_CONFIG_SUFFIX)) {
                fileName = config;
            } else {
                throw new IllegalStateException("Invalid theme config: '" + config + "'");
            }
        }
        return fileName.substring(0, fileName.length() - THEME_CONFIG_SUFFIX.length());
    }

    /**
     * Key of themeDefaultsPaths: a project theme name plus the base it builds on, equal only when
     * both names match.
     */
    public static class ThemeInfo {
        /**
         * Match the keys that resolveThemeDefaultsPaths registers for the Halo and Hover
         * extensions, where theme and base share one name.
         */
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

    /**
     * One theme folder of the web module: its name, the folder and the theme variables
     * (*defaults.scss) files found anywhere under it.
     */
    public static class ThemeFilesInfo {
        private final String themeName;
        private final PsiDirectory themeDirectory;
        private final PsiFile[] themeVariablesFiles;

        public ThemeFilesInfo(String themeName, PsiDirectory themeDirectory, PsiFile[] themeVariablesFiles) {
            this.themeName = themeName;
            this.themeDirectory = themeDirectory;
            this.themeVariablesFiles = themeVariablesFiles;
        }

        public String getThemeName() {
            return themeName;
        }

        public PsiDirectory getThemeDir() {
            return themeDirectory;
        }

        /**
         * Returns the array itself, so callers share it with this object.
         */
        public PsiFile[] getThemeVariablesFiles() {
            return themeVariablesFiles;
        }
    }
}
