/*
 * Builds new projects and their desktop, portal, web toolkit, theme and Polymer parts by copying
 * template folders into the project through a TemplateCopier. It also offers name, id and package
 * checks for use before creation. Each create method picks a base template folder, adds its own
 * variables to the copier and walks the folder. Most then reuse the same copier, and so the same
 * variables, for each existing platform-version folder from the template engine, calling setRoot
 * before each walk. Only createProject also announces, indexes and saves the project. IOExceptions
 * are rethrown unchecked, so a failed copy skips every later step.
 */
package com.telsaria.studio.backend.project;

import com.telsaria.studio.backend.ConfigResolver;
import com.telsaria.studio.backend.ModuleRegistry;
import com.telsaria.studio.backend.ProjectSaver;
import com.telsaria.studio.backend.TemplateEngine;
import com.telsaria.studio.backend.properties.AppProperties;
import com.telsaria.studio.backend.properties.PropertyScope;
import com.telsaria.studio.backend.listener.ProjectListener;
import com.telsaria.studio.backend.visit.syntax.JavaKeywords;
import com.telsaria.studio.common.AppHome;
import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.OutputConsole;
import com.telsaria.studio.common.UserSettings;
import com.telsaria.studio.common.XmlUtils;
import com.telsaria.studio.common.model.CoreModule;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.ProjectProperty;
import com.telsaria.studio.common.model.Repository;
import com.telsaria.studio.common.model.MenuConfig;
import com.telsaria.studio.common.model.MenuItem;
import com.telsaria.studio.common.model.MenuScreenItem;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.common.model.base.BaseModule;
import com.telsaria.studio.common.model.base.BaseProject;
import com.telsaria.studio.common.model.base.BaseProjectGroup;
import com.telsaria.studio.common.model.base.InheritedScreen;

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

public class ProjectGenerator {
    final GeneratorContext context;

    protected Logger log = LoggerFactory.getLogger(getClass());

    protected OutputConsole output;
    protected ProjectSaver projectSaver;
    protected ProjectIndex projectIndex;
    protected ModelStore dataStore;
    protected TemplateEngine templateLoader;
    protected UserSettings settings;
    protected ModuleRegistry moduleRegistry;

    private ProjectListener recentProjects;

    /**
     * Matches any single character other than a letter, digit, underscore or hyphen; the string
     * form is used for replacement and the compiled form for detection.
     */
    protected static final String INVALID_NAME_CHARS = "[^\\w\\-]";
    protected static final Pattern INVALID_NAME_CHARS_PATTERN = Pattern.compile(INVALID_NAME_CHARS);
    /**
     * Stricter than the name set: after lowercasing, anything but a-z and 0-9 is removed, so
     * underscores and hyphens that a name may keep are dropped from an id.
     */
    protected static final String INVALID_ID_CHARS = "[^a-z0-9]";
    /**
     * Used with matches(), so the whole string must be a lowercase letter followed by lowercase
     * letters or digits; "app2" passes, while "2app", "App" and the empty string fail.
     */
    protected static final String IDENTIFIER_REGEX = "[a-z][a-z0-9]*";
    protected static final Pattern IDENTIFIER_PATTERN = Pattern.compile(IDENTIFIER_REGEX);
    /**
     * Accepts dot-separated segments, each starting with a lowercase letter followed by lowercase
     * letters, digits or underscores, e.g. "org.demo.app_1"; a leading, trailing or doubled dot,
     * or any uppercase letter, makes it fail.
     */
    protected static final Pattern QUALIFIED_NAME_PATTERN = Pattern.compile("\\b([a-z][a-z_0-9]*\\.)*([a-z][a-z_0-9]*)$");

    protected final List<String> BINARY_EXTENSIONS = Arrays.asList(".jks", ".ico", ".png");

    public ProjectGenerator(GeneratorContext context, OutputConsole output, ProjectSaver projectSaver, ProjectIndex projectIndex,
                            ModelStore dataStore, TemplateEngine templateLoader, UserSettings settings, ModuleRegistry moduleRegistry,
                            ProjectListener recentProjects) {
        this.context = context;
        this.output = output;
        this.projectSaver = projectSaver;
        this.projectIndex = projectIndex;
        this.dataStore = dataStore;
        this.templateLoader = templateLoader;
        this.settings = settings;
        this.moduleRegistry = moduleRegistry;
        this.recentProjects = recentProjects;
    }

