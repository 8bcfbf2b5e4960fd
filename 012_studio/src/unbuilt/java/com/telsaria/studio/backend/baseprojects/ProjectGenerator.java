/*
 * Creates new projects and optional client or add-on modules by walking template directories with
 * a TemplateFileVisitor, and supplies helpers that clean and check project, artifact and package
 * names. createProject builds a Project from a base-project group and renders the group's
 * new-project template, falling back to the default templates root. It then overlays
 * version-specific templates and persists the project, sets up its database and opens it. Four of
 * the generate methods share one pattern: build a visitor, add model keys, walk the base template,
 * then reuse the visitor for each versioned directory that exists. IOExceptions surface as
 * unchecked RuntimeExceptions.
 */
package com.telsaria.studio.backend.baseprojects;

import com.telsaria.studio.backend.BackgroundExecutor;
import com.telsaria.studio.backend.MessageResolver;
import com.telsaria.studio.backend.BackendContext;
import com.telsaria.studio.backend.TemplateLoader;
import com.telsaria.studio.backend.code.ast.AstQuery;
import com.telsaria.studio.backend.properties.AppPropertyStore;
import com.telsaria.studio.backend.properties.PropertyScope;
import com.telsaria.studio.backend.projectinfo.ProjectInfo;
import com.telsaria.studio.common.Context;
import com.telsaria.studio.common.FileUtils;
import com.telsaria.studio.common.ProjectXmlUtils;
import com.telsaria.studio.common.ResourceLocator;
import com.telsaria.studio.common.StudioHome;
import com.telsaria.studio.common.dbms.DbmsSetup;
import com.telsaria.studio.common.model.MenuConfig;
import com.telsaria.studio.common.model.MenuItem;
import com.telsaria.studio.common.model.MenuCommand;
import com.telsaria.studio.common.model.ScreenModule;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.PropertyValue;
import com.telsaria.studio.common.model.Repository;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.common.model.b.AppProject;
import com.telsaria.studio.common.model.b.BaseModule;
import com.telsaria.studio.common.model.b.BaseModuleScreen;
import com.telsaria.studio.common.model.b.ProjectGroup;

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
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.sf.practicalxml.DomUtil;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

public class ProjectGenerator {
    final ProjectContext context;
    protected Logger logger = LoggerFactory.getLogger(getClass());

    protected Context studioConfig;
    protected BackendContext backendContext;
    protected ProjectStore projectStore;
    protected BaseProjectsManager moduleLoader;
    protected TemplateLoader templateLoader;
    protected ResourceLocator resourceLocator;
    protected BackgroundExecutor dataLoader;
    private ProjectInfo projectInfoStore;
    private DbmsSetup dbmsSetup;

    /**
     * Matches any character that is not a word character (letter, digit, underscore) or a hyphen;
     * sanitizeProjectName strips such characters and containsInvalidChars detects them.
     */
    protected static final String INVALID_NAME_REGEX = "[^\\w\\-]";
    protected static final Pattern INVALID_NAME_PATTERN = Pattern.compile(INVALID_NAME_REGEX);

    /**
     * Applied after lowercasing in toArtifactId, so only lowercase ASCII letters and digits
     * survive.
     */
    protected static final String NON_ALPHANUM_REGEX = "[^a-z0-9]";
    /**
     * Used with matches(), so the whole string must be one lowercase letter followed by lowercase
     * letters or digits.
     */
    protected static final String LOWER_ALNUM_REGEX = "[a-z][a-z0-9]*";
    protected static final Pattern LOWER_ALNUM_PATTERN = Pattern.compile(LOWER_ALNUM_REGEX);
    /**
     * Dotted lowercase segments that may hold underscores and digits after the first letter; the
     * pattern is anchored only at the end and is used with find(), so a valid tail is enough for a
     * match.
     */
    protected static final Pattern QUALIFIED_NAME_PATTERN = Pattern.compile("\\b([a-z][a-z_0-9]*\\.)*([a-z][a-z_0-9]*)$");


    protected final List<String> BINARY_EXTENSIONS = Arrays
            .asList(".jks", ".ico", ".png");

    /**
     * Only stores the collaborators; none is checked here, so a null one fails only when a method
     * that uses it runs.
     */
    public ProjectGenerator(ProjectContext context,
                            Context studioConfig,
                            BackendContext backendContext,
                            ProjectStore projectStore,
                            BaseProjectsManager moduleLoader,
                            TemplateLoader templateLoader,
                            ResourceLocator resourceLocator,
                            BackgroundExecutor dataLoader,
                            ProjectInfo projectInfoStore,
                            DbmsSetup dbmsSetup) {
        this.context = context;
        this.studioConfig = studioConfig;
        this.backendContext = backendContext;
        this.projectStore = projectStore;
        this.moduleLoader = moduleLoader;
        this.templateLoader = templateLoader;
        this.resourceLocator = resourceLocator;
        this.dataLoader = dataLoader;
        this.projectInfoStore = projectInfoStore;
        this.dbmsSetup = dbmsSetup;
    }

