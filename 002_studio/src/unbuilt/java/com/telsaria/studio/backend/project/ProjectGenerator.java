/*
 * Creates a new project, and adds optional client modules to it, by copying template folder trees
 * into the project with TemplateCopyVisitor. Each generator walks a base template, and most then
 * walk the version-specific folders from getVersionTemplatePaths with the same visitor and
 * variables, switching folders with setSourceRoot. createProject also builds the Project model
 * from the chosen base projects group; after copying, it initializes, registers and saves the
 * project and then notifies the listener. For the desktop client, menu XML and a message pack are
 * built from the core module's menu and put into the template variables before the walk. The
 * remaining public methods check or normalize names typed for projects, artifacts and packages.
 */
package com.telsaria.studio.backend.project;

import com.telsaria.studio.backend.LocaleSupport;
import com.telsaria.studio.backend.ProjectListener;
import com.telsaria.studio.backend.TemplateEngine;
import com.telsaria.studio.backend.AppLock;
import com.telsaria.studio.backend.properties.AppProperties;
import com.telsaria.studio.backend.properties.PropertyScope;
import com.telsaria.studio.backend.database.support.DbManager;
import com.telsaria.studio.backend.datasource.ProjectDbProperties;
import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.PluginContext;
import com.telsaria.studio.common.Settings;
import com.telsaria.studio.common.StudioUtils;
import com.telsaria.studio.common.XmlDocuments;
import com.telsaria.studio.common.ddl.DdlOptions;
import com.telsaria.studio.common.model.MenuConfig;
import com.telsaria.studio.common.model.MenuItem;
import com.telsaria.studio.common.model.CoreModule;
import com.telsaria.studio.common.model.ModuleProperty;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Repository;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.common.model.ScreenMenuItem;
import com.telsaria.studio.common.model.module.AppModule;
import com.telsaria.studio.common.model.base.BaseProjectsGroup;
import com.telsaria.studio.common.model.module.ConfigScope;
import com.telsaria.studio.common.model.module.DatasourceNode;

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
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.sf.practicalxml.DomUtil;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

public class ProjectGenerator {

    final ProjectParamsBuilder paramsBuilder;

    protected Logger logger = LoggerFactory.getLogger(getClass());
    protected PluginContext progress;
    protected ProjectListener listener;
    protected ProjectRegistry persister;
    protected BaseProjectsManager templateSource;
    protected TemplateEngine templateResolver;
    protected Settings preferences;
    protected AppLock addonsRegistry;
    private ProjectDbProperties projectRegistry;
    private DdlOptions projectIndex;

    /**
     * Matches any single character other than a letter, digit, underscore or hyphen; sanitizeName
     * removes all such characters and containsInvalidChars looks for any, so the check and the
     * cleanup agree on which characters are bad.
     */
    protected static final String NON_WORD_REGEX = "[^\\w\\-]";
    protected static final Pattern NON_WORD_PATTERN = Pattern.compile(NON_WORD_REGEX);

    /**
     * Applied only after lowercasing, so it strips everything except ASCII lowercase letters and
     * digits, hyphens and underscores included.
     */
    protected static final String NON_ALNUM_REGEX = "[^a-z0-9]";

    /**
     * Must match the whole string: a lowercase letter, then lowercase letters or digits. For
     * example 'app2' passes, while '2app', 'my-app' and 'App' fail.
     */
    protected static final String LOWER_ALNUM_REGEX = "[a-z][a-z0-9]*";
    protected static final Pattern LOWER_ALNUM_PATTERN = Pattern.compile(LOWER_ALNUM_REGEX);

    /**
     * Used with find, so it only needs a match that ends at the end of the input: 'com.acme.app'
     * matches, while 'com.acme.App' and a name ending in a dot do not, because the last segment
     * must start with a lowercase letter.
     */
    protected static final Pattern QUALIFIED_NAME_PATTERN = Pattern.compile("\\b([a-z][a-z_0-9]*\\.)*([a-z][a-z_0-9]*)$");

    protected final List<String> BINARY_EXTENSIONS = Arrays.asList(".jks", ".ico", ".png");


    public ProjectGenerator(ProjectParamsBuilder paramsBuilder, PluginContext progress,
                            ProjectListener listener, ProjectRegistry persister,
                            BaseProjectsManager templateSource, TemplateEngine templateResolver,
                            Settings preferences, AppLock addonsRegistry, ProjectDbProperties projectRegistry,
                            DdlOptions projectIndex) {
        this.paramsBuilder = paramsBuilder;
        this.progress = progress;
        this.listener = listener;
        this.persister = persister;
        this.templateSource = templateSource;
        this.templateResolver = templateResolver;
        this.preferences = preferences;
        this.addonsRegistry = addonsRegistry;
        this.projectRegistry = projectRegistry;
        this.projectIndex = projectIndex;
    }

