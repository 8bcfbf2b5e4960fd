/*
 * Generates new projects, modules and themes by copying template directory trees into the target
 * project path. Each public create method picks a template root, builds a ProjectCreatorVisitor
 * whose binding map comes from the shared binding helper, adds any extra entries it needs, and
 * only then walks the tree with Files.walkFileTree, so every rendered file sees those entries.
 * Static helpers clean up and validate project names, namespaces and root packages, and check the
 * chosen JDK against the platform version. I/O failures during a walk are rethrown as
 * RuntimeException.
 */
package com.telsaria.studio.backend.pm;

import com.google.common.collect.ImmutableSet;
import com.telsaria.studio.backend.LocMessageLoader;
import com.telsaria.studio.backend.Studio;
import com.telsaria.studio.backend.StudioRegex;
import com.telsaria.studio.backend.TemplateEngine;
import com.telsaria.studio.backend.metadata.context.AppPropertiesFacade;
import com.telsaria.studio.backend.model.LocMessage;
import com.telsaria.studio.backend.model.MenuConfig;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.model.base.BaseProject;
import com.telsaria.studio.common.model.base.BaseProjectsGroup;
import com.telsaria.studio.backend.model.MenuItem;
import com.telsaria.studio.backend.model.MenuScreenItem;
import com.telsaria.studio.backend.msg.PmResourceBundle;
import com.telsaria.studio.backend.util.PlatformVersion;
import com.telsaria.studio.backend.util.StudioXml;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.lang.JavaVersion;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import net.sf.practicalxml.DomUtil;

import one.util.streamex.StreamEx;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Element;

public class ProjectCreator {

    static final Logger log = Logger.getInstance(ProjectCreator.class);

    /**
     * Matches any character that is neither a word character nor a hyphen; a single find is enough
     * to reject a name.
     */
    private static final Pattern INVALID_NAME = Pattern.compile("[^\\w\\-]");
    /**
     * The first branch removes every character outside lowercase letters and digits; the second
     * removes a run of digits at the very start of the input, e.g. "123abc" becomes "abc".
     */
    private static final Pattern INVALID_NAMESPACE = Pattern.compile("[^a-z0-9]|(^\\d+)");
    /**
     * Used with matches(), so the whole string must be dot-separated segments that each start with
     * a lowercase letter followed by lowercase letters, digits or underscores; "com.Example"
     * fails.
     */
    private static final Pattern PACKAGE_NAME_REGEXP = Pattern.compile("\\b([a-z][a-z_0-9]*\\.)*([a-z][a-z_0-9]*)$");
    /**
     * Java keywords and the boolean literals, none of which may appear as a package segment.
     */
    private static final Set<String> RESERVED_KEYWORDS = ImmutableSet.of(
            "abstract",
            "assert",
            "boolean",
            "break",
            "byte",
            "case",
            "catch",
            "char",
            "class",
            "const",
            "continue",
            "default",
            "do",
            "double",
            "else",
            "enum",
            "extends",
            "final",
            "finally",
            "float",
            "for",
            "goto",
            "if",
            "implements",
            "import",
            "instanceof",
            "int",
            "interface",
            "long",
            "native",
            "new",
            "package",
            "private",
            "protected",
            "public",
            "return",
            "short",
            "static",
            "strictfp",
            "super",
            "switch",
            "synchronized",
            "this",
            "throw",
            "throws",
            "transient",
            "try",
            "void",
            "volatile",
            "while",
            "true",
            "false"
    );

    /**
     * Specifies hardcoded exclusions of files that must not be
     * processed as templates.
     */
    static final String[] EXCLUDED_FROM_PROCESSING = {
            ".jks",
            ".ico",
            ".png",
            ".jar",
            "gradlew",
            "gradlew.bat"
    };

    /**
     * Tag and attribute names written into the desktop menu XML built by
     * addDesktopMenuXmlToBinding.
     */
    private static final String ID = "id";
    private static final String INSERT_BEFORE = "insertBefore";
    private static final String INSERT_AFTER = "insertAfter";
    private static final String MENU_ITEM_NODE_NAME = "menu";
    private static final String OPEN_TYPE = "openType";
    private static final String RESIZABLE = "resizable";
    private static final String SCREEN = "screen";
    private static final String SCREEN_ITEM_NODE_NAME = "item";
    private static final String SEPARATOR = "separator";
    private static final String SHORTCUT = "shortcut";