    /**
     * The directory's absolute path becomes the project path, and the group supplies the default
     * DBMS type and module names.
     */
    public void createProject(File directory, String modelName, String namespace, String rootPackage, List<Repository> repositories, ProjectGroup baseProjectsGroup) {
        Project project = new Project(directory.getAbsolutePath(),
                modelName,
                namespace,
                baseProjectsGroup.getDefaultDbmsDbType(),
                baseProjectsGroup.getModuleNames(),
                dataLoader
        );

        project.setNew(true);
        project.setNamespace(namespace);
        project.setRepositories(repositories);
        project.setRootPackage(rootPackage);
        project.setBaseProjectsGroup(baseProjectsGroup);
        // Every group other than "platform" gets a module prefix built from its name, e.g. group
        // "reports" gives "ext-reports".
        if (!"platform".equals(baseProjectsGroup.getName())) {
            project.setModulePrefix("ext-" + baseProjectsGroup.getName());
        }

        // Only required base projects are added here; optional ones are left out of a new project.
        for (AppProject baseProject : baseProjectsGroup.getBaseProjects()) {
            if (baseProject.isRequired()) {
                project.addBaseProject(baseProject);
            }
        }

        // initialize runs only after the base projects and every setting above are in place.
        project.initialize();

        try {
            String projectTemplatePath = "pm/newProject/";
            // The template path is resolved against the group's own templates root; when that
            // directory is absent the default studio templates root is used instead.
            Path projectTemplateDir = baseProjectsGroup.getTemplatesRoot().resolve(projectTemplatePath);
            if (!Files.exists(projectTemplateDir)) {
                projectTemplateDir = StudioHome.getDefaultTemplatesRoot().resolve(projectTemplatePath);
            }
            TemplateFileVisitor visitor = new TemplateFileVisitor(this, project, projectTemplateDir, null);
            // includeExtraGradle is set only for new projects; the other generate methods never
            // put it in the model.
            visitor.getModel().put("includeExtraGradle", true);
            Files.walkFileTree(projectTemplateDir, visitor);

            // copy version-dependent files
            for (Path path : templateLoader.getVersionedTemplatePaths("pm/newProjectByVersion/", project.getBaseProjectsGroup().getPlatformVersion())) {
                if (Files.exists(path)) {
                    visitor.setTemplateRoot(path);
                    Files.walkFileTree(path, visitor);
                }
            }

        } catch (IOException e) {
            // Files already written by the walks are not removed here, and none of the persistence
            // steps below run.
            throw new RuntimeException(e);
        }

        // Order of steps: save project info, initialize and save the project store, set up the
        // database, then open the project in the backend context.
        projectInfoStore.save(project);
        projectStore.initProject(project);
        projectStore.saveProject(project);
        dbmsSetup.setupDatabase(project);

        backendContext.openProject(project);
    }

