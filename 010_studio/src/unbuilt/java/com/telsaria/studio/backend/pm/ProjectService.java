/*
 * Generates project files from template directory trees and checks names for new projects,
 * packages and modules. Each generator builds a TemplateFileVisitor, adds its own template
 * parameters to the visitor's map, then walks a base template root, version-specific roots, or
 * both. Every visitor constructor sets the project and app properties on the one shared template
 * builder before asking it for parameters. IOExceptions from the walks are rethrown as
 * RuntimeException. The desktop generator also turns the web module's menu configuration into
 * desktop menu XML and a message pack, leaving out screens that belong to web modules.
 */
package com.telsaria.studio.backend.pm;

import com.telsaria.studio.backend.appprops.AppPropertiesFacade;
import com.telsaria.studio.backend.AppPropertyUtils;
import com.telsaria.studio.backend.m.StudioSettingsStore;
import com.telsaria.studio.backend.ProjectController;
import com.telsaria.studio.backend.TemplateProcessor;
import com.telsaria.studio.backend.BackendServices;
import com.telsaria.studio.backend.ast.printer.JavaParser;
import com.telsaria.studio.common.ServiceLocator;
import com.telsaria.studio.common.AppDirectories;
import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.StudioConfig;
import com.telsaria.studio.common.XmlUtils;
import com.telsaria.studio.common.model.MenuScreenItem;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.common.model.ConnectionInfo;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.MenuItem;
import com.telsaria.studio.common.model.LocalizedValue;
import com.telsaria.studio.common.model.XmlResource2;
import com.telsaria.studio.common.model.WebModule;
import com.telsaria.studio.common.model.GlobalModule;
import com.telsaria.studio.common.model.AbstractModule;
import com.telsaria.studio.common.model.base.BaseModuleScreen;
import com.telsaria.studio.common.model.base.BaseWebModule;
import com.telsaria.studio.common.model.base.ProjectGroup;
import com.telsaria.studio.common.model.base.BaseProject;
import com.telsaria.studio.common.functionality.FunctionalityManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.sf.practicalxml.DomUtil;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

public class ProjectService {
    /**
     * Protected so that TemplateFileVisitor can log each file it processes or copies.
     */
    protected Logger logger = LoggerFactory.getLogger(getClass());

    protected ServiceLocator serviceLocator;
    protected ProjectController projectController;
    protected ProjectEvents projectEvents;
    protected BaseProjectsRepo baseProjectsRepo;
    protected TemplateProcessor templateProcessor;
    protected StudioConfig studioConfig;
    protected BackendServices backendServices;
    private StudioSettingsStore settingsStore;
    private FunctionalityManager functionalityManager;
    /**
     * Shared by every TemplateFileVisitor, whose constructor sets the builder's project and app
     * properties and then takes its parameter map from it.
     */
    final ProjectTemplateBuilder templateBuilder;

    /**
     * Matches any character other than a letter, digit, underscore or hyphen; "My Project!"
     * contains two such characters.
     */
    protected final static String NON_WORD_CHARS_REGEX = "[^\\w\\-]";
    protected final static Pattern NON_WORD_CHARS_PATTERN = Pattern.compile(NON_WORD_CHARS_REGEX);

    /**
     * Matches anything but lowercase ASCII letters and digits, so it is applied only after
     * lowercasing.
     */
    protected final static String NON_ALNUM_REGEX = "[^a-z0-9]";

    /**
     * A module name is a lowercase letter followed by lowercase letters or digits: "core2" fits,
     * "2core" and "Core" do not.
     */
    protected final static String MODULE_NAME_REGEX = "[a-z][a-z0-9]*";
    protected final static Pattern MODULE_NAME_PATTERN = Pattern.compile(MODULE_NAME_REGEX);

    /**
     * Matches a dotted lowercase name that reaches the end of the input; it is used with find, so
     * only the tail of the input has to fit.
     */
    protected final static Pattern QUALIFIED_NAME_PATTERN = Pattern.compile("\\b([a-z][a-z_0-9]*\\.)*([a-z][a-z_0-9]*)$");

    /**
     * Suffixes of template files that are copied byte for byte instead of being processed;
     * TemplateFileVisitor matches them case-sensitively with endsWith.
     */
    protected final List<String> BINARY_EXTENSIONS =
            Arrays.asList(".jks", ".ico", ".png");

