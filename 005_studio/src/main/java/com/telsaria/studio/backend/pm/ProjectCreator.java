/*
 * Generates new projects, modules and themes on disk. It walks template directory trees and
 * renders each file into the project's directory through the template engine. Each create method
 * builds a Visitor, whose constructor points the shared ProjectGenerationBindingHelper at the
 * project and properties facade and takes a binding map from it. The method then adds its own
 * entries to that map, walks a main template root, and in most cases also walks each
 * per-platform-version root from the template engine with the same Visitor. createProject also
 * builds, registers and opens the Project, while name, namespace and package checks and a
 * metadata.xml root-package lookup support these steps.
 */
package com.telsaria.studio.backend.pm;

import com.telsaria.studio.backend.AppLock;
import com.telsaria.studio.backend.LocMessageLoader;
import com.telsaria.studio.backend.ModelHolder;
import com.telsaria.studio.backend.TemplateEngine;
import com.telsaria.studio.backend.appprops.AppPropertiesFacade;
import com.telsaria.studio.backend.ast.java.JavaParser;
import com.telsaria.studio.backend.settings.ProjectStudioSettings;
import com.telsaria.studio.backend.vcs.VcsSupport;
import com.telsaria.studio.common.BeanProvider;
import com.telsaria.studio.common.Config;
import com.telsaria.studio.common.Studio;
import com.telsaria.studio.common.StudioFiles;
import com.telsaria.studio.common.StudioXml;
import com.telsaria.studio.common.functionality.StudioFunctionalityManager;
import com.telsaria.studio.common.model.LocMessage;
import com.telsaria.studio.common.model.MenuConfig;
import com.telsaria.studio.common.model.MenuItem;
import com.telsaria.studio.common.model.MenuScreenItem;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Repository;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.common.model.base.BaseModule;
import com.telsaria.studio.common.model.base.BaseProject;
import com.telsaria.studio.common.model.base.BaseProjectsGroup;
import com.telsaria.studio.common.model.base.BaseScreen;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import net.sf.practicalxml.DomUtil;
import net.sf.practicalxml.xpath.XPathWrapper;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ProjectCreator {
    /**
     * Shared and mutable: each Visitor constructor sets its project and facade right before asking
     * it for a binding, so the helper keeps the values of the most recently built Visitor.
     */
    private final ProjectGenerationBindingHelper projectGenerationBindingHelper;

    /**
     * Named after the runtime class, so a subclass logs under its own name.
     */
    protected Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Used here only to look up an optional VcsSupport bean when a template file is copied rather
     * than rendered.
     */
    protected BeanProvider beanProvider;

    protected ModelHolder model;

    protected RegisteredProjects registeredProjects;

    protected BaseProjectsRepo baseProjectsRepo;

    protected TemplateEngine templateEngine;

    protected Config config;

    protected AppLock appLock;

    private ProjectStudioSettings projectStudioSettings;
    private StudioFunctionalityManager functionalityManager;

    /**
     * Matches any character other than a word character (ASCII letter, digit, underscore) or
     * hyphen; used as a string to strip names and, compiled below, to detect bad ones.
     */
    protected static final String INVALID_NAME_RE = "[^\\w\\-]";
    protected static final Pattern INVALID_NAME = Pattern.compile(INVALID_NAME_RE);

    /**
     * Anything other than lowercase ASCII letters and digits; applied after lowercasing, so
     * uppercase letters survive as their lowercase forms.
     */
    protected static final String INVALID_NAMESPACE_RE = "[^a-z0-9]";

    /**
     * A namespace must start with a lowercase letter followed by lowercase letters or digits, e.g.
     * "sales2" but not "2sales".
     */
    protected static final String NAMESPACE_RE = "[a-z][a-z0-9]*";
    protected static final Pattern NAMESPACE_PATTERN = Pattern.compile(NAMESPACE_RE);

    /**
     * Dot-separated lowercase segments, each starting with a letter followed by letters, digits or
     * underscores; callers use matches(), so it has to cover the whole string.
     */
    protected static final Pattern PACKAGE_NAME_REGEXP
            = Pattern.compile("\\b([a-z][a-z_0-9]*\\.)*([a-z][a-z_0-9]*)$");

    /**
     * Template files ending in these suffixes are copied byte for byte instead of rendered; the
     * check is a case-sensitive endsWith on the full path.
     */
    protected final List<String> excludeFromProcessing = Arrays.asList(".jks", ".ico", ".png");

    public ProjectCreator(ProjectGenerationBindingHelper projectGenerationBindingHelper,
                          BeanProvider beanProvider,
                          ModelHolder model,
                          RegisteredProjects registeredProjects,
                          BaseProjectsRepo baseProjectsRepo,
                          TemplateEngine templateEngine,
                          Config config,
                          AppLock appLock,
                          ProjectStudioSettings projectStudioSettings,
                          StudioFunctionalityManager functionalityManager) {
        this.projectGenerationBindingHelper = projectGenerationBindingHelper;
        this.beanProvider = beanProvider;
        this.model = model;
        this.registeredProjects = registeredProjects;
        this.baseProjectsRepo = baseProjectsRepo;
        this.templateEngine = templateEngine;
        this.config = config;
        this.appLock = appLock;
        this.projectStudioSettings = projectStudioSettings;
        this.functionalityManager = functionalityManager;
    }

    /**
     * Creates directory structure, Project instance, opens and persists new project
     */
    public void createProject(File projectDir,
                              String name,
                              String namespace,
                              String rootPackage,
                              List<Repository> repositories,
                              BaseProjectsGroup baseProjectsGroup) {
        // Module names and the default DBMS type come from the base projects group, and the
        // project is flagged new before any files are written.
        Project project = new Project(
                projectDir.getAbsolutePath(),
                name,
                namespace,
                baseProjectsGroup.getDefaultDbmsDbType(),
                baseProjectsGroup.getModuleNames(),
                appLock);
        project.setNew(true);
        project.setNamespace(namespace);
        project.setRepositories(repositories);
        project.setRootPackage(rootPackage);
        project.setBaseProjectsGroup(baseProjectsGroup);

        // Groups other than "platform" get a module prefix built from the group name, e.g. group
        // "reports" gives "ext-reports".
        if (!"platform".equals(baseProjectsGroup.getName())) {
            project.setModulePrefix("ext-" + baseProjectsGroup.getName());
        }

        // Only required base projects are attached here, and processBaseProjects then runs over
        // that set.
        for (BaseProject baseProject : baseProjectsGroup.getBaseProjects()) {
            if (baseProject.isRequired())
                project.addOwnBaseProject(baseProject);
        }

        project.processBaseProjects();

        try {
            // copy files and grep placeholders
            String path = "pm/newProject/";
            // The group's own template tree wins; the Studio-wide templates are used only when the
            // group has no pm/newProject directory.
            Path newProjectTemplateRoot = baseProjectsGroup.getTemplatesRoot().resolve(path);
            if (!Files.exists(newProjectTemplateRoot)) {
                newProjectTemplateRoot = Studio.getTemplatesPath().resolve(path);
            }

            Visitor projectVisitor = new Visitor(project, newProjectTemplateRoot, null);
            // Added after construction but before the walk, because templates are rendered during
            // walkFileTree.
            projectVisitor.getBinding().put("includeExtraGradle", true);

            Files.walkFileTree(newProjectTemplateRoot, projectVisitor);

            path = "pm/newProjectByVersion/";
            // Per-version trees reuse the same Visitor, so the binding carries over and only the
            // root used for relative target paths changes; version directories that do not exist
            // are skipped.
            Set<Path> byVersionPaths = templateEngine.getTemplatePaths(path, project.getBaseProjectsGroup().getPlatformVersion());

            for (Path byVersionPath : byVersionPaths) {
                if (Files.exists(byVersionPath)) {
                    projectVisitor.setTemplatesRoot(byVersionPath);
                    Files.walkFileTree(byVersionPath, projectVisitor);
                }
            }

        } catch (IOException e) {
            // An IO failure aborts generation unchecked, and files already written are left in
            // place.
            throw new RuntimeException(e);
        }

        // Settings, registration and enabling all functionality happen only after every template
        // file is written; the project is opened last.
        projectStudioSettings.loadSettings(project);

        // register Project instance
        registeredProjects.addProject(project);
        registeredProjects.updateProjectProperties(project);
        functionalityManager.enableAll(project);

        // open and persist
        model.openProject(project);
    }

    /**
     * Renders the core module from pm/newProjectCore and then the per-version core trees, with
     * locale settings and the anonymous session id added to the binding.
     */
    public void createCoreModule(Project project, AppPropertiesFacade appPropertiesFacade) {
        try {
            // core
            Path coreModuleTemplateRoot = templateEngine.getTemplatePath("pm/newProjectCore");

            Visitor coreVisitor = new Visitor(project, coreModuleTemplateRoot, appPropertiesFacade);
            // The check here is isWebClient, while createWebClientModule uses isCore for the same
            // resolution step.
            if (!project.isWebClient()) {
                // must be resolved before other objects creation, because resolving metadata.xml requires root to
                // be in the FS
                resolveRootPackage(project, coreVisitor.getBinding());
            }

            Map<String, String> globalAppProperties = new HashMap<>();
            globalAppProperties.put(
                    "cuba.availableLocales",
                    appPropertiesFacade.getProperty(AppPropertiesFacade.Scope.GLOBAL, "cuba.availableLocales")
            );

            // A blank or missing value counts as visible: "" or null gives "true", "false" gives
            // "false", and other text such as "yes" gives "false" because Boolean.parseBoolean
            // accepts only "true", ignoring case.
            String localeSelectVisibleValue = appPropertiesFacade.getProperty(
                    AppPropertiesFacade.Scope.GLOBAL, "cuba.localeSelectVisible");
            globalAppProperties.put(
                    "cuba.localeSelectVisible",
                    String.valueOf(StringUtils.isBlank(localeSelectVisibleValue)
                            || Boolean.parseBoolean(localeSelectVisibleValue))
            );

            coreVisitor.getBinding().put("globalAppProperties", globalAppProperties);

            // Read from the WEB scope here, whereas createWebClientModule reads the same key from
            // the CORE scope.
            String anonymousSessionId = appPropertiesFacade.getProperty(
                    AppPropertiesFacade.Scope.WEB, "cuba.anonymousSessionId");
            coreVisitor.getBinding().put("anonymousSessionId", anonymousSessionId);

            Files.walkFileTree(coreModuleTemplateRoot, coreVisitor);

            String byVersionDir = "pm/newProjectCoreByVersion/";
            Set<Path> byVersionPaths = templateEngine.getTemplatePaths(byVersionDir, project.getBaseProjectsGroup().getPlatformVersion());

            for (Path byVersionPath : byVersionPaths) {
                if (Files.exists(byVersionPath)) {
                    coreVisitor.setTemplatesRoot(byVersionPath);
                    Files.walkFileTree(byVersionPath, coreVisitor);
                }
            }

        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Has no main template root, so the Visitor starts with a null root; setTemplatesRoot must run
     * before each walk because visitFile measures every file path against that root.
     */
    public void createGuiModule(Project project) {
        try {
            // templates root is set per version directory below
            Visitor guiVisitor = new Visitor(project, null, null);

            String path = "pm/newProjectGuiByVersion/";
            Set<Path> byVersionPaths = templateEngine.getTemplatePaths(path, project.getBaseProjectsGroup().getPlatformVersion());

            for (Path byVersionPath : byVersionPaths) {
                if (Files.exists(byVersionPath)) {
                    guiVisitor.setTemplatesRoot(byVersionPath);
                    Files.walkFileTree(byVersionPath, guiVisitor);
                }
            }

        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Follows the same steps as createCoreModule for the web client tree, with root package
     * resolution skipped for core projects and the anonymous session id read from the CORE scope.
     */
    public void createWebClientModule(Project project, AppPropertiesFacade appPropertiesFacade) {
        try {
            // web client
            Path webModuleTemplateRoot = templateEngine.getTemplatePath("pm/newProjectWebClient");

            Visitor webVisitor = new Visitor(project, webModuleTemplateRoot, appPropertiesFacade);
            if (!project.isCore()) {
                // must be resolved before other objects creation, because resolving metadata.xml requires root to
                // be in the FS
                resolveRootPackage(project, webVisitor.getBinding());
            }

            Map<String, String> globalAppProperties = new HashMap<>();
            globalAppProperties.put(
                    "cuba.availableLocales",
                    appPropertiesFacade.getProperty(AppPropertiesFacade.Scope.GLOBAL, "cuba.availableLocales")
            );

            String localeSelectVisibleValue = appPropertiesFacade.getProperty(
                    AppPropertiesFacade.Scope.GLOBAL, "cuba.localeSelectVisible");
            globalAppProperties.put(
                    "cuba.localeSelectVisible",
                    String.valueOf(StringUtils.isBlank(localeSelectVisibleValue)
                            || Boolean.parseBoolean(localeSelectVisibleValue))
            );

            webVisitor.getBinding().put("globalAppProperties", globalAppProperties);

            String anonymousSessionId = appPropertiesFacade.getProperty(
                    AppPropertiesFacade.Scope.CORE, "cuba.anonymousSessionId");
            webVisitor.getBinding().put("anonymousSessionId", anonymousSessionId);

            Files.walkFileTree(webModuleTemplateRoot, webVisitor);

            String byVersionDir = "pm/newProjectWebClientByVersion/";
            Set<Path> byVersionPaths = templateEngine.getTemplatePaths(byVersionDir, project.getBaseProjectsGroup().getPlatformVersion());

            for (Path byVersionPath : byVersionPaths) {
                if (Files.exists(byVersionPath)) {
                    webVisitor.setTemplatesRoot(byVersionPath);
                    Files.walkFileTree(byVersionPath, webVisitor);
                }
            }

        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Besides locale settings, puts a desktop menu XML and a message pack derived from the web
     * module's menu into the binding before rendering; no anonymous session id is added here.
     */
    public void createDesktopClientModule(Project project, LocMessageLoader locMessageLoader, AppPropertiesFacade appPropertiesFacade) {
        try {
            Path desktopModuleTemplateRoot = templateEngine.getTemplatePath("pm/newProjectDesktopClient");
            Visitor desktopVisitor = new Visitor(project, desktopModuleTemplateRoot, appPropertiesFacade);

            addDesktopMenuXmlToBinding(desktopVisitor.getBinding(), project, locMessageLoader);

            Map<String, String> globalAppProperties = new HashMap<>();
            globalAppProperties.put(
                    "cuba.availableLocales",
                    appPropertiesFacade.getProperty(AppPropertiesFacade.Scope.GLOBAL, "cuba.availableLocales")
            );

            String localeSelectVisibleValue = appPropertiesFacade.getProperty(
                    AppPropertiesFacade.Scope.GLOBAL, "cuba.localeSelectVisible");
            globalAppProperties.put(
                    "cuba.localeSelectVisible",
                    String.valueOf(StringUtils.isBlank(localeSelectVisibleValue)
                            || Boolean.parseBoolean(localeSelectVisibleValue))
            );

            desktopVisitor.getBinding().put("globalAppProperties", globalAppProperties);

            Files.walkFileTree(desktopModuleTemplateRoot, desktopVisitor);

            String byVersionDir = "pm/newProjectDesktopClientByVersion/";
            Set<Path> byVersionPaths = templateEngine.getTemplatePaths(byVersionDir, project.getBaseProjectsGroup().getPlatformVersion());

            for (Path byVersionPath : byVersionPaths) {
                if (Files.exists(byVersionPath)) {
                    desktopVisitor.setTemplatesRoot(byVersionPath);
                    Files.walkFileTree(byVersionPath, desktopVisitor);
                }
            }

        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Walks only pm/newProjectPolymerClient; this client has no per-version pass.
     */
    public void createPolymerClientModule(Project project, AppPropertiesFacade appPropertiesFacade) {
        try {
            // polymer client
            Path polymerClientTemplateRoot = templateEngine.getTemplatePath("pm/newProjectPolymerClient");

            Files.walkFileTree(
                    polymerClientTemplateRoot,
                    new Visitor(project, polymerClientTemplateRoot, appPropertiesFacade)
            );
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds a menu-config document from the web module's menu, leaving out screen items that open
     * web screens, and stores the printed XML as desktopMenuXml and the collected captions as
     * desktopMessagePack.
     */
    private void addDesktopMenuXmlToBinding(Map<String, Object> binding, Project project, LocMessageLoader locMessageLoader) {
        Element rootElement = DomUtil.newDocument("menu-config");
        // The namespace is read from the binding made by the helper, so the Visitor has to be
        // constructed before this runs.
        rootElement.setAttribute("xmlns", (String) binding.get("xmlNamespace_menu"));

        Predicate<Screen> webScreenPredicate = s -> s.getModule() instanceof Module.Web;

        // Web-screen ids come from the project's own web-module screens and, below, from the web
        // screens of every base project; menu items pointing at any of them are dropped.
        Set<String> webScreensIds = project.getScreens()
                .stream().filter(webScreenPredicate).map(Screen::getId).collect(Collectors.toSet());

        Predicate<Screen> baseWebScreenPredicate = s -> (s instanceof BaseScreen)
                && (((BaseScreen) s).getBaseModule() instanceof BaseModule.Web);

        project.allBaseProjects().forEach(
                bp -> webScreensIds.addAll(bp.getScreens().stream()
                        .filter(baseWebScreenPredicate)
                        .map(Screen::getId)
                        .collect(Collectors.toSet()))
        );

        StringBuilder messageBuilder = new StringBuilder();

        // Without a web module or menu config, both binding entries are still set, holding an
        // empty menu-config root and an empty message pack.
        Module.Web webModule = project.getModuleOrNull(Module.Web.class);
        MenuConfig menuConfig = webModule != null ? webModule.getMenuConfig() : null;
        if (menuConfig != null) {
            MenuItem root = menuConfig.getRoot();
            // The root item itself is not emitted; its direct submenus become children of the
            // menu-config element.
            for (MenuItem mi : root.getSubmenus()) {
                addMenuItemRecursively(mi,
                        rootElement,
                        webScreensIds,
                        project,
                        locMessageLoader,
                        messageBuilder);
            }
        }

        binding.put("desktopMenuXml", StudioXml.print(rootElement, project));
        binding.put("desktopMessagePack", messageBuilder.toString());
    }

    /**
     * Appends one element for this item under parent and recurses into its submenus; a skipped
     * screen item takes its whole subtree with it.
     */
    private void addMenuItemRecursively(MenuItem menuItem,
                                        Element parent,
                                        Set<String> webScreensIds,
                                        Project project,
                                        LocMessageLoader locMessageLoader,
                                        StringBuilder messageBuilder) {
        String itemId = menuItem.getId();
        String qName;
        if (menuItem instanceof MenuScreenItem) {
            // A screen item whose identifier is a web screen is left out, and the method returns
            // before its submenus are visited.
            if (webScreensIds.contains(menuItem.getItemIdentifier()))
                return;
            qName = "item";
        } else {
            // Non-screen items become separator or menu elements.
            qName = menuItem.isSeparator() ? "separator" : "menu";
        }

        Element element = DomUtil.appendChild(parent, qName);
        // Separators never get an id, even when one is set.
        if (StringUtils.isNotBlank(itemId) && !menuItem.isSeparator()) {
            element.setAttribute("id", itemId);
        }

        String insertBefore = menuItem.getInsertBefore();
        // Position hints naming a web screen are dropped, matching the web-screen items omitted
        // above.
        if (StringUtils.isNotBlank(insertBefore) && !webScreensIds.contains(insertBefore)) {
            element.setAttribute("insertBefore", insertBefore);
        }

        String insertAfter = menuItem.getInsertAfter();
        if (StringUtils.isNotBlank(insertAfter) && !webScreensIds.contains(insertAfter)) {
            element.setAttribute("insertAfter", insertAfter);
        }

        if (menuItem instanceof MenuScreenItem) {
            MenuScreenItem screenItem = (MenuScreenItem) menuItem;

            // Screen-specific attributes go through StudioXml.setAttribute; the open type is
            // written by its enum name.
            StudioXml.setAttribute(element, "screen", screenItem.getScreen());
            StudioXml.setAttribute(element, "shortcut", screenItem.getShortcut());
            StudioXml.setAttribute(element, "openType",
                    screenItem.getOpenType() != null ? screenItem.getOpenType().name() : null);
            StudioXml.setAttribute(element, "resizable", screenItem.getResizable());
        }

        // Keys are "menu-config." plus the item id, e.g. id "application-sales" with default value
        // "Sales" adds the line "menu-config.application-sales = Sales".
        String key = "menu-config." + itemId;

        // getModule is called without a null check because this method runs only after
        // getModuleOrNull returned a web module.
        LocMessage locMessage = locMessageLoader.loadMainMessage(project.getModule(Module.Web.class), key);
        // Messages are looked up for separators too, but written only for non-separators that have
        // a "default" value.
        if (!menuItem.isSeparator() && locMessage != null && locMessage.getValues().get("default") != null) {
            messageBuilder.append(key)
                    .append(" = ")
                    .append(locMessage.getValues().get("default"))
                    .append("\n");
        }

        for (MenuItem mi : menuItem.getSubmenus()) {
            addMenuItemRecursively(mi, element, webScreensIds, project, locMessageLoader, messageBuilder);
        }
    }

    /**
     * Unlike the core and web modules, the portal gets its anonymous session id from the caller
     * rather than from the properties facade.
     */
    public void createPortalModule(Project project, String anonymousSessionId, AppPropertiesFacade appPropertiesFacade) {
        try {
            // portal module
            Path portalModuleTemplateRoot = templateEngine.getTemplatePath("pm/newProjectPortal");
            Visitor portalVisitor = new Visitor(project, portalModuleTemplateRoot, appPropertiesFacade);
            portalVisitor.getBinding().put("anonymousSessionId", anonymousSessionId);
            Files.walkFileTree(portalModuleTemplateRoot, portalVisitor);

            String byVersionDir = "pm/newProjectPortalByVersion/";
            Set<Path> byVersionPaths = templateEngine.getTemplatePaths(byVersionDir, project.getBaseProjectsGroup().getPlatformVersion());

            for (Path byVersionPath : byVersionPaths) {
                if (Files.exists(byVersionPath)) {
                    portalVisitor.setTemplatesRoot(byVersionPath);
                    Files.walkFileTree(byVersionPath, portalVisitor);
                }
            }

        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Walks pm/newProjectWebToolkit only, with no properties facade passed to the binding helper
     * and no per-version pass.
     */
    public void createWebToolkitModule(Project project) {
        try {
            // web toolkit module
            Path weToolkitModuleTemplateRoot = templateEngine.getTemplatePath("pm/newProjectWebToolkit");
            Files.walkFileTree(
                    weToolkitModuleTemplateRoot,
                    new Visitor(project, weToolkitModuleTemplateRoot, null)
            );
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Renders the theme extension templates with themeName in the binding, then the per-version
     * theme extension trees.
     */
    public void createThemeExtension(Project project, String themeName) {
        try {
            Path themeExtensionTemplateRoot = templateEngine.getTemplatePath("pm/newThemeExtension");
            Visitor themeVisitor = new Visitor(project, themeExtensionTemplateRoot, null);
            themeVisitor.getBinding().put("themeName", themeName);

            Files.walkFileTree(themeExtensionTemplateRoot, themeVisitor);

            String byVersionDir = "pm/newThemeExtensionByVersion/";
            Set<Path> byVersionPaths = templateEngine.getTemplatePaths(byVersionDir, project.getBaseProjectsGroup().getPlatformVersion());

            for (Path byVersionPath : byVersionPaths) {
                if (Files.exists(byVersionPath)) {
                    themeVisitor.setTemplatesRoot(byVersionPath);
                    Files.walkFileTree(byVersionPath, themeVisitor);
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Renders pm/newCustomTheme once, with themeName and baseTheme in the binding and no
     * per-version pass.
     */
    public void createCustomTheme(Project project, String themeName, String baseTheme) {
        try {
            Path themeExtensionTemplateRoot = templateEngine.getTemplatePath("pm/newCustomTheme");
            Visitor themeVisitor = new Visitor(project, themeExtensionTemplateRoot, null);
            themeVisitor.getBinding().put("themeName", themeName);
            themeVisitor.getBinding().put("baseTheme", baseTheme);

            Files.walkFileTree(themeExtensionTemplateRoot, themeVisitor);

        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Strips every character matched by INVALID_NAME_RE, e.g. "My App!" becomes "MyApp"; if
     * nothing survives, as with "!!!", the fallback "myproject" is returned.
     */
    public String transformProjectName(String src) {
        String result = src.replaceAll(INVALID_NAME_RE, "");
        if (StringUtils.isEmpty(result))
            result = "myproject";
        return result;
    }

    public String transformProjectNamespace(String src) {
        // Lowercases first, then drops every other character, e.g. "My_App-2" becomes "myapp2"; an
        // empty result falls back to "myproject".
        String result = src.toLowerCase().replaceAll(INVALID_NAMESPACE_RE, "");
        if (StringUtils.isEmpty(result))
            result = "myproject";
        return result;
    }

    /**
     * Returns true when the name contains at least one disallowed character, e.g. "my app" gives
     * true because of the space, and "my-app_1" gives false.
     */
    public boolean validateProjectName(String name) {
        return INVALID_NAME.matcher(name).find();
    }

    /**
     * A full match against NAMESPACE_PATTERN, so an empty string is rejected.
     */
    public boolean isProjectNamespaceValid(String namespace) {
        return NAMESPACE_PATTERN.matcher(namespace).matches();
    }

    /**
     * Returns true when the package is rejected: either the pattern does not match it whole, or a
     * dot-separated segment is a Java reserved word. For example, "com.example.new" returns true
     * because of "new".
     */
    public boolean validateRootPackage(String rootPackage) {
        // Uppercase letters, empty segments as in "com..app", a segment starting with a digit, or
        // an empty string all fail here.
        boolean validString = PACKAGE_NAME_REGEXP.matcher(rootPackage).matches();
        if (!validString) {
            return true;
        }

        // split takes a regex, so the dot is escaped to split on literal dots.
        String[] parts = rootPackage.split("\\.");
        for (String part : parts) {
            if (JavaParser.isReservedKeyword(part)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Removes the directory from the project modules/ dir
     */
    public void removeModuleDir(Project project, String dirName) throws IOException {
        // dirName is resolved under the project's modules directory, and the whole tree below it
        // is deleted.
        Path moduleDir = Paths.get(project.getPath(), "modules", dirName);
        StudioFiles.deleteRecursively(moduleDir);
    }

    /**
     * Iterates over project Global module sources and takes the root package from the first metadata.xml
     * that declares one
     * @param project Studio Project
     * @param binding Templates binding
     * @throws IOException - if an I/O error occurs reading or writing to the file system
     */
    private void resolveRootPackage(Project project, Map<String, Object> binding) throws IOException {
        Module global = project.getModule(Module.Global.class);

        RootPackageResolver rootPackageResolver = new RootPackageResolver();
        // walkFileTree visits entries in file-system order, so when several metadata.xml files
        // declare a root package, that order decides which one is used.
        Files.walkFileTree(global.getSrcPath(), rootPackageResolver);

        String rootPackage = rootPackageResolver.getRootPackage();
        // When no metadata.xml declares a root package, the binding and the project keep the
        // values they already had.
        if (rootPackage == null)
            return;

        // For example "com.acme.app" gives "com/acme/app", and when the version check below
        // passes, the config paths become "com/acme/app/persistence.xml",
        // "com/acme/app/metadata.xml" and "com/acme/app/views.xml".
        String rootPath = rootPackage.replace(".", "/");

        binding.put("project_rootPackage", rootPackage);
        binding.put("project_rootPath", rootPath);
        if (BaseProjectVersions.platform_6_3_plus(project.getBaseProjectsGroup())) {
            binding.put("persistenceConfigPath", rootPath + "/persistence.xml");
            binding.put("metadataConfigPath", rootPath + "/metadata.xml");
            binding.put("viewConfigPath", rootPath + "/views.xml");
        }

        project.setRootPackage(rootPackage);
    }

    // -------------------------------------------------------
    // private classes
    // -------------------------------------------------------

    private class Visitor extends SimpleFileVisitor<Path> {
        /**
         * Renders or copies each template file to the same relative path under the project
         * directory, with placeholders in the path itself expanded through the binding.
         */
        private Project project;
        /**
         * Base for relative target paths; it must be set before a walk and must be an ancestor of
         * every visited file.
         */
        private Path templatesRoot;
        private Map<String, Object> binding;

        /**
         * The binding is created once here, so entries callers add afterwards go into this map and
         * are seen by every file of every walk this Visitor makes.
         */
        public Visitor(Project project, Path templatesRoot, @Nullable AppPropertiesFacade appPropertiesFacade) {
            this.project = project;
            this.templatesRoot = templatesRoot;

            projectGenerationBindingHelper.setProject(project);
            projectGenerationBindingHelper.setAppPropertiesFacade(appPropertiesFacade);
            binding = projectGenerationBindingHelper.createBinding();
        }

        @Override
        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
            super.visitFile(file, attrs);

            // Drops the root's name elements, e.g. root /t/pm/newProject (3 names) and file
            // /t/pm/newProject/build.gradle (4 names) give build.gradle.
            Path diff = file.subpath(templatesRoot.getNameCount(), file.getNameCount());
            // Separators are turned into "/" before the path text is run through the template
            // engine, so placeholders in directory and file names are expanded the same way on
            // every OS.
            String safeDiff = diff.toString().replace("\\", "/");
            String processedDiff = templateEngine.processString(safeDiff, binding);

            Path projectFile = Paths.get(project.getPath(), processedDiff);

            // Directories are created only as parents of files, so a template directory with no
            // files produces nothing in the project.
            Files.createDirectories(projectFile.getParent());

            boolean process = true;

            for (String ext : excludeFromProcessing) {
                if (file.toString().endsWith(ext)) {
                    process = false;
                    break;
                }
            }

            if (process) {
                log.debug("Processing {} into {}", file, projectFile);

                templateEngine.processFile(file, projectFile, binding);
            } else {
                log.debug("Copying {} into {}", file, projectFile);

                // Checked before the copy, after which the file would always exist; VcsSupport is
                // told whether the file is new.
                boolean newFile = !Files.exists(projectFile);
                // An existing target, for instance from an earlier walk of another root, is
                // overwritten.
                Files.copy(file, projectFile, StandardCopyOption.REPLACE_EXISTING);

                // VcsSupport is called here only for copied files; the bean is optional and the
                // call is skipped when it is absent.
                VcsSupport vcsSupport = beanProvider.getBeanOrNull(VcsSupport.class);
                if (vcsSupport != null) {
                    vcsSupport.addFile(projectFile, newFile);
                }
            }

            return FileVisitResult.CONTINUE;
        }

        public Path getTemplatesRoot() {
            return templatesRoot;
        }

        public void setTemplatesRoot(Path templatesRoot) {
            this.templatesRoot = templatesRoot;
        }

        public Map<String, Object> getBinding() {
            return binding;
        }
    }

    private class RootPackageResolver extends SimpleFileVisitor<Path> {
        /**
         * Stays null until a metadata.xml with a non-empty root-package attribute is found.
         */
        private String rootPackage;

        @Override
        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException  {
            super.visitFile(file, attrs);
            if (Objects.equals(file.getFileName().toString(), "metadata.xml")) {
                Document document = StudioXml.parseSafe(file, "metadata");

                // local-name() matches the metadata-model element whatever its namespace; a
                // missing attribute evaluates to an empty string, which the check below treats as
                // not found.
                String attrValue = new XPathWrapper("//*[local-name() = 'metadata-model']/@root-package")
                        .evaluateAsString(document);
                if (StringUtils.isNotEmpty(attrValue)) {
                    rootPackage = attrValue;
                    // Stops the whole walk at the first match.
                    return FileVisitResult.TERMINATE;
                }
            }
            return FileVisitResult.CONTINUE;
        }

        public String getRootPackage() {
            return rootPackage;
        }
    }
}
