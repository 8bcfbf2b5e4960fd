/*
 * Keeps the SCSS theme variables of the base themes halo, hover and havana, and of project themes
 * built on them, and writes edited variables back into a project theme's defaults file. After a
 * project import, projectImported sets the platform flag. readBaseThemeVariables then resolves the
 * project's defaults files into themeDefaultsPaths and parses base variables from theme library
 * directories into baseThemeVariables. readProjectThemeVariables lays a project theme's defaults
 * file over copies of its base theme's variables in allThemeVariables, and saveThemeVariables
 * diffs an edited collection against that map to patch the file text. All parsing and patching
 * goes through THEME_VARIABLE_PATTERN, and platform_7_0_plus picks the module, library and path
 * layouts throughout.
 */
package com.telsaria.studio.backend.pm;

import com.google.common.collect.Sets;
import com.telsaria.studio.backend.events.BaseThemesLoadedListener;
import com.telsaria.studio.backend.events.ProjectDataImportedListener;
import com.telsaria.studio.backend.metadata.context.AppPropertiesFacade;
import com.telsaria.studio.backend.model.ProjectFiles;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.ThemeVariable;
import com.telsaria.studio.backend.model.base.BaseModule;
import com.telsaria.studio.backend.model.base.BaseModule.WebThemes;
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
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.util.messages.MessageBus;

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
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ThemeManager implements ProjectDataImportedListener,
        Disposable, ProjectComponent {

    private Logger log = Logger.getInstance(getClass());

    private Project project;
    private StudioProject studioProject;
    private ProjectCreator projectCreator;
    private CubaModuleManager cubaModuleManager;
    private AppPropertiesFacade appPropertiesFacade;
    private MessageBus messageBus;
    private SearchHelper searchHelper;
    private ProjectWriter projectWriter;
    private ProjectFiles projectFiles;
    private PsiDocumentManager psiDocumentManager;

    public ThemeManager(Project project,
                        StudioProject studioProject,
                        ProjectCreator projectCreator,
                        CubaModuleManager cubaModuleManager,
                        AppPropertiesFacade appPropertiesFacade,
                        MessageBus messageBus,
                        SearchHelper searchHelper,
                        ProjectWriter projectWriter,
                        ProjectFiles projectFiles,
                        PsiDocumentManager psiDocumentManager) {
        this.project = project;
        this.studioProject = studioProject;
        this.projectCreator = projectCreator;
        this.cubaModuleManager = cubaModuleManager;
        this.appPropertiesFacade = appPropertiesFacade;
        this.messageBus = messageBus;
        this.searchHelper = searchHelper;
        this.projectWriter = projectWriter;
        this.projectFiles = projectFiles;
        this.psiDocumentManager = psiDocumentManager;

        // The subscription is tied to this Disposable, so it ends when dispose runs;
        // projectImported is the only place that sets platform_7_0_plus, so the pre-7.0 layouts
        // apply until an import event arrives.
        messageBus.connect(this).subscribe(PROJECT_DATA_IMPORTED_TOPIC, this);
    }

    public static ThemeManager getInstance(Project project) {
        return project.getComponent(ThemeManager.class);
    }

    @Override
    public void dispose() {
        // Routes Disposable teardown into the ProjectComponent disposeComponent hook.
        disposeComponent();
    }

    /**
     * False until the first import event. It chooses WEB or WEB_THEMES as the themes module, the
     * themes artifact or the Vaadin library, whether havana counts as a base theme, and whether
     * defaults paths start with the themes directory.
     */
    private boolean platform_7_0_plus;
    // first key is a theme name, second key is a variable name
    // used for base themes: Halo, Hover and Havana
    private Map<String, Map<String, ThemeVariable>> baseThemeVariables = new HashMap<>();
    // same data layout as baseThemeVariables
    private Map<String, Map<String, ThemeVariable>> allThemeVariables = new HashMap<>();

    /**
     * Keyed by theme name plus the base theme it was resolved against, e.g. ThemeInfo("mytheme",
     * "halo"); insertion order follows the cuba.themeConfig entries. Each reader checks the
     * pointer's getElement for null before use.
     */
    private Map<ThemeInfo, SmartPsiElementPointer<PsiFile>> themeDefaultsPaths = new LinkedHashMap<>();

    // Defaults file names
    private static final String THEME_VARIABLES_FILE = "%s-defaults.scss";

    // @import marks of custom Halo-based theme defaults files
    private static final String THEME_VARIABLES_HALO_IMPORT = "@import \"../halo/halo-defaults\";";
    /**
     * Matched with a plain contains on the whole file text, so the import must appear in exactly
     * this form, with double quotes and the trailing semicolon.
     */
    private static final String THEME_VARIABLES_HOVER_IMPORT = "@import \"../hover/hover-defaults\";";
    private static final String THEME_VARIABLES_HAVANA_IMPORT = "@import \"../havana/havana-defaults\";";

    public static final String CUBA_THEME_CONFIG = "cuba.themeConfig";

    private static final String VAADIN_ARTIFACT_GROUP = "com.vaadin";
    private static final String VAADIN_THEMES_ARTIFACT_NAME = "vaadin-themes";
    /**
     * Matched as a substring of library names, together with a fixed group string, not as an exact
     * coordinate.
     */
    private static final String CUBA_THEMES_ARTIFACT_NAME = "cuba-web:themes";

    private static final Pattern THEME_VARIABLE_PATTERN = Pattern.compile(
            "((\\R?(/\\*{1,2}\\h*(\\R\\h\\*[^/].*)+\\R\\h\\*/\\h*\\R))|\\R|^)" +
                    "(\\$\\w+(-\\w+)*):" +  // $name:
                    "\\h+([^;!]+)" +         // value
                    "(\\h!default)?;"   // !default;
    );

    /**
     * Counted from the opening parentheses of THEME_VARIABLE_PATTERN; groups 1, 2, 4 and 6 are
     * only structural, and these numbers must move with any change to the pattern.
     */
    private static final int COMMENT_GROUP = 3;
    private static final int NAME_GROUP = 5;
    private static final int VALUE_GROUP = 7;
    private static final int DEFAULT_SUFFIX_GROUP = 8;

    /**
     * Used by the directory scans below; it also matches extension files such as
     * halo-ext-defaults.scss.
     */
    private static final String THEME_DEFAULT_FILE_POSTFIX = "defaults.scss";
    public static final String THEMES_DIR = "themes";
    public static final String HAVANA = "havana";
    public static final String HALO = "halo";
    public static final String HOVER = "hover";

    /**
     * Ignores the project argument and always returns halo.
     */
    public static String getDefaultTheme(StudioProject project) {
        return HALO;
    }

    /**
     * Needs build.gradle, and otherwise logs an error and changes nothing. In one write command it
     * updates the Gradle files. With a baseTheme it creates a custom theme on that base, makes it
     * the web theme and appends its properties file to cuba.themeConfig; with a null baseTheme it
     * creates a theme extension named name.
     */
    public void createTheme(String name, @Nullable String baseTheme) {
        if (projectFiles.getBuildGradle() == null) {
            log.error("build.gradle file not found");
            return;
        }

        WriteCommandAction.writeCommandAction(project).run(() -> {
            updateGradleFiles();

            if (baseTheme != null) {
                projectCreator.createCustomTheme(project, studioProject, name, baseTheme);
                appPropertiesFacade.setPropertyForce(CubaModule.WEB, "cuba.web.theme", name);

                String themeConfigs = appPropertiesFacade.getProperty(CubaModule.WEB, CUBA_THEME_CONFIG);
                // For root path "com/example/app" and name "mytheme" this appends "
                // /com/example/app/web/mytheme-theme.properties", an entry of the shape
                // resolveThemeDefaultsPaths parses into theme name mytheme.
                themeConfigs = themeConfigs + " /" + studioProject.getRootPath() + "/web/" + name + "-theme.properties";

                appPropertiesFacade.setPropertyForce(CubaModule.WEB, CUBA_THEME_CONFIG, themeConfigs);
            } else {
                projectCreator.createThemeExtension(project, studioProject, name);
            }
        });

        // Base variables are reloaded after the files exist, so the resolved defaults paths
        // include the new theme; the reload is skipped only before 7.0 when the base is havana,
        // which is not in the base set there.
        if (platform_7_0_plus || !HAVANA.equals(baseTheme)) {
            readBaseThemeVariables();
        }
    }

    /*
     * Add cuba-web:themes dependency to build.gradle and web_theme module to settings.gradle
     */
    public void updateGradleFiles() {
        // On 7.0+ only build.gradle gets the web themes dependency. Before 7.0 the separate web
        // themes module is added to settings.gradle and build.gradle, and only while that module
        // doesn't exist yet, so repeated calls don't add it twice.
        if (platform_7_0_plus) {
            projectWriter.addWebThemesToBuildGradle(true, false);
        } else if (cubaModuleManager.getModuleRoot(CubaModule.WEB_THEMES) == null) {
            projectWriter.addModuleToSettingsGradle(CubaModule.WEB_THEMES.getModuleName(), true);
            projectWriter.addWebThemesToBuildGradle(true, true);
        }
    }

    /**
     * True when a styles.scss exists under modules/web/themes/<themeName> of the project path,
     * searched in the content scope of the module that holds themes on this platform; false when
     * that module is missing.
     */
    public boolean isThemeExists(String themeName) {
        Module themesModule = cubaModuleManager.getModuleRoot(platform_7_0_plus ? CubaModule.WEB : CubaModule.WEB_THEMES);
        if (themesModule == null) {
            return false;
        }

        Path path = Paths.get(studioProject.getPath(), "modules", "web", THEMES_DIR, themeName, "styles.scss");

        PsiFile psiFile = searchHelper.findFile(path.toString(), PsiFile.class, themesModule.getModuleContentScope());

        return psiFile != null;
    }

    public boolean isThemeExtensionExists() {
        // True if any of the three base themes has been extended in the project, going by the
        // presence of their styles.scss files.
        return isThemeExists(HAVANA) || isThemeExists(HALO) || isThemeExists(HOVER);
    }

    /**
     * Unlike isThemeExists, looks the module up through getModuleMain and searches its module
     * scope. It returns true as soon as any direct subdirectory of the themes directory holds a
     * styles.scss, and extension folders named after base themes count too.
     */
    public boolean isCustomThemeExists() {
        Module themesModule = cubaModuleManager.getModuleMain(platform_7_0_plus ? CubaModule.WEB : CubaModule.WEB_THEMES);
        if (themesModule == null) {
            return false;
        }
        String path = Paths.get(studioProject.getPath(), "modules", "web", THEMES_DIR).toString();

        PsiDirectory themesDir = searchHelper.findDirectory(path, themesModule.getModuleScope());
        if (themesDir == null) {
            return false;
        }

        for (PsiDirectory themeDir : themesDir.getSubdirectories()) {
            if (themeDir.findFile("styles.scss") != null) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void projectImported() {
        // Must be set before readBaseThemeVariables, which reads the flag to choose libraries and
        // paths.
        platform_7_0_plus = PlatformVersion.platform_7_0_plus(project);

        readBaseThemeVariables();
    }

    /**
     * Rebuilds baseThemeVariables from theme libraries in a fixed order: the valo shared and
     * components files, then halo components and app, then separate maps for hover and havana,
     * then halo-defaults.scss for halo alone. Hover and havana are filled from the halo map before
     * halo-defaults.scss is read, so values from that file reach only halo. An early return skips
     * the BASE_THEMES_LOADED event. When halo-defaults.scss is missing, hover and havana are
     * stored but halo is not.
     */
    private void readBaseThemeVariables() {
        // read theme variable defaults files
        resolveThemeDefaultsPaths();

        // Cleared before any early return below, so a failed read leaves no stale base variables
        // behind.
        baseThemeVariables.clear();

        String versionMarkerDirName;

        Library library;

        if (platform_7_0_plus) {
            // Takes the first library whose name contains both the group string and
            // cuba-web:themes; when several match, the order of the project library table decides.
            library = Arrays.stream(LibraryTablesRegistrar.getInstance().getLibraryTable(project).getLibraries())
                    .filter(it -> it.getName() != null)
                    .filter(it -> it.getName().contains("com.telsaria.cuba"))
                    .filter(it -> it.getName().contains(CUBA_THEMES_ARTIFACT_NAME))
                    .findFirst()
                    .orElse(null);

            if (library == null) {
                log.warn("CUBA themes artifact not found");
                return;
            }

            // Directory prefix searched inside the chosen library: valo directly on 7.0+, and
            // under VAADIN/themes in the Vaadin library.
            versionMarkerDirName = "valo";
        } else {
            library = Arrays.stream(LibraryTablesRegistrar.getInstance().getLibraryTable(project).getLibraries())
                    .filter(it -> it.getName() != null)
                    .filter(it -> it.getName().contains(VAADIN_ARTIFACT_GROUP))
                    .filter(it -> it.getName().contains(VAADIN_THEMES_ARTIFACT_NAME))
                    .findFirst()
                    .orElse(null);

            if (library == null) {
                log.warn("Vaadin themes artifact not found");
                return;
            }

            versionMarkerDirName = "VAADIN/themes/valo";
        }

        LibrariesScope librariesScope = new LibrariesScope(project, Collections.singletonList(library));
        Map<String, ThemeVariable> haloThemeDefaults = new LinkedHashMap<>();

        PsiDirectory sharedDir = searchHelper.findDirectory(versionMarkerDirName + "/shared", librariesScope);
        PsiDirectory componentsDir = searchHelper.findDirectory(versionMarkerDirName + "/components", librariesScope);

        // With both flags true, only declarations ending in !default are taken, and each one also
        // sets the variable's base value.
        readThemeVariables(sharedDir, haloThemeDefaults, true, true);
        // Components are read after shared, so a component declaration with the same name
        // overwrites the shared value.
        readThemeVariables(componentsDir, haloThemeDefaults, true, true);

        LibrariesScope haloLibScope;

        if (platform_7_0_plus) {
            // for 7.0+: halo, hover and havana themes are read from the CUBA themes artifact
            haloLibScope = librariesScope;
        } else {
            // for < 7.0: halo and hover themes are read from the Cuba Web Themes module library
            BaseProject baseProject = studioProject.getCubaProject();
            if (baseProject == null) {
                log.warn("Cuba base project not found");
                return;
            }

            BaseModule baseProjectModule = baseProject.getModule(WebThemes.class);
            if (baseProjectModule == null) {
                log.warn("Cuba Web Themes module not found");
                return;
            }

            Library cubaThemesModuleLibrary = baseProjectModule.getModuleLibrary();

            haloLibScope = new LibrariesScope(project, Collections.singletonList(cubaThemesModuleLibrary));
        }

        PsiDirectory haloComponentsDir = searchHelper.findDirectory("halo/components", haloLibScope);
        PsiDirectory haloAppDir = searchHelper.findDirectory("halo/app", haloLibScope);

        // requireDefault is false here, so every halo declaration counts and overrides a
        // same-named valo default read above.
        readThemeVariables(haloComponentsDir, haloThemeDefaults, true, false);
        readThemeVariables(haloAppDir, haloThemeDefaults, true, false);

        // hover theme variables extend the halo ones
        Map<String, ThemeVariable> hoverThemeDefaults = new LinkedHashMap<>();
        // Hover starts from the halo variables gathered so far, each passed through copy();
        // halo-defaults.scss is read only later and only into halo.
        haloThemeDefaults.forEach((name, haloVar) -> hoverThemeDefaults.put(name, haloVar.copy()));
        PsiDirectory hoverAppDir = searchHelper.findDirectory("hover", haloLibScope);
        readThemeVariables(hoverAppDir, hoverThemeDefaults, true, false);
        baseThemeVariables.put(HOVER, hoverThemeDefaults);

        if (platform_7_0_plus) {
            // read havana theme defaults only for 7.0+
            Map<String, ThemeVariable> havanaThemeDefaults = new LinkedHashMap<>();
            // Havana is built the same way as hover, from the halo variables read before
            // halo-defaults.scss.
            haloThemeDefaults.forEach((name, haloVar) -> havanaThemeDefaults.put(name, haloVar.copy()));
            PsiDirectory havanaAppDir = searchHelper.findDirectory("havana", haloLibScope);

            readThemeVariables(havanaAppDir, havanaThemeDefaults, true, false);

            baseThemeVariables.put(HAVANA, havanaThemeDefaults);
        }

        // Searched in haloLibScope: the themes artifact on 7.0+, the web themes module library
        // before 7.0.
        PsiFile haloDefaults = searchHelper.findFile("halo/halo-defaults.scss", PsiFile.class, haloLibScope);

        if (haloDefaults == null) {
            log.warn("halo-defaults.scss file not found");
            return;
        }

        readVariablesFromFile(haloDefaults, haloThemeDefaults, true, false);
        baseThemeVariables.put(HALO, haloThemeDefaults);

        // Published synchronously, only after every base map has been stored.
        messageBus.syncPublisher(BaseThemesLoadedListener.BASE_THEMES_LOADED_TOPIC).baseThemesLoaded();
    }

    /**
     * Rebuilds one project theme's variables. It first copies every variable of the named base
     * theme, none if that base wasn't loaded, then reads the theme's own defaults file without
     * setting base values. computeIfAbsent followed by clear keeps the same map object per theme
     * name, so a map returned earlier by getThemeVariables shows the new contents. If the defaults
     * file can't be resolved, the map keeps only the base copies.
     */
    public void readProjectThemeVariables(ThemeInfo themeInfo) {
        Map<String, ThemeVariable> themeVariables = allThemeVariables.computeIfAbsent(themeInfo.getThemeName(),
                o -> new LinkedHashMap<>());
        themeVariables.clear();

        // add base theme variables
        Map<String, ThemeVariable> basedOnVariables = baseThemeVariables.getOrDefault(themeInfo.getBaseThemeName(),
                new LinkedHashMap<>());

        basedOnVariables.values()
                .forEach(it -> themeVariables.put(it.getName(), it.copy()));

        // read theme-defaults.scss
        SmartPsiElementPointer<PsiFile> themeDefaultsPtr = themeDefaultsPaths.get(themeInfo);
        if (themeDefaultsPtr == null || themeDefaultsPtr.getElement() == null) {
            log.warn(String.format("Theme variables file not found for theme '%s'", themeInfo.getThemeName()));
            return;
        }

        readVariablesFromFile(themeDefaultsPtr.getElement(), themeVariables, false, false);
    }

    /**
     * Depth-first walk in which a directory's files are read before its subdirectories, so for
     * duplicate names the value met last in that order wins. A null directory, as returned when a
     * search finds nothing, is ignored.
     */
    private void readThemeVariables(PsiDirectory from, Map<String, ThemeVariable> into, boolean setBase,
                                    boolean requireDefault) {
        if (from == null) {
            return;
        }

        for (PsiFile psiFile : from.getFiles()) {
            readVariablesFromFile(psiFile, into, setBase, requireDefault);
        }

        for (PsiDirectory nestedDir : from.getSubdirectories()) {
            readThemeVariables(nestedDir, into, setBase, requireDefault);
        }
    }

    /**
     * Scans one .scss file with THEME_VARIABLE_PATTERN and skips all other files. An existing
     * entry gets the new value, and the new comment only when it is non-blank; an unknown name
     * gets a new ThemeVariable. setBase also records the value as base value, and requireDefault
     * ignores declarations without !default.
     */
    private void readVariablesFromFile(PsiFile psiFile, Map<String, ThemeVariable> into, boolean setBase,
                                       boolean requireDefault) {
        if (!psiFile.getName().endsWith(".scss")) {
            return;
        }

        String text = psiFile.getText();

        Matcher matcher = THEME_VARIABLE_PATTERN.matcher(text);
        while (matcher.find()) {
            if (requireDefault && matcher.group(DEFAULT_SUFFIX_GROUP) == null) {
                continue;
            }

            String comment = processComment(matcher.group(COMMENT_GROUP));
            String name = matcher.group(NAME_GROUP);
            String value = matcher.group(VALUE_GROUP);

            ThemeVariable themeVariable = into.get(name);
            if (themeVariable != null) {
                themeVariable.setValue(value);
                if (StringUtils.isNotBlank(comment)) {
                    themeVariable.setComment(comment);
                }
            } else {
                themeVariable = new ThemeVariable(name, value, comment);
                into.put(name, themeVariable);
            }

            if (setBase) {
                themeVariable.setBaseValue(value);
            }
        }
    }

    private String processComment(String comment) {
        if (StringUtils.isBlank(comment)) {
            return "";
        }
        return Arrays.asList(comment.split("\\R")).stream()
                .map(it -> it.replace("/**", "")
                        .replace("/*", "")
                        .replace("*/", "")
                        .replace("*", ""))
                .map(String::trim)
                .filter(it -> StringUtils.isNotBlank(it) && !it.startsWith("@"))
                .collect(Collectors.joining("\n"));
    }

    /**
     * Rebuilds themeDefaultsPaths from the cuba.themeConfig entries of the web module. An entry
     * naming a base theme maps to that theme's extension defaults file, with itself as base. Any
     * other entry maps to <name>-defaults.scss, whose base comes from the base defaults file it
     * imports. Entries that don't fit the pattern, files that aren't found, and custom files
     * importing no base defaults are skipped.
     */
    public void resolveThemeDefaultsPaths() {
        themeDefaultsPaths.clear();

        // avoid searching files if no modules
        Module themesModule = cubaModuleManager.getModuleRoot(platform_7_0_plus ? CubaModule.WEB : CubaModule.WEB_THEMES);
        if (themesModule == null) {
            return;
        }

        Set<String> haloBasedThemeNames = Sets.newHashSet(HALO, HOVER, HAVANA);
        if (!platform_7_0_plus) {
            haloBasedThemeNames.remove(HAVANA);
        }

        Collection<String> themeConfigs = appPropertiesFacade.getProperties(CubaModule.WEB, CUBA_THEME_CONFIG);

        // For "/com/example/app/web/mytheme-theme.properties" group 2 is mytheme, and
        // "/halo-theme.properties" gives halo; matches() requires the whole entry to fit.
        Pattern pattern = Pattern.compile("/*(\\w+/)*(\\w+)-theme.properties");

        for (String themeConfig : themeConfigs) {
            Matcher matcher = pattern.matcher(themeConfig);
            if (!matcher.matches()) {
                continue;
            }

            String themeName = matcher.group(2);

            if (haloBasedThemeNames.contains(themeName)) {
                String path = getThemeDefaultsPath(themeName, true);
                PsiFile defaults = searchHelper.findFile(path, PsiFile.class, false);
                if (defaults != null) {
                    themeDefaultsPaths.put(new ThemeInfo(themeName, themeName), SmartPointerManager.createPointer(defaults));
                }
            } else if (!themeName.equals(HAVANA)) {
                // if some existing theme is based on halo/hover/havana

                String path = getThemeDefaultsPath(themeName, false);
                PsiFile defaults = searchHelper.findFile(path, PsiFile.class, false);
                if (defaults != null) {
                    String text = defaults.getText();

                    // The checks run in order, so a file importing both halo and hover defaults is
                    // recorded with halo as base, and the havana import counts only on 7.0+.
                    if (text.contains(THEME_VARIABLES_HALO_IMPORT)) {
                        themeDefaultsPaths.put(new ThemeInfo(themeName, HALO), SmartPointerManager.createPointer(defaults));
                    } else if (text.contains(THEME_VARIABLES_HOVER_IMPORT)) {
                        themeDefaultsPaths.put(new ThemeInfo(themeName, HOVER), SmartPointerManager.createPointer(defaults));
                    } else if (platform_7_0_plus && text.contains(THEME_VARIABLES_HAVANA_IMPORT)) {
                        themeDefaultsPaths.put(new ThemeInfo(themeName, HAVANA), SmartPointerManager.createPointer(defaults));
                    }
                }
            }
        }
    }

    /**
     * Builds a relative path of an optional themes segment on 7.0+, the theme name, the root
     * package for extensions, and the file name, which gets an -ext suffix for extensions. On 7.0+
     * the halo extension gives themes/halo/<root package>/halo-ext-defaults.scss and a custom
     * theme mytheme gives themes/mytheme/mytheme-defaults.scss; before 7.0 both lose the leading
     * themes segment.
     */
    private String getThemeDefaultsPath(String themeName, boolean extension) {
        List<String> parts = new ArrayList<>();

        if (platform_7_0_plus) {
            parts.add(THEMES_DIR);
        }

        parts.add(themeName);

        if (extension) {
            parts.add(studioProject.getRootPackage());
        }

        parts.add(String.format(THEME_VARIABLES_FILE, extension ? themeName + "-ext" : themeName));

        int size = parts.size();
        // parts always holds at least the theme name and the file name, so the first element
        // serves as the Paths.get base and the rest are joined after it with the platform
        // separator.
        String[] split = parts.subList(1, size).toArray(new String[size - 1]);
        return Paths.get(parts.get(0), split).toString();
    }

    /**
     * Returns the map held in allThemeVariables, or null if readProjectThemeVariables hasn't run
     * for this theme name.
     */
    public Map<String, ThemeVariable> getThemeVariables(String themeName) {
        return allThemeVariables.get(themeName);
    }

    /**
     * Writes an edited variable set back into the theme's defaults file, then replaces the cached
     * map with copies of the edited variables. It requires readProjectThemeVariables to have run
     * for the theme name, since the cached map is used without a null check. If the file or its
     * document can't be found, neither the file nor the cache changes.
     */
    public void saveThemeVariables(ThemeInfo themeInfo, Collection<ThemeVariable> themeVariables) {
        Map<String, ThemeVariable> variables = allThemeVariables.get(themeInfo.getThemeName());

        // process changes
        List<ThemeVariable> addVars = new ArrayList<>();
        List<String> removeVars = new ArrayList<>();
        Map<String, ThemeVariable> updateVars = new LinkedHashMap<>();

        // A changed value on a variable still at its base value is appended as a new declaration.
        // A changed value that the incoming variable marks as base removes the project
        // declaration, and any other changed value is updated in place. An unchanged value is
        // updated only for a project variable whose comment changed, and unknown names are
        // appended.
        themeVariables.forEach(themeVariable -> {
            ThemeVariable curVar = variables.get(themeVariable.getName());
            if (curVar != null) {
                if (!Objects.equals(themeVariable.getValue(), curVar.getValue())) {
                    if (curVar.isBaseValue()) {
                        addVars.add(themeVariable);
                    } else if (themeVariable.isBaseValue()) {
                        removeVars.add(themeVariable.getName());
                    } else {
                        updateVars.put(themeVariable.getName(), themeVariable);
                    }
                } else {
                    if (themeVariable.isProjectVariable()
                            && !Objects.equals(themeVariable.getComment(), curVar.getComment())) {
                        updateVars.put(themeVariable.getName(), themeVariable);
                    }
                }
            } else {
                addVars.add(themeVariable);
            }
        });

        SmartPsiElementPointer<PsiFile> themeDefaultsPtr = themeDefaultsPaths.get(themeInfo);
        if (themeDefaultsPtr == null || themeDefaultsPtr.getElement() == null) {
            log.warn(String.format("Theme variables file not found for theme '%s'", themeInfo.getThemeName()));
            return;
        }

        PsiFile psiFile = themeDefaultsPtr.getElement();
        Document document = psiDocumentManager.getDocument(psiFile);
        if (document == null) {
            log.warn(String.format("Theme variables file document not found for theme '%s'", themeInfo.getThemeName()));
            return;
        }

        // find vars which were removed from theme file
        variables.values().stream()
                .filter(ThemeVariable::isProjectVariable)
                .filter(it -> !themeVariables.contains(it))
                .collect(Collectors.toList())
                .forEach(it -> removeVars.add(it.getName()));

        // All text edits run on one StringBuilder copy of the document inside a single write
        // command, and the document is set and committed once at the end.
        WriteCommandAction.writeCommandAction(project).run(() -> {
            StringBuilder builder = new StringBuilder(document.getText());

            // gather removal list
            List<int[]> removalRanges = new ArrayList<>();
            Matcher matcher = THEME_VARIABLE_PATTERN.matcher(builder);

            while (matcher.find()) {
                String name = matcher.group(NAME_GROUP);
                if (removeVars.contains(name)) {
                    int startIndex = matcher.start();

                    // The removed range also takes one whitespace character right before the
                    // match; a leading comment matched in group 1 goes along with the declaration.
                    if (startIndex > 0 && Character.isWhitespace(builder.charAt(startIndex - 1))) {
                        startIndex--;
                    }

                    // remove variable declaration, the range includes the previous whitespace if exists
                    removalRanges.add(new int[]{startIndex, matcher.end()});
                }
            }

            // perform removal
            Collections.reverse(removalRanges);
            // find() yields ranges in ascending, non-overlapping order, so applying them
            // last-first keeps the offsets of the ranges still pending valid.
            removalRanges.forEach(range -> builder.replace(range[0], range[1], ""));

            // gather updates
            List<Object[]> replacements = new ArrayList<>();
            // A new matcher is needed on the edited builder because the removals shifted every
            // later offset.
            matcher = THEME_VARIABLE_PATTERN.matcher(builder);

            while (matcher.find()) {
                ThemeVariable themeVariable = updateVars.get(matcher.group(NAME_GROUP));
                if (themeVariable != null) {
                    String value = matcher.group(VALUE_GROUP);
                    String comment = matcher.group(COMMENT_GROUP);

                    // construct comment for replacement
                    String newComment = getProcessedComment(themeVariable);
                    // The raw matched block is compared with the rebuilt one, so a comment whose
                    // formatting differs from getProcessedComment output is rewritten in that
                    // format even if its text is the same.
                    if (themeVariable.isProjectVariable() && !Objects.equals(newComment, comment)) {
                        // without an existing comment, the new one is inserted before the name
                        int commentStart = comment != null ? matcher.start(COMMENT_GROUP) : matcher.start(NAME_GROUP);
                        int commentEnd = comment != null ? matcher.end(COMMENT_GROUP) : commentStart;
                        replacements.add(new Object[]{
                                newComment,
                                commentStart,
                                commentEnd
                        });
                    }

                    // name stays the same, replace value
                    if (!Objects.equals(themeVariable.getValue(), value)) {
                        replacements.add(new Object[]{
                                themeVariable.getValue(),
                                matcher.start(VALUE_GROUP),
                                matcher.end(VALUE_GROUP)
                        });
                    }
                }
            }

            // perform replacements from last end group index to first
            Collections.reverse(replacements);
            // Within a variable the comment range precedes the value range, and variables come in
            // file order, so after the reverse every replacement is applied from the highest
            // offset down. For a comment at [10,40) and a value at [52,56), the value goes first.
            replacements.forEach(replacement -> builder.replace((Integer) replacement[1], (Integer) replacement[2],
                    (String) replacement[0]));

            // append new variables
            addVars.forEach(it -> {
                // New declarations go at the end of the file, each after a blank line, as "$name:
                // value;" without !default; a comment block is written only for project variables
                // with a non-blank comment.
                builder.append("\n").append("\n");
                builder.append(getProcessedComment(it));
                builder.append(it.getName()).append(": ").append(it.getValue()).append(";");
            });

            document.setText(builder);
            psiDocumentManager.commitDocument(document);
        });

        // now update variables map
        variables.clear();
        // Rebuilt from the incoming collection, so getThemeVariables reflects the saved state
        // without rereading the file.
        themeVariables.forEach(it -> variables.put(it.getName(), it.copy()));
    }

    private String getProcessedComment(ThemeVariable themeVariable) {
        StringBuilder comment = new StringBuilder();

        // construct comment for replacement
        if (themeVariable.isProjectVariable() && StringUtils.isNotBlank(themeVariable.getComment())) {
            String newComment = themeVariable.getComment();
            comment.append("/**").append("\n");

            for (String line : newComment.split("\\R")) {
                comment.append(" * ").append(line).append("\n");
            }

            comment.append(" */").append("\n");
        }

        return comment.toString();
    }

    public Collection<ThemeInfo> getHaloBasedThemes() {
        // Returns the map's live key view, so a later resolveThemeDefaultsPaths clears and refills
        // what a caller holds.
        return themeDefaultsPaths.keySet();
    }

    /**
     * Finds the theme whose resolved defaults file is the given file by comparing virtual files,
     * and returns null when none matches or the pointers no longer resolve.
     */
    public ThemeInfo getThemeInfo(VirtualFile file) {
        for (Map.Entry<ThemeInfo, SmartPsiElementPointer<PsiFile>> entry : themeDefaultsPaths.entrySet()) {
            PsiFile psiFile = entry.getValue().getContainingFile();
            if (psiFile != null && Objects.equals(file, psiFile.getVirtualFile())) {
                return entry.getKey();
            }
        }
        return null;
    }

    @NotNull
    public ThemeFilesInfo[] getThemesFilesInfo() {
        // Walks the content roots of the web module, takes their subdirectories named themes, and
        // builds one ThemeFilesInfo for each directory inside those.
        return StreamEx.of(cubaModuleManager.getContentRootDirs(cubaModuleManager.getModuleRoot(CubaModule.WEB)))
                .flatArray(PsiDirectory::getSubdirectories)
                .filterBy(PsiDirectory::getName, THEMES_DIR)
                .flatArray(PsiDirectory::getSubdirectories)
                .map(this::createThemeFilesInfo)
                .toArray(ThemeFilesInfo[]::new);
    }

    @NotNull
    private ThemeFilesInfo createThemeFilesInfo(@NotNull PsiDirectory themeDir) {
        // StreamEx.ofTree descends through getChildren from the theme directory, so defaults files
        // in nested folders, such as an extension's root package directory, are found too.
        PsiFile[] variablesFiles = StreamEx.ofTree(themeDir, element -> StreamEx.of(element.getChildren()))
                .select(PsiFile.class)
                .filter(psiFile -> psiFile.getName().endsWith(THEME_DEFAULT_FILE_POSTFIX))
                .toArray(PsiFile[]::new);

        return new ThemeFilesInfo(themeDir.getName(), themeDir, variablesFiles);
    }

    @Nullable
    public PsiFile getThemeVariablesFile(@NotNull PsiDirectory themeDirectory) {
        // Returns the first match in that depth-first order, so with several defaults files in one
        // theme the first one reached wins.
        return StreamEx.ofTree(themeDirectory, element -> StreamEx.of(element.getChildren()))
                .select(PsiFile.class)
                .findFirst(psiFile -> psiFile.getName().endsWith(THEME_DEFAULT_FILE_POSTFIX))
                .orElse(null);
    }

    public boolean isThemeDir(@NotNull PsiDirectory directory) {
        // True when any file below the directory, at any depth, has a name ending in
        // defaults.scss.
        return StreamEx.ofTree(directory, element -> StreamEx.of(element.getChildren()))
                .select(PsiFile.class)
                .anyMatch(psiFile -> psiFile.getName().endsWith(THEME_DEFAULT_FILE_POSTFIX));
    }
}