    public ProjectService(ProjectTemplateBuilder templateBuilder, ServiceLocator serviceLocator,
                          ProjectController projectController, ProjectEvents projectEvents,
                          BaseProjectsRepo baseProjectsRepo, TemplateProcessor templateProcessor,
                          StudioConfig studioConfig, BackendServices backendServices,
                          StudioSettingsStore settingsStore, FunctionalityManager functionalityManager) {
        this.templateBuilder = templateBuilder;
        this.serviceLocator = serviceLocator;
        this.projectController = projectController;
        this.projectEvents = projectEvents;
        this.baseProjectsRepo = baseProjectsRepo;
        this.templateProcessor = templateProcessor;
        this.studioConfig = studioConfig;
        this.backendServices = backendServices;
        this.settingsStore = settingsStore;
        this.functionalityManager = functionalityManager;
    }

    /**
     * Builds a Project model from the group, writes the new-project templates into projectDir, and
     * only then saves settings, fires the prepare and register events, initializes functionality
     * and opens the project.
     */
    public void createNewProject(File projectDir, String name, String title, String rootPackage, List<ConnectionInfo> repositories, ProjectGroup baseProjectsGroup) {
        Project project = new Project(projectDir.getAbsolutePath(), name, title, baseProjectsGroup.getDefaultDbmsDbType(), baseProjectsGroup.getModuleNames(), backendServices);
        project.setNew(true);
        project.setNamespace(title);
        project.setRepositories(repositories);
        project.setRootPackage(rootPackage);
        project.setBaseProjectsGroup(baseProjectsGroup);

        //adds modulePrefix when group is not "platform"
        if (!"platform".equals(baseProjectsGroup.getName())) {
            // For a group named "addons" the prefix becomes "ext-addons".
            project.setModulePrefix("ext-" + baseProjectsGroup.getName());
        }

        // Only base projects marked as required are added, and they are added before init is
        // called.
        for (BaseProject baseProject : baseProjectsGroup.getBaseProjects()) {
            if (baseProject.isRequired())
                project.addBaseProject(baseProject);
        }
        project.init();

        try {
            String relPath = "pm/newProject/";
            Path templateRoot = baseProjectsGroup.getTemplatesRoot().resolve(relPath);
            // Falls back to the application's own template directory when the group has no
            // pm/newProject/ folder.
            if (!Files.exists(templateRoot))
                templateRoot = AppDirectories.getTemplatesDir().resolve(relPath);
            TemplateFileVisitor fileVisitor = new TemplateFileVisitor(this, project, templateRoot, null);
            // This extra parameter is seen by the templates in both the base walk and the
            // versioned walks.
            fileVisitor.getParameters().put("includeExtraGradle", true);
            Files.walkFileTree(templateRoot, fileVisitor);

            // Versioned roots for the group's platform version reuse the same visitor and
            // parameters. setSourceRoot is called first so target paths are computed relative to
            // the versioned root, and roots that do not exist are skipped.
            for (Path version : templateProcessor.getVersionedTemplateRoots("pm/newProjectByVersion/", project.getBaseProjectsGroup().getPlatformVersion())) {
                if (Files.exists(version)) {
                    fileVisitor.setSourceRoot(version);
                    Files.walkFileTree(version, fileVisitor);
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        settingsStore.saveSettings(project);
        projectEvents.prepareProject(project);

        projectEvents.registerProject(project);
        functionalityManager.init(project);
        projectController.openProject(project);
    }

    /**
     * Writes the core templates, then the versioned core templates, into the project, passing the
     * global locale settings and the anonymous session id as parameters.
     */
    public void generateCoreProject(Project project, AppPropertiesFacade appProp) {
        try {
            Path templateRoot = templateProcessor.getTemplateRoot("pm/newProjectCore");
            TemplateFileVisitor fileVisitor = new TemplateFileVisitor(this, project, templateRoot, appProp);

            // The root package is read from existing sources only when the project has no web
            // client. That step overwrites the root package parameters already in the map and also
            // updates the project.
            if (!project.isWebClient())
                applyRootPackage(project, fileVisitor.getParameters());

            // A blank localeSelectVisible becomes "true"; any other value is parsed, so both
            // "false" and "yes" become "false".
            Map<String, String> additionalGlobalPane = new HashMap<>();
            additionalGlobalPane.put("cuba.availableLocales", appProp.getProperty(AppPropertiesFacade.Scope.GLOBAL, "cuba.availableLocales"));
            String localeSelectVisible = appProp.getProperty(AppPropertiesFacade.Scope.GLOBAL, "cuba.localeSelectVisible");
            additionalGlobalPane.put("cuba.localeSelectVisible", String.valueOf(StringUtils.isBlank(localeSelectVisible) ||
                                                                                Boolean.parseBoolean(localeSelectVisible)));
            fileVisitor.getParameters().put("globalAppProperties", additionalGlobalPane);

            // The core templates take the anonymous session id from the web scope.
            String anonymousSessionId = appProp.getProperty(AppPropertiesFacade.Scope.WEB, "cuba.anonymousSessionId");;
            fileVisitor.getParameters().put("anonymousSessionId", anonymousSessionId);

            Files.walkFileTree(templateRoot, fileVisitor);

            for (Path version : templateProcessor.getVersionedTemplateRoots("pm/newProjectCoreByVersion/", project.getBaseProjectsGroup().getPlatformVersion())) {
                if (Files.exists(version)) {
                    fileVisitor.setSourceRoot(version);
                    Files.walkFileTree(version, fileVisitor);
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Walks only version-specific roots. The visitor starts with a null source root, and visitFile
     * needs one, so setSourceRoot runs before each walk.
     */
    public void generateGuiProject(Project project) {
        try {
            TemplateFileVisitor fileVisitor = new TemplateFileVisitor(this, project, null, null);
            for (Path version : templateProcessor.getVersionedTemplateRoots("pm/newProjectGuiByVersion/", project.getBaseProjectsGroup().getPlatformVersion())) {
                if (Files.exists(version)) {
                    fileVisitor.setSourceRoot(version);
                    Files.walkFileTree(version, fileVisitor);
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Writes the web client templates and their versioned variants, with the same locale
     * parameters as the core generator.
     */
    public void generateWebClient(Project project, AppPropertiesFacade appProp) {
        try {
            Path templateRoot = templateProcessor.getTemplateRoot("pm/newProjectWebClient");
            TemplateFileVisitor fileVisitor = new TemplateFileVisitor(this, project, templateRoot, appProp);

            // Mirrors the core generator: the root package is looked up only when the project has
            // no core.
            if (!project.isCore())
                applyRootPackage(project, fileVisitor.getParameters());

            Map<String, String> additionalGlobalPane = new HashMap<>();
            additionalGlobalPane.put("cuba.availableLocales", appProp.getProperty(AppPropertiesFacade.Scope.GLOBAL, "cuba.availableLocales"));
            String localeSelectVisible = appProp.getProperty(AppPropertiesFacade.Scope.GLOBAL, "cuba.localeSelectVisible");
            additionalGlobalPane.put("cuba.localeSelectVisible", String.valueOf(StringUtils.isBlank(localeSelectVisible) ||
                                                                                Boolean.parseBoolean(localeSelectVisible)));
            fileVisitor.getParameters().put("globalAppProperties", additionalGlobalPane);

            // Here the anonymous session id is read from the core scope.
            String anonymousSessionId = appProp.getProperty(AppPropertiesFacade.Scope.CORE, "cuba.anonymousSessionId");;
            fileVisitor.getParameters().put("anonymousSessionId", anonymousSessionId);

            Files.walkFileTree(templateRoot, fileVisitor);

            for (Path version : templateProcessor.getVersionedTemplateRoots("pm/newProjectWebClientByVersion/", project.getBaseProjectsGroup().getPlatformVersion())) {
                if (Files.exists(version)) {
                    fileVisitor.setSourceRoot(version);
                    Files.walkFileTree(version, fileVisitor);
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Writes the desktop client templates and their versioned variants, with a desktop menu built
     * from the web menu added to the parameters.
     */
    public void generateDesktopClient(Project project, AppPropertyUtils appPropMemory, AppPropertiesFacade appProp) {
        try {
            Path templateRoot = templateProcessor.getTemplateRoot("pm/newProjectDesktopClient");
            TemplateFileVisitor fileVisitor = new TemplateFileVisitor(this, project, templateRoot, appProp);

            // Must run before the walk so that desktopMenuXml and desktopMessagePack are in the
            // parameters when templates are processed; it also reads xmlNamespace_menu from the
            // same map.
            buildDesktopMenu(fileVisitor.getParameters(), project, appPropMemory);

            Map<String, String> additionalGlobalPane = new HashMap<>();
            additionalGlobalPane.put("cuba.availableLocales", appProp.getProperty(AppPropertiesFacade.Scope.GLOBAL, "cuba.availableLocales"));
            String localeSelectVisible = appProp.getProperty(AppPropertiesFacade.Scope.GLOBAL, "cuba.localeSelectVisible");
            additionalGlobalPane.put("cuba.localeSelectVisible", String.valueOf(StringUtils.isBlank(localeSelectVisible) ||
                                                                                Boolean.parseBoolean(localeSelectVisible)));
            fileVisitor.getParameters().put("globalAppProperties", additionalGlobalPane);

            Files.walkFileTree(templateRoot, fileVisitor);

            for (Path version : templateProcessor.getVersionedTemplateRoots("pm/newProjectDesktopClientByVersion/", project.getBaseProjectsGroup().getPlatformVersion())) {
                if (Files.exists(version)) {
                    fileVisitor.setSourceRoot(version);
                    Files.walkFileTree(version, fileVisitor);
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Walks only the base template root, with no versioned roots.
     */
    public void generatePolymerClient(Project project, AppPropertiesFacade appProp) {
        try {
            Path templateRoot = templateProcessor.getTemplateRoot("pm/newProjectPolymerClient");
            TemplateFileVisitor fileVisitor = new TemplateFileVisitor(this, project, templateRoot, appProp);
            Files.walkFileTree(templateRoot, fileVisitor);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Collects the ids of web screens from the project and from its added base projects, then
     * converts each top-level web menu entry recursively. The result is stored in tplProps as
     * serialized XML plus a caption message pack.
     */
    private void buildDesktopMenu(Map<String, Object> tplProps, Project project, AppPropertyUtils appPropMemory) {
        Element menuXml = DomUtil.newDocument("menu-config");
        // The namespace comes from the template parameter xmlNamespace_menu.
        menuXml.setAttribute("xmlns", ((String) tplProps.get("xmlNamespace_menu")));

        Predicate<Screen> webScreenPredicate = screen -> screen.getModule() instanceof WebModule;

        //collects all standard web screens for filtering
        Set<String> standardAndWebScreens = project.getScreens().stream()
                .filter(webScreenPredicate)
                .map(Screen::getId)
                .collect(Collectors.toSet());

        // Matches base-project screens whose base module is a web module.
        Predicate<Screen> baseWebScreenPredicate = screen -> screen instanceof BaseModuleScreen &&
                ((BaseModuleScreen) screen).getBaseModule() instanceof BaseWebModule;
        //Collects all 'base project' web screens for filtering. Also add these screens to the filtering set.
        project.getAddedBaseProjects().forEach(baseProject -> standardAndWebScreens.addAll(baseProject.getScreens().stream()
                .filter(baseWebScreenPredicate)
                .map(Screen::getId)
                .collect(Collectors.toSet())));

        StringBuilder messagePack = new StringBuilder();

        // With no web module or no menu config, the result is an empty menu-config element and an
        // empty message pack.
        WebModule webModule = project.findModule(WebModule.class);
        XmlResource2 resource = webModule != null ? webModule.getMenuConfig() : null;
        if (resource != null) {
            for (MenuItem menuItem : resource.getRoot().getSubmenus()) {
                appendMenuItem(menuItem, menuXml, standardAndWebScreens, project, appPropMemory, messagePack);
            }
        }

        tplProps.put("desktopMenuXml", XmlUtils.serialize(menuXml, project));
        tplProps.put("desktopMessagePack", messagePack.toString());
    }

    /**
     * Appends one menu entry and, recursively, its submenus under menuXml, and adds its caption
     * line to messagePack.
     */
    private void appendMenuItem(MenuItem menuItem, Element menuXml, Set<String> standardAndWebScreens,
                                Project project, AppPropertyUtils appPropMemory, StringBuilder messagePack) {
        String itemId = menuItem.getId();

        String elementName;
        if (menuItem instanceof MenuScreenItem) {
            // A screen item pointing at a web screen is dropped along with everything below it.
            if (standardAndWebScreens.contains(menuItem.getItemIdentifier()))
                return;
            elementName = "item";
        } else {
            elementName = menuItem.isSeparator() ? "separator" : "menu";
        }

        Element targetXml = DomUtil.appendChild(menuXml, elementName);

        // Separators never get an id, even when the item has one.
        if (StringUtils.isNotBlank(itemId) && !menuItem.isSeparator())
            targetXml.setAttribute("id", itemId);

        String insertBefore = menuItem.getInsertBefore();
        // Anchors that refer to a dropped web screen are left out, so the desktop entry does not
        // point at an item that was never written.
        if (StringUtils.isNotBlank(insertBefore) && !standardAndWebScreens.contains(insertBefore))
            targetXml.setAttribute("insertBefore", insertBefore);

        String insertAfter = menuItem.getInsertAfter();
        if (StringUtils.isNotBlank(insertAfter) && !standardAndWebScreens.contains(insertAfter))
            targetXml.setAttribute("insertAfter", insertAfter);

        if (menuItem instanceof MenuScreenItem) {
            MenuScreenItem screenItem = (MenuScreenItem) menuItem;
            XmlUtils.setAttribute(targetXml, "screen", screenItem.getScreen());
            XmlUtils.setAttribute(targetXml, "shortcut", screenItem.getShortcut());
            // openType is written as its enum constant name, or passed as null when it is unset.
            XmlUtils.setAttribute(targetXml, "openType", screenItem.getOpenType() != null ? screenItem.getOpenType().name() : null);
            XmlUtils.setAttribute(targetXml, "resizable", screenItem.getResizable());
        }

        // For item id "sales" with the default caption "Sales", the line "menu-config.sales =
        // Sales" is appended.
        String itemCaptionjectKey = "menu-config." + itemId;
        LocalizedValue itemCaptionValue = appPropMemory.getLocalizedValue(project.getModule(WebModule.class), itemCaptionjectKey);
        // Only items that are not separators and have a value under the "default" key add a line.
        if (!menuItem.isSeparator() && itemCaptionValue != null && itemCaptionValue.getValues().get("default") != null)
            messagePack.append(itemCaptionjectKey).append(" = ").append((String) itemCaptionValue.getValues().get("default")).append("\n");

        // Children go under this item's element, so the XML nesting follows the menu tree.
        for (MenuItem submenu : menuItem.getSubmenus()) {
            appendMenuItem(submenu, targetXml, standardAndWebScreens, project, appPropMemory, messagePack);
        }
    }

    /**
     * Unlike the other generators, this one takes the anonymous session id from the caller rather
     * than from app properties.
     */
    public void generatePortal(Project project, String anonymousSessionId, AppPropertiesFacade appProp) {
        try {
            Path templateRoot = templateProcessor.getTemplateRoot("pm/newProjectPortal");
            TemplateFileVisitor fileVisitor = new TemplateFileVisitor(this, project, templateRoot, appProp);

            fileVisitor.getParameters().put("anonymousSessionId", anonymousSessionId);

            Files.walkFileTree(templateRoot, fileVisitor);

            for (Path version : templateProcessor.getVersionedTemplateRoots("pm/newProjectPortalByVersion/", project.getBaseProjectsGroup().getPlatformVersion())) {
                if (Files.exists(version)) {
                    fileVisitor.setSourceRoot(version);
                    Files.walkFileTree(version, fileVisitor);
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Walks only the base toolkit root, using builder parameters with no app properties.
     */
    public void generateWebToolkit(Project project) {
        try {
            Path templateRoot = templateProcessor.getTemplateRoot("pm/newProjectWebToolkit");
            Files.walkFileTree(templateRoot, new TemplateFileVisitor(this, project, templateRoot, null));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Writes the theme extension templates and their versioned variants, with themeName available
     * to both walks.
     */
    public void generateThemeExtension(Project project, String name) {
        try {
            Path templateRoot = templateProcessor.getTemplateRoot("pm/newThemeExtension");
            TemplateFileVisitor fileVisitor = new TemplateFileVisitor(this, project, templateRoot, null);
            fileVisitor.getParameters().put("themeName", name);
            Files.walkFileTree(templateRoot, fileVisitor);
            for (Path version : templateProcessor.getVersionedTemplateRoots("pm/newThemeExtensionByVersion/", project.getBaseProjectsGroup().getPlatformVersion())) {
                if (Files.exists(version)) {
                    fileVisitor.setSourceRoot(version);
                    Files.walkFileTree(version, fileVisitor);
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Writes the custom theme templates once, passing the new theme's name and the base theme it
     * extends.
     */
    public void generateCustomTheme(Project project, String themeName, String baseTheme) {
        try {
            Path templateRoot = templateProcessor.getTemplateRoot("pm/newCustomTheme");
            TemplateFileVisitor fileVisitor = new TemplateFileVisitor(this, project, templateRoot, null);
            fileVisitor.getParameters().put("themeName", themeName);
            fileVisitor.getParameters().put("baseTheme", baseTheme);
            Files.walkFileTree(templateRoot, fileVisitor);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Removes every character outside letters, digits, underscore and hyphen: "My Project!"
     * becomes "MyProject", and "!!!" becomes the fallback "myproject".
     */
    public String sanitizeProjectName(String name) {
        String sanitized = name.replaceAll(NON_WORD_CHARS_REGEX, "");
        if (StringUtils.isEmpty(sanitized)) {
            sanitized = "myproject";
        }
        return sanitized;
    }

    /**
     * Lowercases, then keeps only a-z and 0-9: "My-App_1" becomes "myapp1", and an input with no
     * such characters becomes "myproject".
     */
    public String toLowerAlphanumeric(String name) {
        String sanitized = name.toLowerCase().replaceAll(NON_ALNUM_REGEX, "");
        if (StringUtils.isEmpty(sanitized)) {
            sanitized = "myproject";
        }
        return sanitized;
    }

    /**
     * True as soon as one character outside letters, digits, underscore and hyphen is found, so
     * "my app" gives true.
     */
    public boolean containsInvalidChars(String name) {
        return NON_WORD_CHARS_PATTERN.matcher(name).find();
    }

    /**
     * Requires the whole name to match, not just a part of it.
     */
    public boolean isValidModuleName(String name) {
        return MODULE_NAME_PATTERN.matcher(name).matches();
    }

    /**
     * Returns true when the name has no lowercase qualified tail, or when any dot-separated
     * segment is a reserved word according to JavaParser.isReservedWord.
     */
    public boolean hasReservedPackageSegment(String name) {
        if (!QUALIFIED_NAME_PATTERN.matcher(name).find()) {
            return true;
        }
        // "com.my.app" splits into "com", "my" and "app", and each segment is checked in turn.
        String[] segments = name.split("\\.");
        for (String segment : segments) {
            if (JavaParser.isReservedWord(segment)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Deletes the directory modules/<moduleName> under the project path.
     */
    public void deleteModuleDirectory(Project project, String moduleName) {
        FileUtils2.deleteDirectory(Paths.get(project.getPath(), "modules", moduleName));
    }

    /**
     * Finds the root package declared in a metadata.xml under the global module's sources and, if
     * one is found, stores it and the paths derived from it in tplProps and on the project.
     */
    private void applyRootPackage(Project project, Map<String, Object> tplProps) throws IOException {
        AbstractModule module = project.getModule(GlobalModule.class);

        RootPackageFinder rootPackageFinder = new RootPackageFinder(this);
        // The walk stops at the first metadata.xml that declares a non-empty root package.
        Files.walkFileTree(module.getSrcPath(), rootPackageFinder);

        String rootPackage = rootPackageFinder.getRootPackage();

        // If nothing is found, tplProps and the project keep the root package values they already
        // had.
        if (rootPackage == null)
            return;

        // "com.example.app" becomes "com/example/app".
        String rootPath = rootPackage.replace(".","/");

        tplProps.put("project_rootPackage", rootPackage);
        tplProps.put("project_rootPath", rootPath);

        // When needed, the config paths are put under the root path, for example
        // "com/example/app/persistence.xml".
        if (ProjectUtils.requiresConfigPaths(project.getBaseProjectsGroup())) {
            tplProps.put("persistenceConfigPath", rootPath + "/persistence.xml");
            tplProps.put("metadataConfigPath", rootPath + "/metadata.xml");
            tplProps.put("viewConfigPath", rootPath + "/views.xml");
        }

        project.setRootPackage(rootPackage);
    }
}