    /**
     * Package-private so ProjectCreatorVisitor can build its binding and render templates through
     * this instance.
     */
    final ProjectGenerationBindingHelper projectGenerationBindingHelper;
    final TemplateEngine templateEngine;

    /**
     * Looked up as an application-level component, so all callers share one instance.
     */
    @NotNull
    public static ProjectCreator getInstance() {
        @NotNull final ProjectCreator component = ApplicationManager.getApplication().getComponent(ProjectCreator.class);
        return component;
    }

    /**
     * Both collaborators are fetched once here and reused by every visitor this creator builds.
     */
    public ProjectCreator() {
        this.projectGenerationBindingHelper = ProjectGenerationBindingHelper.getInstance();
        this.templateEngine = TemplateEngine.getInstance();
    }

    /**
     * Entry point for a whole new project, as opposed to the create*Module methods that add to an
     * existing one.
     */
    public void createProject(@NotNull ProjectCreationInfo projectInfo) {
        BaseProjectsGroup baseProjectsGroup = Objects.requireNonNull(projectInfo.getBaseProjectsGroup());
        // Any group other than "platform" gets a module prefix built from its name, e.g. group
        // "foo" gives "ext-foo"; this must be set before the visitor copies projectInfo into its
        // binding.
        if (!"platform".equals(baseProjectsGroup.getName())) {
            projectInfo.setModulePrefix("ext-" + baseProjectsGroup.getName());
        }

        try {
            String folderName = "pm/newProject/";
            // Prefers the group's own template folder and falls back to the bundled templates path
            // when the group has no "pm/newProject/" folder.
            Path sourceDir = baseProjectsGroup.getTemplatesRoot().resolve(folderName);
            if (!Files.exists(sourceDir)) {
                sourceDir = Studio.getTemplatesPath().resolve(folderName);
            }
            ProjectCreatorVisitor visitor = new ProjectCreatorVisitor(this, null, projectInfo, sourceDir);
            // Set after construction so it overrides whatever the helper put in the binding.
            visitor.getBinding().put("includeExtraGradle", true);
            Files.walkFileTree(sourceDir, visitor);

        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        // Runs only after a successful walk, since gradlew must already have been written; a walk
        // failure throws before this line is reached.
        setGradlewExecutable(projectInfo.getPath());
    }

    /**
     * Makes the generated wrapper script executable; failures are only logged, so project creation
     * still completes.
     */
    private void setGradlewExecutable(@NotNull String projectPath) {
        Path path = Paths.get(projectPath, "gradlew");
        if (!Files.exists(path)) {
            log.warn(path.toString() + " is not exists");
            return;
        }
        try {
            // "rwxrwxr-x" gives owner and group full access and others read and execute.
            Files.setPosixFilePermissions(path, PosixFilePermissions.fromString("rwxrwxr-x"));
        } catch (IOException e) {
            log.warn("Failed to set +x permission for " + path, e);
        } catch (UnsupportedOperationException e) {
            // ignore on non posix system
            log.debug("Tried to set +x permission in unsupported file system");
        }
    }

    /**
     * Adds the core module to an open project, passing selected application properties into the
     * templates.
     */
    public void createCoreModule(@NotNull Project project, @NotNull ProjectInfoProvider projectInfo) {
        final AppPropertiesFacade appProperties = AppPropertiesFacade.getInstance(project);
        try {
            Path templateRoot = templateEngine.getTemplatePath("pm/newProjectCore");
            ProjectCreatorVisitor visitor = new ProjectCreatorVisitor(this, project, projectInfo, templateRoot);
            Map<String, String> globalAppProperties = new HashMap<>();
            // The raw property value is stored, which may be null if the property is unset.
            globalAppProperties.put("cuba.availableLocales", appProperties.getProperty(CubaModule.GLOBAL, "cuba.availableLocales"));
            String localeSelectVisible = appProperties.getProperty(CubaModule.GLOBAL, "cuba.localeSelectVisible");
            // A blank value counts as true; otherwise Boolean.parseBoolean decides, so "false" and
            // "yes" both yield "false" and "TRUE" yields "true".
            globalAppProperties.put("cuba.localeSelectVisible", String.valueOf(StringUtils.isBlank(localeSelectVisible) || Boolean.parseBoolean(localeSelectVisible)));
            visitor.getBinding().put("globalAppProperties", globalAppProperties);

            // Read from the WEB module here, while the web client and portal variants read the
            // same key from CORE.
            String anonymousSessionId = appProperties.getProperty(CubaModule.WEB, "cuba.anonymousSessionId");
            visitor.getBinding().put("anonymousSessionId", anonymousSessionId);

            // Passed as a path string under the project root, e.g. root "/p" gives
            // "/p/persistence.xml".
            visitor.getBinding().put("persistenceConfigPath", projectInfo.getRootPath() + "/persistence.xml");

            Files.walkFileTree(templateRoot, visitor);

        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The GUI module template needs nothing beyond the default binding.
     */
    public void createGuiModule(@NotNull Project project, @NotNull ProjectInfoProvider projectInfo) {
        try {
            Path templateRoot = templateEngine.getTemplatePath("pm/newProjectGui");
            ProjectCreatorVisitor visitor = new ProjectCreatorVisitor(this, project, projectInfo, templateRoot);
            Files.walkFileTree(templateRoot, visitor);

        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Same locale properties as the core module, with the anonymous session id taken from the CORE
     * module.
     */
    public void createWebClientModule(@NotNull Project project, @NotNull ProjectInfoProvider projectInfo) {
        final AppPropertiesFacade appProperties = AppPropertiesFacade.getInstance(project);
        try {
            Path templateRoot = templateEngine.getTemplatePath("pm/newProjectWebClient");
            ProjectCreatorVisitor visitor = new ProjectCreatorVisitor(this, project, projectInfo, templateRoot);
            Map<String, String> globalAppProperties = new HashMap<>();
            globalAppProperties.put("cuba.availableLocales", appProperties.getProperty(CubaModule.GLOBAL, "cuba.availableLocales"));
            String localeSelectVisible = appProperties.getProperty(CubaModule.GLOBAL, "cuba.localeSelectVisible");
            globalAppProperties.put("cuba.localeSelectVisible", String.valueOf(StringUtils.isBlank(localeSelectVisible) || Boolean.parseBoolean(localeSelectVisible)));
            visitor.getBinding().put("globalAppProperties", globalAppProperties);

            String anonymousSessionId = appProperties.getProperty(CubaModule.CORE, "cuba.anonymousSessionId");
            visitor.getBinding().put("anonymousSessionId", anonymousSessionId);

            Files.walkFileTree(templateRoot, visitor);

        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Besides locale properties, derives a desktop menu and its messages from the project's web
     * menu.
     */
    public void createDesktopClientModule(@NotNull Project project, @NotNull ProjectInfoProvider projectInfo) {
        final AppPropertiesFacade appProperties = AppPropertiesFacade.getInstance(project);
        LocMessageLoader locMessageLoader = LocMessageLoader.getInstance(project);
        CubaModuleManager cubaModuleManager = CubaModuleManager.getInstance(project);

        try {
            Path templateRoot = templateEngine.getTemplatePath("pm/newProjectDesktopClient");
            ProjectCreatorVisitor visitor = new ProjectCreatorVisitor(this, project, projectInfo, templateRoot);

            // Must run before the walk so the templates can read "desktopMenuXml" and
            // "desktopMessagePack".
            addDesktopMenuXmlToBinding(visitor.getBinding(), projectInfo, locMessageLoader, cubaModuleManager);

            Map<String, String> globalAppProperties = new HashMap<>();
            globalAppProperties.put("cuba.availableLocales", appProperties.getProperty(CubaModule.GLOBAL, "cuba.availableLocales"));
            String localeSelectVisible = appProperties.getProperty(CubaModule.GLOBAL, "cuba.localeSelectVisible");
            globalAppProperties.put("cuba.localeSelectVisible", String.valueOf(StringUtils.isBlank(localeSelectVisible) || Boolean.parseBoolean(localeSelectVisible)));
            visitor.getBinding().put("globalAppProperties", globalAppProperties);

            Files.walkFileTree(templateRoot, visitor);

        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds a "menu-config" XML document with the namespace already present in the binding under
     * "xmlNamespace_menu". It copies the first web menu config minus items that open web-module
     * screens, and collects their localized captions. If no web menu exists, the result is an
     * empty root element and an empty message pack.
     */
    private void addDesktopMenuXmlToBinding(@NotNull Map<String, Object> binding, @NotNull ProjectInfoProvider projectInfo, @NotNull LocMessageLoader locMessageLoader, @NotNull CubaModuleManager cubaModuleManager) {
        Element rootNode = DomUtil.newDocument("menu-config");
        String xmlns = (String) binding.get("xmlNamespace_menu");
        rootNode.setAttribute("xmlns", xmlns);

        // IDs of screens defined in the web module, from this project and from all base projects;
        // menu items pointing to them, and insert anchors naming them, are left out.
        Set<String> webScreensIds = StreamEx.of(projectInfo.getScreens())
                .append(StreamEx.of(projectInfo.allBaseProjects()).flatCollection(BaseProject::getScreens))
                .filter(screen -> CubaModule.WEB.isSame(screen.getModule()))
                .map(Screen::getId)
                .toSet();

        StringBuilder messageBuilder = new StringBuilder();
        // Only the first menu config whose module is WEB is used.
        MenuConfig menuConfig = StreamEx.of(projectInfo.getMenus())
                .findFirst(mc -> mc.getCubaModule() == CubaModule.WEB)
                .orElse(null);
        if (menuConfig != null) {
            Module webModuleMain = cubaModuleManager.getModuleMain(CubaModule.WEB);
            // The synthetic root item is not written itself; its children become the top-level
            // elements.
            for (MenuItem rootMenuItem : menuConfig.getRoot().getSubmenus()) {
                addMenuItemRecursively(rootMenuItem, rootNode, webScreensIds, webModuleMain, locMessageLoader, messageBuilder);
            }
        }

        binding.put("desktopMenuXml", StudioXml.print(rootNode, null));
        binding.put("desktopMessagePack", messageBuilder.toString());
    }

    /**
     * Appends one menu item and, depth-first, its submenus to parent, keeping their order.
     * Captions for written, non-separator items are appended to messageBuilder.
     */
    private void addMenuItemRecursively(@NotNull MenuItem menuItem, @NotNull Element parent,
                                        @NotNull Set<String> webScreensIds, @Nullable Module webModuleMain,
                                        @NotNull LocMessageLoader locMessageLoader, @NotNull StringBuilder messageBuilder) {
        String id = menuItem.getId();
        MenuScreenItem screenItem = menuItem instanceof MenuScreenItem ? (MenuScreenItem) menuItem : null;
        if (screenItem != null) {
            // A screen item for a web screen is dropped together with anything nested under it,
            // since the method returns before recursing.
            if (webScreensIds.contains(menuItem.getItemIdentifier())) {
                return;
            }
        }
        String tagName;
        if (screenItem != null) {
            tagName = SCREEN_ITEM_NODE_NAME;
        } else {
            tagName = menuItem.isSeparator() ? SEPARATOR : MENU_ITEM_NODE_NAME;
        }
        Element currentMenuItem = DomUtil.appendChild(parent, tagName);
        // Separators never get an id, and blank ids are not written.
        if (StringUtils.isNotBlank(id) && !menuItem.isSeparator()) {
            currentMenuItem.setAttribute(ID, id);
        }
        String insertBefore = menuItem.getInsertBefore();
        // An anchor naming a dropped web screen is omitted, because that screen will not exist in
        // the generated menu.
        if (StringUtils.isNotBlank(insertBefore) && !webScreensIds.contains(insertBefore)) {
            currentMenuItem.setAttribute(INSERT_BEFORE, insertBefore);
        }
        String insertAfter = menuItem.getInsertAfter();
        if (StringUtils.isNotBlank(insertAfter) && !webScreensIds.contains(insertAfter)) {
            currentMenuItem.setAttribute(INSERT_AFTER, insertAfter);
        }

        if (screenItem != null) {
            StudioXml.setAttribute(currentMenuItem, SCREEN, screenItem.getScreen());
            StudioXml.setAttribute(currentMenuItem, SHORTCUT, screenItem.getShortcut());
            StudioXml.setAttribute(currentMenuItem, OPEN_TYPE, screenItem.getOpenType() != null ? screenItem.getOpenType().name() : null);
            // Throws NullPointerException when a screen item has no resizable value.
            StudioXml.setAttribute(currentMenuItem, RESIZABLE, Objects.requireNonNull(screenItem.getResizable()).toString());
        }

        // Keys follow "menu-config." plus the item id, e.g. id "sales" gives "menu-config.sales",
        // looked up in the web module's main messages.
        String msgKey = "menu-config." + id;
        LocMessage locMessage = locMessageLoader.loadMainMessage(webModuleMain, msgKey);
        if (!menuItem.isSeparator()) {
            // Only the "default" value is emitted, as one "key = value" line, e.g.
            // "menu-config.sales = Sales".
            if (locMessage != null && locMessage.getValues().get("default") != null)
                messageBuilder.append(msgKey).append(" = ").append(locMessage.getValues().get("default")).append("\n");
        }

        for (MenuItem currentMenuSubItem : menuItem.getSubmenus()) {
            addMenuItemRecursively(currentMenuSubItem, currentMenuItem, webScreensIds, webModuleMain, locMessageLoader, messageBuilder);
        }
    }

    /**
     * Passes the anonymous session id from CORE and the REST client id and secret from WEB
     * properties into the portal templates.
     */
    public void createPortalModule(@NotNull Project project, @NotNull ProjectInfoProvider projectInfo) {
        final AppPropertiesFacade appProperties = AppPropertiesFacade.getInstance(project);
        try {
            Path templateRoot = templateEngine.getTemplatePath("pm/newProjectPortal");
            ProjectCreatorVisitor visitor = new ProjectCreatorVisitor(this, project, projectInfo, templateRoot);

            String anonymousSessionId = appProperties.getProperty(CubaModule.CORE, "cuba.anonymousSessionId");
            visitor.getBinding().put("anonymousSessionId", anonymousSessionId);

            String restClientId = appProperties.getProperty(CubaModule.WEB, "cuba.rest.client.id");
            visitor.getBinding().put("restClientId", restClientId);

            String restClientSecret = appProperties.getProperty(CubaModule.WEB, "cuba.rest.client.secret");
            visitor.getBinding().put("restClientSecret", restClientSecret);

            Files.walkFileTree(templateRoot, visitor);

        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void createWebToolkitModule(@NotNull Project project, @NotNull ProjectInfoProvider projectInfo) {
        try {
            Path templateRoot = templateEngine.getTemplatePath("pm/newProjectWebToolkit");
            ProjectCreatorVisitor visitor = new ProjectCreatorVisitor(this, project, projectInfo, templateRoot);
            Files.walkFileTree(templateRoot, visitor);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The theme name is bound as "themeName" for use in both file contents and path names.
     */
    public void createThemeExtension(@NotNull Project project, @NotNull ProjectInfoProvider projectInfo, @NotNull String themeName) {
        try {
            Path templateRoot = templateEngine.getTemplatePath("pm/newThemeExtension");
            ProjectCreatorVisitor visitor = new ProjectCreatorVisitor(this, project, projectInfo, templateRoot);
            visitor.getBinding().put("themeName", themeName);
            Files.walkFileTree(templateRoot, visitor);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A custom theme records the base theme's path and name alongside its own name.
     */
    public void createCustomTheme(@NotNull Project project, @NotNull ProjectInfoProvider projectInfo, @NotNull String themeName, @NotNull BaseThemeModel baseTheme) {
        try {
            Path templateRoot = templateEngine.getTemplatePath("pm/newCustomTheme");
            ProjectCreatorVisitor visitor = new ProjectCreatorVisitor(this, project, projectInfo, templateRoot);
            visitor.getBinding().put("themeName", themeName);
            visitor.getBinding().put("baseThemePath", baseTheme.getPath());
            visitor.getBinding().put("baseThemeName", baseTheme.getName());
            Files.walkFileTree(templateRoot, visitor);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void createFrontModule(@NotNull Project project, @NotNull ProjectInfoProvider projectInfo, @Nullable String customGeneratorVersion) {
        try {
            Path templateRoot = templateEngine.getTemplatePath("pm/newProjectFront");
            ProjectCreatorVisitor visitor = new ProjectCreatorVisitor(this, project, projectInfo, templateRoot);
            // May be null when no custom generator version is requested; the binding key is added
            // either way.
            visitor.getBinding().put("custom_generator_version", customGeneratorVersion);

            Files.walkFileTree(templateRoot, visitor);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Lowercases and strips characters per INVALID_NAMESPACE, e.g. "My-Project2" gives
     * "myproject2". If nothing is left, "myproject" is returned.
     */
    @NotNull
    public static String transformProjectNamespace(@NotNull String src) {
        String name = INVALID_NAMESPACE.matcher(src.toLowerCase()).replaceAll("");
        return StringUtil.isEmptyOrSpaces(name) ? "myproject" : name;
    }

    /**
     * Returns true when the name is invalid, e.g. "my app" is invalid because of the space.
     */
    public static boolean invalidProjectName(@NotNull String name) {
        return INVALID_NAME.matcher(name).find();
    }

    /**
     * Also returns true for an invalid value: the namespace must match the shared pattern in full.
     */
    public static boolean invalidProjectNamespace(@NotNull String namespace) {
        return !StudioRegex.PROJECT_NAMESPACE_PATTERN.matcher(namespace).matches();
    }

    /**
     * A root package is invalid if the pattern does not match it whole or any dot-separated part
     * is a reserved word, e.g. "com.example.new" fails on "new".
     */
    public static boolean invalidRootPackage(@NotNull String rootPackage) {
        if (!PACKAGE_NAME_REGEXP.matcher(rootPackage).matches()) {
            return true;
        }

        // Safe to split on dots because the pattern above already guarantees non-empty segments.
        final String[] packageNameParts = rootPackage.split("\\.");

        for (String part : packageNameParts) {
            if (RESERVED_KEYWORDS.contains(part)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Throws ConfigurationException, with a localized title and message, when the SDK's Java
     * version does not suit the platform. An SDK with no version string or an unreadable one is
     * accepted without a check.
     */
    public static void validateJdk(final String platformVersion, final Sdk sdk) throws ConfigurationException {
        // Compatibility check disabled for 7.4+ platform
        if (PlatformVersion.platform_7_4_plus(platformVersion)) {
            return;
        }
        // 1.4.32's JavaVersion has no tryParse: parse throws on text it cannot read.
        final String sdkVersion = sdk.getVersionString();
        if (sdkVersion == null) {
            return;
        }
        final JavaVersion javaVersion;
        try {
            javaVersion = JavaVersion.parse(sdkVersion);
        } catch (IllegalArgumentException e) {
            return;
        }
        // True for Java 8 and later.
        boolean inclusive = javaVersion.compareTo(JavaVersion.compose(8)) >= 0;

        final String title = PmResourceBundle.message("CubaModuleWizard.settingsStep.validation.jdk.incompatible.title");
        String message = title + " (" + javaVersion + ").\n";

        // Platform 7.0 and later accepts Java 8 through 11, e.g. 11 passes while 7 or 12 throws.
        // Platform 6.10 up to 7.0 accepts only Java 8 versions. Older platforms are not checked.
        if (PlatformVersion.platform_7_0_plus(platformVersion)) {
            if (!inclusive || javaVersion.compareTo(JavaVersion.compose(12)) >= 0) {
                message += PmResourceBundle.message("CubaModuleWizard.settingsStep.validation.jdk.incompatible", platformVersion);
                throw new ConfigurationException(message, title);
            }
        } else if (PlatformVersion.platform_6_10_plus(platformVersion)) {
            if (!inclusive || javaVersion.compareTo(JavaVersion.compose(9)) >= 0) {
                message += PmResourceBundle.message("CubaModuleWizard.settingsStep.validation.jdk.incompatible.platform_6_10", platformVersion);
                throw new ConfigurationException(message, title);
            }
        }
    }
}