    /**
     * Order matters here. Required base projects are added before initModules, and files are
     * copied before the project is initialized, registered and saved; the listener hears about it
     * last. An IOException during copying is rethrown unchecked, so none of the registration steps
     * run.
     */
    public void createProject(File appFolder, String name, String namespace, String rootPackage,
                              List<Repository> repositories, BaseProjectsGroup baseProjectsGroup) {

        Project project = new Project(appFolder.getAbsolutePath(), name, namespace, baseProjectsGroup.getDefaultDbmsDbType(),
                baseProjectsGroup.getModuleNames(), addonsRegistry);
        project.setNew(true);
        project.setNamespace(namespace);
        project.setRepositories(repositories);
        project.setRootPackage(rootPackage);
        project.setBaseProjectsGroup(baseProjectsGroup);

        // Any group other than 'platform' gets a module prefix; for example, a group named
        // 'reports' gives 'ext-reports'.
        if (!"platform".equals(baseProjectsGroup.getName())) {
            project.setModulePrefix("ext-" + baseProjectsGroup.getName());
        }

        for (AppModule baseProject : baseProjectsGroup.getBaseProjects()) {
            if (baseProject.isRequired())
                project.addBaseProject(baseProject);
        }

        project.initModules();

        try {
            String path = "pm/newProject/";
            Path templateRoot = baseProjectsGroup.getTemplatesRoot().resolve(path);
            // Falls back to the same relative folder under the StudioUtils cache directory when
            // the group has no newProject template folder.
            if (!Files.exists(templateRoot)) {
                templateRoot = StudioUtils.getCacheDir().resolve(path);
            }
            TemplateCopyVisitor visitor = new TemplateCopyVisitor(this, project, templateRoot, null);
            // Put before the first walk, so templates in both the base and the version folders see
            // it.
            visitor.getVariables().put("includeExtraGradle", true);
            Files.walkFileTree(templateRoot, visitor);
            // Version folders are walked after the base tree with the same visitor, which keeps
            // its variables; folders that do not exist are skipped.
            for( Path templatePath : templateResolver.getVersionTemplatePaths(
                    "pm/newProjectByVersion/", project.getBaseProjectsGroup().getPlatformVersion())) {
                if (Files.exists(templatePath)) {
                    visitor.setSourceRoot(templatePath);
                    Files.walkFileTree(templatePath, visitor);
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        projectRegistry.initProject(project);
        persister.register(project);
        persister.save(project);
        projectIndex.initProject(project);
        listener.projectCreated(project);

    }

    /**
     * Menu data and global properties are put into the visitor's variables before any walk, so
     * every template in the base and version folders can use them.
     */
    public void generateDesktopClient(Project project, LocaleSupport locales, AppProperties appProperties) {
        try {
            Path templatePath = templateResolver.getTemplatePath("pm/newProjectDesktopClient");
            TemplateCopyVisitor visitor = new TemplateCopyVisitor(this, project, templatePath, appProperties);

            buildDesktopMenu(visitor.getVariables(), project, locales);

            Map<String, Object> globalPropsMap = new HashMap<>();
            globalPropsMap.put("cuba.availableLocales",
                    appProperties.getProperty(PropertyScope.GLOBAL, "cuba.availableLocales"));

            String localeSelectVisible = appProperties.getProperty(PropertyScope.GLOBAL, "cuba.localeSelectVisible");
            // Blank or missing counts as visible: null or whitespace gives 'true', 'true' gives
            // 'true', and any other text, such as 'false' or 'yes', gives 'false', since
            // parseBoolean accepts only 'true' ignoring case.
            globalPropsMap.put("cuba.localeSelectVisible", String.valueOf(StringUtils.isBlank(localeSelectVisible)
                    || Boolean.parseBoolean(localeSelectVisible)));
            visitor.getVariables().put("globalAppProperties", globalPropsMap);

            Files.walkFileTree(templatePath, visitor);
            for( Path customTemplatePath :
                    templateResolver.getVersionTemplatePaths("pm/newProjectDesktopClientByVersion/",
                    project.getBaseProjectsGroup().getPlatformVersion())) {
                if (Files.exists(customTemplatePath)) {
                    visitor.setSourceRoot(customTemplatePath);
                    Files.walkFileTree(customTemplatePath, visitor);
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Collects the screen ids to leave out of the desktop menu and walks the core module's
     * top-level submenus into a menu-config element. It stores the XML text and the collected
     * message lines as desktopMenuXml and desktopMessagePack. A null core menu config yields an
     * empty menu-config root and an empty message pack.
     */
    private void buildDesktopMenu(Map<String, Object> variables, Project project, LocaleSupport locales) {
        Element root = DomUtil.newDocument("menu-config");
        // The namespace comes from the visitor's xmlNamespace_menu variable, so the variables must
        // already hold it.
        root.setAttribute("xmlns", (String) variables.get("xmlNamespace_menu"));

        // The filter keeps screens whose module is a CoreModule, and those ids become the excluded
        // set.
        Predicate<Screen> screenToExclude = screen -> screen.getModule() instanceof CoreModule;

        Set<String> ids = project.getScreens().stream()
                .filter(screenToExclude)
                .map(Screen::getId)
                .collect(Collectors.toSet());

        // From component projects, only screens that are DatasourceNode instances whose base
        // module is a ConfigScope are added to the same excluded set.
        Predicate<Screen> componentScreenToExclude = screen -> screen instanceof DatasourceNode && ((DatasourceNode) screen).getBaseModule() instanceof ConfigScope;

        project.getComponentProjects().forEach(m -> {
            Set<String> moduleScreens = m.getScreens().stream()
                    .filter(componentScreenToExclude)
                    .map(Screen::getId)
                    .collect(Collectors.toSet());

            ids.addAll(moduleScreens);
        });

        StringBuilder messages = new StringBuilder();

        MenuConfig coreMenuConfig = project.getModule(CoreModule.class).getMenuConfig();
        if (coreMenuConfig != null) {
            for (MenuItem sm : coreMenuConfig.getRoot().getSubmenus()) {
                appendMenuItem(sm, root, ids, project, locales, messages);
            }
        }

        String content = XmlDocuments.toXmlString(root, project);
        variables.put("desktopMenuXml", content);
        variables.put("desktopMessagePack", messages.toString());
    }

    /**
     * Recurses depth-first, writing one element per item under parent. A screen item whose
     * identifier is in the excluded set returns before anything is written, so its whole subtree
     * is dropped. Other items become 'separator' or 'menu' elements; separators get no id and no
     * message line.
     */
    private void appendMenuItem(MenuItem menuItem, Element parent, Set<String> globalExcludeIds, Project project, LocaleSupport locales, StringBuilder messages) {
        String id = menuItem.getId();

        String elementName;
        if (menuItem instanceof ScreenMenuItem) {
            if (globalExcludeIds.contains(menuItem.getItemIdentifier())) {
                return;//exclude such items
            } else {
                elementName = "item";
            }
        } else {
            elementName = menuItem.isSeparator() ? "separator" : "menu";
        }

        Element element = DomUtil.appendChild(parent, elementName);
        if (StringUtils.isNotBlank(id) && !menuItem.isSeparator())
            element.setAttribute("id", id);

        String insertBefore = menuItem.getInsertBefore();
        // A position hint that points at an excluded id is dropped, since that item will not be in
        // this menu.
        if (StringUtils.isNotBlank(insertBefore) && !globalExcludeIds.contains(insertBefore))
            element.setAttribute("insertBefore", insertBefore);

        String insertAfter = menuItem.getInsertAfter();
        if (StringUtils.isNotBlank(insertAfter) && !globalExcludeIds.contains(insertAfter))
            element.setAttribute("insertAfter", insertAfter);

        if (menuItem instanceof ScreenMenuItem) {
            ScreenMenuItem screenMenuItem = (ScreenMenuItem) menuItem;
            // Each attribute is written only when its value is non-null; openType is written as
            // its enum constant name.
            XmlDocuments.setAttributeIfNotNull(element, "screen", screenMenuItem.getScreen());
            XmlDocuments.setAttributeIfNotNull(element, "shortcut", screenMenuItem.getShortcut());
            XmlDocuments.setAttributeIfNotNull(element, "openType", screenMenuItem.getOpenType() != null ? screenMenuItem.getOpenType().name() : null);
            XmlDocuments.setAttributeIfNotNull(element, "resizable", screenMenuItem.getResizable());
        }

        // Example: an item with id 'reports' whose core-module message has the default value
        // 'Reports' adds the line 'menu-config.reports = Reports'. An item with no message or no
        // default value adds nothing.
        String caption = "menu-config." + id;
        ModuleProperty labelProperty = locales.findMessage(project.getModule(CoreModule.class), caption);
        if (!menuItem.isSeparator() && labelProperty != null && labelProperty.getValues().get("default") != null) {
            messages.append(caption).append(" = ").append(labelProperty.getValues().get("default")).append("\n");
        }

        for (MenuItem sm : menuItem.getSubmenus()) {
            appendMenuItem(sm, element, globalExcludeIds, project, locales, messages);
        }
    }

    /**
     * Same base-then-version walk as the desktop client, with the given session id exposed to
     * templates as anonymousSessionId.
     */
    public void generatePortal(Project project, String anonymousSessionId, AppProperties appProperties) {
        try {
            Path templatePath = templateResolver.getTemplatePath("pm/newProjectPortal");
            TemplateCopyVisitor visitor = new TemplateCopyVisitor(this, project, templatePath, appProperties);
            visitor.getVariables().put("anonymousSessionId", anonymousSessionId);
            Files.walkFileTree(templatePath, visitor);
            for( Path customTemplatePath :
                    templateResolver.getVersionTemplatePaths("pm/newProjectPortalByVersion/",
                            project.getBaseProjectsGroup().getPlatformVersion())) {
                if (Files.exists(customTemplatePath)) {
                    visitor.setSourceRoot(customTemplatePath);
                    Files.walkFileTree(customTemplatePath, visitor);
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Walks only the base template; no version-specific folders are applied.
     */
    public void generateWebToolkit(Project project) {
        try {
            Path templatePath = templateResolver.getTemplatePath("pm/newProjectWebToolkit");
            Files.walkFileTree(templatePath, new TemplateCopyVisitor(this, project, templatePath, null));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * themeName is available to every template in both the base and the version walks.
     */
    public void generateThemeExtension(Project project, String themeName) {
        try {
            Path templatePath = templateResolver.getTemplatePath("pm/newThemeExtension");
            TemplateCopyVisitor visitor = new TemplateCopyVisitor(this, project, templatePath, null);
            visitor.getVariables().put("themeName", themeName);
            Files.walkFileTree(templatePath, visitor);
            for( Path customTemplatePath :
                    templateResolver.getVersionTemplatePaths("pm/newThemeExtensionByVersion/",
                    project.getBaseProjectsGroup().getPlatformVersion())) {
                if (Files.exists(customTemplatePath)) {
                    visitor.setSourceRoot(customTemplatePath);
                    Files.walkFileTree(customTemplatePath, visitor);
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Walks only the base template, with the given properties passed to the visitor; no
     * version-specific folders are applied.
     */
    public void generatePolymerClient(Project project, AppProperties appProperties) {
        try {
            Path templatePath = templateResolver.getTemplatePath("pm/newProjectPolymerClient");
            Files.walkFileTree(templatePath, new TemplateCopyVisitor(this, project, templatePath, appProperties));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Example: 'My App!' becomes 'MyApp'; a name with nothing left, such as '!!!', becomes
     * 'myproject'.
     */
    public String sanitizeName(String name) {
        // remove everything except word chars and hyphens
        String newName = name.replaceAll(NON_WORD_REGEX, "");
        if (StringUtils.isEmpty(newName))
            newName = "myproject";

        return newName;
    }

    /**
     * Example: 'Sales-App_2' lowercases to 'sales-app_2' and then loses the hyphen and underscore,
     * giving 'salesapp2'; an empty result falls back to 'myproject'.
     */
    public String normalizeArtifactId(String name) {
        String artifactId = name.toLowerCase();
        artifactId = artifactId.replaceAll(NON_ALNUM_REGEX, "");
        if (StringUtils.isEmpty(artifactId)) {
            artifactId = "myproject";
        }
        return artifactId;
    }

    /**
     * True if at least one character outside letters, digits, underscore and hyphen appears
     * anywhere; an empty name gives false.
     */
    public boolean containsInvalidChars(String name) {
        return NON_WORD_PATTERN.matcher(name).find();
    }

    public boolean isLowerAlnum(String name) {
        return LOWER_ALNUM_PATTERN.matcher(name).matches();
    }

    /**
     * Returns true both when the name does not end in a well-formed lowercase segment and when any
     * dot-separated segment is a reserved word according to DbManager.isReservedWord. Example:
     * 'com.acme.' fails the pattern and returns true without any segment being checked.
     */
    public boolean hasReservedPackageSegment(String packageQualifiedName) {
        Matcher matcher = QUALIFIED_NAME_PATTERN.matcher(packageQualifiedName);
        if (matcher.find()) {
            String[] segments = packageQualifiedName.split("\\.");
            for(String segment: segments) {
                if (DbManager.isReservedWord(segment))
                    return true;
            }
        } else {
            return true;
        }
        return false;
    }

    /**
     * Deletes the folder modules/moduleName under the project path; the Project model itself is
     * not changed here.
     */
    public void deleteModule(Project project, String moduleName) {
        FileUtils2.deleteDirectory(Paths.get(project.getPath(), "modules", moduleName));
    }
}
