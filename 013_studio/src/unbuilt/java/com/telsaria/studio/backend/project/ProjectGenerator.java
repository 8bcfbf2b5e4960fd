/*
 * Creates new projects and adds generated parts (desktop client, portal, web toolkit, theme
 * extension) by walking template directories with ProjectFileVisitor, and offers helpers that
 * clean or check project, artifact and package names. Each generate method resolves a base
 * template root, builds one visitor, adds its own variables, and walks the root. createProject,
 * generateDesktopClient and generatePortal then walk each version-specific root from
 * findTemplateFiles with that same visitor, writing into the same project tree. IOExceptions are
 * rethrown unchecked. The desktop client path also builds menu XML and a caption message pack from
 * the project's web menu config.
 */
package com.telsaria.studio.backend.project;

import com.telsaria.studio.backend.AsyncRunner;
import com.telsaria.studio.backend.ConfigResolver;
import com.telsaria.studio.backend.ProjectManager;
import com.telsaria.studio.backend.TemplateProcessor;
import com.telsaria.studio.backend.ast2.ReservedWords;
import com.telsaria.studio.backend.properties.AppProperties;
import com.telsaria.studio.backend.properties.AppPropertyScope;
import com.telsaria.studio.backend.settings.SettingsStore;
import com.telsaria.studio.common.BeanLookup;
import com.telsaria.studio.common.StudioConfig;
import com.telsaria.studio.common.StudioPaths;
import com.telsaria.studio.common.XmlUtils;
import com.telsaria.studio.common.model.ActionMenuItem;
import com.telsaria.studio.common.model.MenuItem;
import com.telsaria.studio.common.model.ModuleFile;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.common.model.ValueSet;
import com.telsaria.studio.common.model.WebModule;
import com.telsaria.studio.common.model.project.BaseProject;
import com.telsaria.studio.common.model.project.ModuleProject;
import com.telsaria.studio.common.model.project.ProjectGroup;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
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

    protected Logger logger = LoggerFactory.getLogger(getClass());

    protected BeanLookup beanLocator;

    protected ProjectManager projectRegistry;
    protected ProjectRegistry projectStore;
    protected BaseProjectsManager projectIndex;

    protected TemplateProcessor templateProcessor;
    protected StudioConfig modelContext;

    protected AsyncRunner modelFactory;
    private SettingsStore settingsLoader;

    /**
     * Matches any character that is neither a word character nor a hyphen; sanitizeProjectName
     * strips these and containsInvalidChars tests for them.
     */
    protected static final String INVALID_NAME_REGEX = "[^\\w\\-]";
    protected static final Pattern INVALID_NAME_PATTERN = Pattern.compile(INVALID_NAME_REGEX);

    protected static final String NON_LOWERCASE_REGEX = "[^a-z]";
    protected static final Pattern NON_LOWERCASE_PATTERN = Pattern.compile(NON_LOWERCASE_REGEX);

    /**
     * Dot-separated segments that each start with a lowercase letter, anchored at the end only.
     * Because find() is used with a leading word boundary, a matching suffix is enough:
     * "Com.example" passes, since "example" matches on its own.
     */
    protected static final Pattern QUALIFIED_NAME_PATTERN = Pattern.compile("\\b([a-z][a-z_0-9]*\\.)*([a-z][a-z_0-9]*)$");

    /**
     * File name suffixes that ProjectFileVisitor copies byte for byte instead of rendering.
     */
    protected final List<String> BINARY_EXTENSIONS = Arrays.asList(".jks", ".ico", ".png");

    public ProjectGenerator(BeanLookup beanLocator,
                            ProjectManager projectRegistry,
                            ProjectRegistry projectStore,
                            BaseProjectsManager projectIndex,
                            TemplateProcessor templateProcessor,
                            StudioConfig modelContext,
                            AsyncRunner modelFactory,
                            SettingsStore settingsLoader) {
        this.beanLocator = beanLocator;
        this.projectRegistry = projectRegistry;
        this.projectStore = projectStore;
        this.projectIndex = projectIndex;
        this.templateProcessor = templateProcessor;
        this.modelContext = modelContext;
        this.modelFactory = modelFactory;
        this.settingsLoader = settingsLoader;
    }

    /**
     * Builds and initializes the Project model, then renders the newProject templates and the
     * version-specific ones. It then merges settings loaded for the project path, registers the
     * project and opens it.
     */
    public void createProject(File path, String name, String namespace, String rootPackage,
                              ProjectGroup projectGroup) {
        Project project = new Project(path.getAbsolutePath(), name, namespace, projectGroup.getDefaultDbmsType(),
                projectGroup.getModuleNames(), modelFactory);
        project.setNamespace(namespace);
        project.setRootPackage(rootPackage);
        project.setBaseProjectsGroup(projectGroup);
        // Every group except the one named "platform" gets a module prefix; a group named "foo"
        // gives "ext-foo".
        if (!"platform".equals(projectGroup.getName())) {
            project.setModulePrefix("ext-" + projectGroup.getName());
        }
        // Only base projects marked required are attached, and this happens before initialize
        // runs.
        for (BaseProject p : projectGroup.getBaseProjects()) {
            if (p.isRequired()) {
                project.getBaseProjects().add(p);
            }
        }
        project.initialize();

        try {
            String dirPath = "pm/newProject/";
            Path sourceRoot = projectGroup.getTemplatesRoot().resolve(dirPath);
            // Falls back to the default templates when the group has no pm/newProject folder of
            // its own.
            if (!Files.exists(sourceRoot)) {
                sourceRoot = StudioPaths.getDefaultTemplatesRoot().resolve(dirPath);
            }

            ProjectFileVisitor visitor = new ProjectFileVisitor(this, project, sourceRoot, null);
            // Puts the flag into the map the visitor renders with, so it is visible to both the
            // base walk and the version walks.
            visitor.getVariables().put("includeExtraGradle", true);
            Files.walkFileTree(sourceRoot, visitor);

            // findTemplateFiles selects roots for the group's platform version. The existence
            // check skips entries that are not on disk, and setSourceRoot keeps relative paths
            // computed against the tree currently being walked.
            List<Path> files = templateProcessor.findTemplateFiles("pm/newProjectByVersion/",
                    project.getBaseProjectsGroup().getPlatformVersion());
            for (Path versionSourceRoot : files) {
                if (Files.exists(versionSourceRoot)) {
                    visitor.setSourceRoot(versionSourceRoot);
                    Files.walkFileTree(versionSourceRoot, visitor);
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        project.getSettings().putAll(this.settingsLoader.loadSettings(project.getPath()));

        projectStore.addProject(project);
        projectStore.deleteProject(project);

        projectRegistry.openProject(project);
    }

    /**
     * Unlike the other callers, this method dereferences properties directly, so it needs a
     * non-null AppProperties. Menu and locale variables are added before any walk starts.
     */
    public void generateDesktopClient(Project project, ConfigResolver configResolver,
                                      AppProperties properties) {
        try {
            Path sourceRoot = templateProcessor.resolveTemplate("pm/newProjectDesktopClient");
            ProjectFileVisitor visitor = new ProjectFileVisitor(this, project, sourceRoot, properties);
            fillDesktopMenu(visitor.getVariables(), project, configResolver);

            Map<String, String> globalAppProperties = new HashMap<>();
            globalAppProperties.put("cuba.availableLocales", properties.getProperty(AppPropertyScope.GLOBAL, "cuba.availableLocales"));
            String localeSelectVisible = properties.getProperty(AppPropertyScope.GLOBAL, "cuba.localeSelectVisible");
            // A blank property counts as visible. Otherwise the value is parsed, so any value
            // other than "true" (case-insensitive) yields "false".
            globalAppProperties.put("cuba.localeSelectVisible", String.valueOf(StringUtils.isBlank(localeSelectVisible)
                    || Boolean.parseBoolean(localeSelectVisible)));
            visitor.getVariables().put("globalAppProperties", globalAppProperties);

            Files.walkFileTree(sourceRoot, visitor);

            List<Path> files = templateProcessor.findTemplateFiles("pm/newProjectDesktopClientByVersion/",
                    project.getBaseProjectsGroup().getPlatformVersion());
            for (Path versionSourceRoot : files) {
                if (Files.exists(versionSourceRoot)) {
                    visitor.setSourceRoot(versionSourceRoot);
                    Files.walkFileTree(versionSourceRoot, visitor);
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds a menu-config element from the web module's menu config. It leaves out action items
     * whose id belongs to a web screen of the project or its base projects, and stores the XML and
     * the collected captions as desktopMenuXml and desktopMessagePack.
     */
    private void fillDesktopMenu(Map<String, Object> parameters, Project project, ConfigResolver config) {
        Element menuElement = DomUtil.newDocument("menu-config");
        // The namespace comes from the template parameters that ProjectTemplateParams built, under
        // the key xmlNamespace_menu.
        menuElement.setAttribute("xmlns", (String) parameters.get("xmlNamespace_menu"));

        Predicate<Screen> condition = screen -> {
            return screen.getModule() instanceof WebModule;
        };
        // This set is used both to skip action items and to drop insertBefore and insertAfter
        // references to them.
        Set<String> screenIds = project.getScreens().stream()
                .filter(condition)
                .map(Screen::getId)
                .collect(Collectors.toSet());

        // Screens from base projects count only when they are ModuleProject instances whose base
        // module is the project-model WebModule type. This is a different WebModule class from the
        // one tested above.
        Predicate<Screen> baseCondition = screen -> {
            return screen instanceof ModuleProject &&
                    ((ModuleProject) screen).getBaseModule() instanceof com.telsaria.studio.common.model.project.WebModule;
        };
        project.getBaseProjects().forEach(baseProject -> {
            screenIds.addAll(baseProject.getScreens().stream()
                    .filter(baseCondition)
                    .map(Screen::getId)
                    .collect(Collectors.toSet()));
        });

        StringBuilder messagesBuilder = new StringBuilder();

        // Without a menu config, the root element stays empty and an empty message pack is still
        // stored.
        ModuleFile menuFile = project.getModule(WebModule.class).getMenuConfig();
        if (menuFile != null) {
            for (MenuItem menuItem : menuFile.getRoot().getSubmenus()) {
                appendMenuItem(menuItem, menuElement, screenIds, project, config, messagesBuilder);
            }
        }

        parameters.put("desktopMenuXml", XmlUtils.elementToString(menuElement, project));
        parameters.put("desktopMessagePack", messagesBuilder.toString());
    }

    /**
     * Recursive. Each call appends at most one element under parentElement, then processes the
     * item's submenus beneath that element, so the XML follows the menu tree depth-first.
     */
    private void appendMenuItem(MenuItem menuItem, Element parentElement, Set<String> screenIds, Project project,
                                ConfigResolver configService, StringBuilder messageBuilder) {
        String id = menuItem.getId();
        // An action item becomes "item" unless its id is in screenIds; then type is null and the
        // item and its whole subtree are skipped. Any other item becomes "separator" or "menu".
        String type = menuItem instanceof ActionMenuItem ?
                (!screenIds.contains(id) ? "item" : null) :
                (menuItem.isSeparator() ? "separator" : "menu");

        if (type == null) {
            return;
        }

        Element menuElement = DomUtil.appendChild(parentElement, type);

        // Separators never carry an id, even when the model has one.
        if (StringUtils.isNotBlank(id) && !menuItem.isSeparator()) {
            menuElement.setAttribute("id", id);
        }

        String insertBefore = menuItem.getInsertBefore();
        // References to screen ids are dropped because action items with those ids are left out of
        // the output.
        if (StringUtils.isNotBlank(insertBefore) && !screenIds.contains(insertBefore)) {
            menuElement.setAttribute("insertBefore", insertBefore);
        }

        String insertAfter = menuItem.getInsertAfter();
        if (StringUtils.isNotBlank(insertAfter) && !screenIds.contains(insertAfter)) {
            menuElement.setAttribute("insertAfter", insertAfter);
        }

        if (menuItem instanceof ActionMenuItem) {
            ActionMenuItem actionMenuItem = (ActionMenuItem) menuItem;

            String shortcut = actionMenuItem.getShortcut();
            if (StringUtils.isNotBlank(shortcut)) {
                menuElement.setAttribute("shortcut", shortcut);
            }

            // The open type is written as the enum constant name, or omitted when it is null.
            String open = actionMenuItem.getOpenType() != null ? actionMenuItem.getOpenType().name() : null;
            if (StringUtils.isNotBlank(open)) {
                menuElement.setAttribute("openType", open);
            }

            String resizable = actionMenuItem.getResizable();
            if (StringUtils.isNotBlank(resizable)) {
                menuElement.setAttribute("resizable", resizable);
            }
        }

        // The caption key is "menu-config." plus the id; for id "reports" with default value
        // "Reports", this appends the line "menu-config.reports = Reports". Only the "default"
        // entry of the resolved values is used.
        String propertyName = "menu-config." + id;
        ValueSet messageValue = configService.resolve(project.getModule(WebModule.class), propertyName);
        if (!menuItem.isSeparator() && messageValue != null && messageValue.getValues().get("default") != null) {
            messageBuilder.append(propertyName).append(" = ").append((String) messageValue.getValues().get("default")).append("\n");
        }

        for (MenuItem submenuItem : menuItem.getSubmenus()) {
            appendMenuItem(submenuItem, menuElement, screenIds, project, configService, messageBuilder);
        }
    }

    /**
     * Runs the same base-then-version walk as the desktop client, exposing the session id to
     * templates as anonymousSessionId.
     */
    public void generatePortal(Project project, String sessionId, AppProperties properties) {
        try {
            Path sourceRoot = templateProcessor.resolveTemplate("pm/newProjectPortal");
            ProjectFileVisitor visitor = new ProjectFileVisitor(this, project, sourceRoot, properties);
            visitor.getVariables().put("anonymousSessionId", sessionId);
            Files.walkFileTree(sourceRoot, visitor);

            List<Path> files = templateProcessor.findTemplateFiles("pm/newProjectPortalByVersion/",
                    project.getBaseProjectsGroup().getPlatformVersion());
            for (Path versionSourceRoot : files) {
                if (Files.exists(versionSourceRoot)) {
                    visitor.setSourceRoot(versionSourceRoot);
                    Files.walkFileTree(versionSourceRoot, visitor);
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A single walk with no version-specific roots, no extra variables and no property lookup.
     */
    public void generateWebToolkit(Project project) {
        try {
            Path sourceRoot = templateProcessor.resolveTemplate("pm/newProjectWebToolkit");
            Files.walkFileTree(sourceRoot, new ProjectFileVisitor(this, project, sourceRoot, null));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Renders into addonProject's path, with themeName available to templates and to templated
     * file paths.
     */
    public void generateThemeExtension(Project addonProject, String themeName) {
        try {
            Path sourceRoot = templateProcessor.resolveTemplate("pm/newThemeExtension");
            ProjectFileVisitor visitor = new ProjectFileVisitor(this, addonProject, sourceRoot, null);
            visitor.getVariables().put("themeName", themeName);
            Files.walkFileTree(sourceRoot, visitor);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Removes every character that INVALID_NAME_REGEX matches, so "My App!" becomes "MyApp". A
     * result left empty becomes "myproject".
     */
    public String sanitizeProjectName(String s) {
        s = s.replaceAll(INVALID_NAME_REGEX, "");
        if (StringUtils.isEmpty(s)) {
            s = "myproject";
        }
        return s;
    }

    /**
     * Lowercases first so that letters survive, then drops everything outside a to z, including
     * digits and hyphens: "My-App2" becomes "myapp".
     */
    public String sanitizeArtifactName(String s) {
        s = s.toLowerCase();
        s = s.replaceAll(NON_LOWERCASE_REGEX, "");
        if (StringUtils.isEmpty(s)) {
            s = "myproject";
        }
        return s;
    }

    /**
     * Detects a single offending character anywhere in the name; an empty name gives false.
     */
    public boolean containsInvalidChars(String name) {
        return INVALID_NAME_PATTERN.matcher(name).find();
    }

    public boolean containsNonLowercase(String name) {
        return NON_LOWERCASE_PATTERN.matcher(name).find();
    }

    /**
     * Returns true when the pattern finds no qualified suffix, as with "1abc", or when any
     * dot-separated segment is reserved according to ReservedWords.
     */
    public boolean isInvalidPackageName(String value) {
        if (!QUALIFIED_NAME_PATTERN.matcher(value).find()) {
            return true;
        }
        // Splits on literal dots and checks every segment, including any prefix the pattern's
        // suffix match did not cover.
        String[] segments = value.split("\\.");
        for (String s : segments) {
            if (ReservedWords.isReserved(s)) {
                return true;
            }
        }
        return false;
    }
}