    /**
     * Unlike createProject, the template comes from the template loader rather than the group's
     * templates root, and the global property store is handed to the visitor.
     */
    public void generateDesktopClient(Project project, MessageResolver messageResolver, AppPropertyStore globalPropertiesStore) {
        try {
            Path projectTemplate = templateLoader.getTemplatePath("pm/newProjectDesktopClient");
            TemplateFileVisitor visitor = new TemplateFileVisitor(this, project, projectTemplate, globalPropertiesStore);

            // The menu XML and message pack must be in the model before the walk, since the
            // templates are rendered during it.
            fillDesktopMenu(visitor.getModel(), project, messageResolver);

            Map<String, String> globalAppProperties = new HashMap<>();
            // The locale list is copied as read, so an unset property puts null in the map.
            globalAppProperties.put("cuba.availableLocales", globalPropertiesStore.getProperty(PropertyScope.GLOBAL, "cuba.availableLocales"));
            String localeSelectValue = globalPropertiesStore.getProperty(PropertyScope.GLOBAL, "cuba.localeSelectVisible");
            // A blank or missing value becomes "true"; otherwise Boolean.parseBoolean decides, so
            // "TRUE" gives "true" and "yes" gives "false".
            globalAppProperties.put("cuba.localeSelectVisible", String.valueOf(StringUtils.isBlank(localeSelectValue) || Boolean.parseBoolean(localeSelectValue)));
            visitor.getModel().put("globalAppProperties", globalAppProperties);

            Files.walkFileTree(projectTemplate, visitor);

            // copy version-dependent files
            for (Path path : templateLoader.getVersionedTemplatePaths("pm/newProjectDesktopClientByVersion/", project.getBaseProjectsGroup().getPlatformVersion())) {
                if (Files.exists(path)) {
                    visitor.setTemplateRoot(path);
                    Files.walkFileTree(path, visitor);
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds a menu-config XML root whose xmlns comes from the model's xmlNamespace_menu entry,
     * collects the ids of screens the project and its included base projects already define, walks
     * the app module's top-level menu items, and stores the XML and message pack under
     * desktopMenuXml and desktopMessagePack. With no menu config both values are empty apart from
     * the root element.
     */
    private void fillDesktopMenu(Map<String, Object> context, Project project, MessageResolver messageResolver) {
        Element doc = DomUtil.newDocument("menu-config");
        doc.setAttribute("xmlns", (String) context.get("xmlNamespace_menu"));

        // Screen ids from the project's ScreenModule screens, plus base-project screens whose base
        // module is a BaseModule; appendMenuItem treats these ids as existing commands.
        Set<String> commandsWithScreens = project.getScreens()
                .stream()
                .filter(screen -> screen.getModule() instanceof ScreenModule)
                .map(Screen::getId)
                .collect(Collectors.toSet());

        project.getIncludedBaseProjects().forEach(baseProject ->
                commandsWithScreens.addAll(
                        baseProject.getScreens()
                                .stream()
                                .filter(screen -> screen instanceof BaseModuleScreen &&
                                        ((BaseModuleScreen) screen).getBaseModule() instanceof BaseModule)
                                .map(Screen::getId)
                                .collect(Collectors.toSet())
                )
        );

        StringBuilder messagePack = new StringBuilder();

        ScreenModule appModule = project.findModule(ScreenModule.class);
        MenuConfig menuConfig = appModule.getMenuConfig();
        if (menuConfig != null) {
            List<MenuItem> menu = menuConfig.getRoot().getSubmenus();

            for (MenuItem menuItem : menu) {
                appendMenuItem(menuItem, doc, commandsWithScreens, project, messageResolver, messagePack);
            }
        }

        context.put("desktopMenuXml", ProjectXmlUtils.toXml(doc, project));

        context.put("desktopMessagePack", messagePack.toString());
    }

    /**
     * Recursive, depth-first: each item becomes a child of parent in menu order, and its submenus
     * are nested under the new element.
     */
    private void appendMenuItem(MenuItem menuItem, Element parent, Set<String> existingCommands, Project project,
                                MessageResolver messageResolver, StringBuilder messagePack) {

        String id = menuItem.getId();

        String tagName;
        if (menuItem instanceof MenuCommand) {
            // A command whose identifier is already among the existing screens is dropped together
            // with its attributes, message and any submenus.
            if (existingCommands.contains(menuItem.getItemIdentifier()))
                return;

            tagName = "item";
        } else
            tagName = menuItem.isSeparator() ? "separator" : "menu";

        Element element = DomUtil.appendChild(parent, tagName);

        // Separators never get an id, even when one is set.
        if (StringUtils.isNotBlank(id)
                && !menuItem.isSeparator())
            element.setAttribute("id", id);

        String insertBefore = menuItem.getInsertBefore();
        // An insertBefore or insertAfter reference that names an existing screen id is omitted;
        // other non-blank references are written as given.
        if (StringUtils.isNotBlank(insertBefore) && !existingCommands.contains(insertBefore))
            element.setAttribute("insertBefore", insertBefore);

        String insertAfter = menuItem.getInsertAfter();
        if (StringUtils.isNotBlank(insertAfter) && !existingCommands.contains(insertAfter))
            element.setAttribute("insertAfter", insertAfter);

        if (menuItem instanceof MenuCommand) {
            MenuCommand command = (MenuCommand) menuItem;

            ProjectXmlUtils.setOptionalAttribute(element, "screen", command.getScreen());
            ProjectXmlUtils.setOptionalAttribute(element, "shortcut", command.getShortcut());
            // The open type is written by its enum name, or null when none is set.
            ProjectXmlUtils.setOptionalAttribute(element, "openType", command.getOpenType() != null ? command.getOpenType().name() : null);
            ProjectXmlUtils.setOptionalAttribute(element, "resizable", command.getResizable());
        }

        // String concatenation turns a null id into the key "menu-config.null".
        String messagesKey = "menu-config." + id;

        ScreenModule appModule = project.findModule(ScreenModule.class);
        // Only the "default" value of the found message is used, appended as one line, e.g.
        // "menu-config.application = Application"; separators and missing messages add nothing.
        PropertyValue propValue = messageResolver.findMessage(appModule, messagesKey);
        if (!menuItem.isSeparator() && propValue != null) {
            if (propValue.getValues().get("default") != null) {
                messagePack.append(messagesKey).append(" = ").append(propValue.getValues().get("default")).append("\n");
            }
        }

        for (MenuItem submenuItem : menuItem.getSubmenus()) {
            appendMenuItem(submenuItem, element, existingCommands, project,
                    messageResolver, messagePack);
        }
    }

    /**
     * The anonymous session id is placed in the model for the templates; versioned portal
     * directories are walked afterwards with the same visitor.
     */
    public void generatePortal(Project project, String anonymousSessionId, AppPropertyStore globalPropertiesStore) {
        try {
            Path template = templateLoader.getTemplatePath("pm/newProjectPortal");
            TemplateFileVisitor visitor = new TemplateFileVisitor(this, project, template, globalPropertiesStore);

            visitor.getModel().put("anonymousSessionId", anonymousSessionId);

            Files.walkFileTree(template, visitor);

            // copy version-dependent files
            for (Path path : templateLoader.getVersionedTemplatePaths("pm/newProjectPortalByVersion/", project.getBaseProjectsGroup().getPlatformVersion())) {
                if (Files.exists(path)) {
                    visitor.setTemplateRoot(path);
                    Files.walkFileTree(path, visitor);
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * One walk only, with no property store and no version-specific overlay.
     */
    public void generateWebToolkit(Project project) {
        try {
            Path template = templateLoader.getTemplatePath("pm/newProjectWebToolkit");
            Files.walkFileTree(template, new TemplateFileVisitor(this, project, template, null));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * themeName is the only extra model key; version-specific theme directories follow the base
     * walk.
     */
    public void generateThemeExtension(Project project, String themeName) {
        try {
            Path themeExtensionPath = templateLoader.getTemplatePath("pm/newThemeExtension");
            TemplateFileVisitor visitor = new TemplateFileVisitor(this, project, themeExtensionPath, null);
            visitor.getModel().put("themeName", themeName);

            Files.walkFileTree(themeExtensionPath, visitor);

            // copy version-dependent files
            for (Path path : templateLoader.getVersionedTemplatePaths("pm/newThemeExtensionByVersion/", project.getBaseProjectsGroup().getPlatformVersion())) {
                if (Files.exists(path)) {
                    visitor.setTemplateRoot(path);
                    Files.walkFileTree(path, visitor);
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * One walk only, with the global property store but no version-specific overlay.
     */
    public void generatePolymerClient(Project project, AppPropertyStore globalPropertiesStore) {
        try {
            Path template = templateLoader.getTemplatePath("pm/newProjectPolymerClient");
            Files.walkFileTree(template, new TemplateFileVisitor(this, project, template, globalPropertiesStore));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Case is kept: "My App!" gives "MyApp"; a name made only of removed characters, such as
     * "!!!", gives "myproject".
     */
    public String sanitizeProjectName(String name) {
        String normalized = name.replaceAll(INVALID_NAME_REGEX, "");

        if (StringUtils.isEmpty(normalized)) {
            normalized = "myproject";
        }
        return normalized;
    }

    /**
     * Lowercases, then drops everything but letters and digits: "My-App 2" gives "myapp2"; an
     * empty result becomes "myproject".
     */
    public String toArtifactId(String name) {
        String artifactId = name.toLowerCase().replaceAll(NON_ALPHANUM_REGEX, "");
        if (StringUtils.isEmpty(artifactId)) {
            return "myproject";
        }
        return artifactId;
    }

    /**
     * True when even one character is outside the allowed set, e.g. "my app" because of the space.
     */
    public boolean containsInvalidChars(String value) {
        return INVALID_NAME_PATTERN.matcher(value).find();
    }

    /**
     * "app1" passes; "App", "1app" and the empty string fail.
     */
    public boolean isSimpleName(String name) {
        return LOWER_ALNUM_PATTERN.matcher(name).matches();
    }

    /**
     * Returns true both when the value does not fit the lowercase qualified-name pattern and when
     * AstQuery reports any dot-separated segment as a reserved word. For example "com.Example"
     * fails the pattern, because no word boundary precedes a lowercase letter that could start the
     * final segment, and so returns true.
     */
    public boolean hasReservedSegment(String value) {
        if (!QUALIFIED_NAME_PATTERN.matcher(value).find()) {
            return true;
        }
        String[] segments = value.split("\\.");
        for (String segment : segments) {
            if (AstQuery.isReservedWord(segment)) {
                return true;
            }
        }
        return false;
    }

    public void deleteModuleDirectory(Project project, String moduleDirName) {
        // Removes <project path>/modules/<moduleDirName>.
        FileUtils.deleteDirectory(Paths.get(project.getPath(), "modules", moduleDirName));
    }
}