    /**
     * Only base projects flagged as required are attached, and they are added before init() so
     * that initialization sees them.
     */
    public void createProject(File projectFolder, String projectName, String namespace, String rootPackage, Repository scheme, BaseProjectGroup baseProjectsGroup) {
        Project project = new Project(projectFolder.getAbsolutePath(), projectName, namespace, baseProjectsGroup.getDefaultDbmsType(), baseProjectsGroup.getModuleNames(), moduleRegistry);
        project.setNamespace(namespace);
        project.setRepository(scheme);
        project.setRootPackage(rootPackage);
        project.setBaseProjectsGroup(baseProjectsGroup);
        // Every group except the one named "platform" gets a module prefix of "ext-" plus the
        // group name, e.g. group "reports" gives "ext-reports".
        if (!"platform".equals(baseProjectsGroup.getName()))
            project.setModulePrefix("ext-" + baseProjectsGroup.getName());
        for (BaseProject baseProject : baseProjectsGroup.getBaseProjects()) {
            if (baseProject.isRequired())
                project.getBaseProjects().add(baseProject);
        }
        project.init();

        try {
            String templateName = "pm/newProject/";

            // A group may ship its own newProject templates; when its templates root has no such
            // folder, the application's shared templates folder is used instead.
            Path templatePath = baseProjectsGroup.getTemplatesRoot().resolve(templateName);
            if (!Files.exists(templatePath)) {
                templatePath = AppHome.getTemplatesDir().resolve(templateName);
            }
            TemplateCopier copier = new TemplateCopier(this, project, templatePath, null);
            // Set on the copier's shared variables before the first walk, so it stays visible to
            // every version-specific walk below.
            copier.getVariables().put("includeExtraGradle", true);
            Files.walkFileTree(templatePath, copier);

            // Version-specific folders are laid over the base template in list order; entries
            // missing on disk are skipped.
            List<Path> templateByVersionList = templateLoader.getVersionTemplatePaths("pm/newProjectByVersion/", project.getBaseProjectsGroup().getPlatformVersion());
            for (Path pathByVersion : templateByVersionList) {
                if (Files.exists(pathByVersion)) {
                    copier.setRoot(pathByVersion);
                    Files.walkFileTree(pathByVersion, copier);
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        // Reached only after every template walk succeeded: the listener is told first, then the
        // index registers and updates the project, and finally it is saved.
        recentProjects.projectCreated(project);
        projectIndex.register(project);
        projectIndex.update(project);

        projectSaver.save(project);
    }

    public void createDesktopClientProject(Project project, ConfigResolver configResolver, AppProperties appProperties) {
        try {
            Path templatePath = templateLoader.getTemplatePath("pm/newProjectDesktopClient");
            TemplateCopier copier = new TemplateCopier(this, project, templatePath,
                    appProperties);
            // The menu XML and message pack are put into the copier variables before the walk, so
            // the templates can read them.
            buildDesktopMenuConfig(copier.getVariables(), project, configResolver);

            // Only these two global properties are passed to the templates, as strings under
            // globalAppProperties.
            Map<String, String> globalAppProperties = new HashMap<>();

            globalAppProperties.put("cuba.availableLocales",
                    appProperties.getProperty(PropertyScope.GLOBAL, "cuba.availableLocales"));

            String localeSelectVisible = appProperties.getProperty(PropertyScope.GLOBAL, "cuba.localeSelectVisible");
            // A blank value counts as visible: "" and "true" give "true", while "false" or any
            // other text gives "false", because parseBoolean accepts only "true" regardless of
            // case.
            globalAppProperties.put("cuba.localeSelectVisible", String.valueOf(StringUtils.isBlank(localeSelectVisible) ||
                    Boolean.parseBoolean(localeSelectVisible)));

            copier.getVariables().put("globalAppProperties", globalAppProperties);
            Files.walkFileTree(templatePath, copier);

            List<Path> templateByVersionList = templateLoader.getVersionTemplatePaths("pm/newProjectDesktopClientByVersion/",
                    project.getBaseProjectsGroup().getPlatformVersion());
            for (Path pathByVersion : templateByVersionList) {
                if (Files.exists(pathByVersion)) {
                    copier.setRoot(pathByVersion);
                    Files.walkFileTree(pathByVersion, copier);
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds a menu-config document from the core module's menu and stores its XML and a
     * properties-style message pack in the given variables map. The map parameter shadows the
     * class field of the same name; the XML namespace is read from its "xmlNamespace_menu" entry.
     */
    private void buildDesktopMenuConfig(Map<String, Object> context, Project project, ConfigResolver configResolver) {
        Element root = DomUtil.newDocument("menu-config");
        root.setAttribute("xmlns", (String) context.get("xmlNamespace_menu"));

        // Ids of screens defined in the core module and of inherited screens from every base
        // project go into one set; menu items that open these screens are dropped, and
        // insertBefore/insertAfter references to them are not written.
        Predicate<Screen> coreScreensPredicate = screen -> screen.getModule() instanceof CoreModule;
        Set<String> screenIds = project.getScreens().stream()
                .filter(coreScreensPredicate)
                .map(Screen::getId)
                .collect(Collectors.toSet());

        Predicate<Screen> baseScreensPredicate = screen -> screen instanceof InheritedScreen
                && ((InheritedScreen) screen).getBaseModule() instanceof BaseModule;
        project.getBaseProjects().forEach(
                baseProject -> screenIds.addAll(
                        baseProject.getScreens().stream()
                                .filter(baseScreensPredicate)
                                .map(Screen::getId)
                                .collect(Collectors.toSet())
                )
        );

        StringBuilder desktopMessagePack = new StringBuilder();

        // With no core menu config the menu element stays empty and the pack is an empty string,
        // but both variables are still set.
        MenuConfig menuConfig = project.getModule(CoreModule.class).getMenuConfig();
        if (menuConfig != null) {
            for (MenuItem menuItem : menuConfig.getRoot().getSubmenus()) {
                appendMenuItem(menuItem, root, screenIds, project, configResolver, desktopMessagePack);
            }
        }

        context.put("desktopMenuXml", XmlUtils.toXml(root, project));
        context.put("desktopMessagePack", desktopMessagePack.toString());
    }

    /**
     * Appends one item as an item, separator or menu element under parent and recurses depth-first
     * into its submenus, so the XML mirrors the menu tree. A screen item whose identifier is in
     * screenIds is skipped together with all its submenus.
     */
    private void appendMenuItem(MenuItem menuItem, Element parent, Set<String> screenIds,
                                Project project, ConfigResolver configResolver, StringBuilder desktopMessagePack) {
        String elemName;
        String id = menuItem.getId();

        if (menuItem instanceof MenuScreenItem) {
            if (screenIds.contains(menuItem.getItemIdentifier())) {
                return;
            }
            elemName = "item";
        } else {
            elemName = menuItem.isSeparator() ? "separator" : "menu";
        }

        Element element = DomUtil.appendChild(parent, elemName);
        // Separators never get an id attribute, and a blank id is not written for any element.
        if (StringUtils.isNotBlank(id) && !menuItem.isSeparator())
            element.setAttribute("id", id);

        String insertBefore = menuItem.getInsertBefore();
        // An anchor is written only when it is non-blank and is not one of the excluded screen
        // ids.
        if (StringUtils.isNotBlank(insertBefore) && !screenIds.contains(insertBefore))
            element.setAttribute("insertBefore", insertBefore);

        String insertAfter = menuItem.getInsertAfter();
        if (StringUtils.isNotBlank(insertAfter) && !screenIds.contains(insertAfter))
            element.setAttribute("insertAfter", insertAfter);

        if (menuItem instanceof MenuScreenItem) {
            MenuScreenItem screenItem = (MenuScreenItem) menuItem;
            XmlUtils.setAttribute(element, "screen", screenItem.getScreen());
            XmlUtils.setAttribute(element, "shortcut", screenItem.getShortcut());
            XmlUtils.setAttribute(element, "openType", screenItem.getOpenType() != null ? screenItem.getOpenType().name() : null);
            XmlUtils.setAttribute(element, "resizable", screenItem.getResizable());
        }

        // The key is "menu-config." plus the item id; for id "sales" with a default value "Sales",
        // the pack gets the line "menu-config.sales = Sales". Separators, and items with no
        // property or no "default" value, add no line.
        String menuItemCaption = "menu-config." + id;
        ProjectProperty projectProperty = configResolver.findProperty(project.getModule(CoreModule.class), menuItemCaption);

        if (!menuItem.isSeparator() && projectProperty != null && projectProperty.getValues().get("default") != null) {
            desktopMessagePack.append(menuItemCaption)
                    .append(" = ")
                    .append(projectProperty.getValues().get("default"))
                    .append("\n");
        }

        for (MenuItem subMenu : menuItem.getSubmenus()) {
            appendMenuItem(subMenu, element, screenIds, project, configResolver, desktopMessagePack);
        }
    }

    public void createPortalProject(Project project, String sessionId, AppProperties appProperties) {
        try {
            Path templatePath = templateLoader.getTemplatePath("pm/newProjectPortal");
            TemplateCopier copier = new TemplateCopier(this, project, templatePath, appProperties);
            // The session id reaches the portal templates as the anonymousSessionId variable.
            copier.getVariables().put("anonymousSessionId", sessionId);
            Files.walkFileTree(templatePath, copier);

            List<Path> templateByVersionList = templateLoader.getVersionTemplatePaths("pm/newProjectPortalByVersion/",
                    project.getBaseProjectsGroup().getPlatformVersion());
            for (Path pathByVersion : templateByVersionList) {
                if (Files.exists(pathByVersion)) {
                    copier.setRoot(pathByVersion);
                    Files.walkFileTree(pathByVersion, copier);
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void createWebToolkitProject(Project project) {
        try {
            Path templatePath = templateLoader.getTemplatePath("pm/newProjectWebToolkit");
            TemplateCopier copier = new TemplateCopier(this, project, templatePath, null);
            Files.walkFileTree(templatePath, copier);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void createThemeExtension(Project project, String themeName) {
        try {
            Path templatePath = templateLoader.getTemplatePath("pm/newThemeExtension");
            TemplateCopier copier = new TemplateCopier(this, project, templatePath, null);
            // Because the copier is reused, themeName is available both to the base theme walk and
            // to every version-specific walk.
            copier.getVariables().put("themeName", themeName);
            Files.walkFileTree(templatePath, copier);

            List<Path> templateByVersionList = templateLoader.getVersionTemplatePaths("pm/newThemeExtensionByVersion/",
                    project.getBaseProjectsGroup().getPlatformVersion());
            for (Path pathByVersion : templateByVersionList) {
                if (Files.exists(pathByVersion)) {
                    copier.setRoot(pathByVersion);
                    Files.walkFileTree(pathByVersion, copier);
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void createPolymerClientProject(Project project, AppProperties appProperties) {
        try {
            Path templatePath = templateLoader.getTemplatePath("pm/newProjectPolymerClient");
            TemplateCopier copier = new TemplateCopier(this, project, templatePath, appProperties);
            Files.walkFileTree(templatePath, copier);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Strips every character outside letters, digits, underscore and hyphen, e.g. "My Project!"
     * becomes "MyProject"; if nothing is left, as with "!!!", the fallback "myproject" is
     * returned.
     */
    public String sanitizeProjectName(String name) {
        String internalName = name.replaceAll(INVALID_NAME_CHARS, "");
        if (StringUtils.isEmpty(internalName))
            internalName = "myproject";
        return internalName;
    }

    /**
     * Lowercases first, then keeps only a-z and 0-9, e.g. "My-Project_2" becomes "myproject2"; an
     * empty result falls back to "myproject".
     */
    public String toProjectId(String projectName) {
        String projectId = projectName.toLowerCase().replaceAll(INVALID_ID_CHARS, "");
        if (StringUtils.isEmpty(projectId))
            projectId = "myproject";
        return projectId;
    }

    /**
     * Uses find(), so one bad character anywhere gives true, e.g. "my app" because of the space;
     * an empty string gives false.
     */
    public boolean hasInvalidNameChars(String name) {
        return INVALID_NAME_CHARS_PATTERN.matcher(name).find();
    }

    public boolean isValidIdentifier(String name) {
        return IDENTIFIER_PATTERN.matcher(name).matches();
    }

    // returns true if the package name is malformed or contains a Java keyword
    public boolean isValidPackageName(String rootPackage) {
        // A string that fails the shape check, such as "Com.app" or "com.app.", returns true
        // before any keyword test.
        if (!QUALIFIED_NAME_PATTERN.matcher(rootPackage).matches()) {
            return true;
        }
        // Each segment is checked on its own, so one keyword segment anywhere in an otherwise
        // well-formed name returns true.
        String[] split = rootPackage.split("\\.");
        for (String packageNamePart : split) {
            if (JavaKeywords.isKeyword(packageNamePart)) {
                return true;
            }
        }
        return false;
    }

    public void deleteModuleDirectory(Project project, String moduleDir) {
        // The folder removed is <project path>/modules/<moduleDir>, with moduleDir joined as
        // given.
        FileUtils2.deleteDirectory(Paths.get(project.getPath(), "modules", moduleDir));
    }
}
