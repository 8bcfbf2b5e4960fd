/*
 * Turns screen templates into GeneratedScreen objects and registers them in the project.
 * createScreens builds or reuses an entity view, and createScreensForView runs one ScreenBuilder
 * per requested screen kind. Each builder calls back into buildScreenForLanguage, which renders
 * the descriptor XML, screen id, controller name and controller text from one parameter map.
 * addMenuItems and attachScreen then copy each result into a new module screen, fire save events
 * on the project bus, store messages and add menu entries. The static helpers derive package names
 * from project settings.
 */
package com.telsaria.studio.backend.screens.template;

import com.google.common.base.Splitter;
import com.telsaria.studio.backend.EventBus;
import com.telsaria.studio.backend.ResourceStore;
import com.telsaria.studio.backend.TemplateEngine;
import com.telsaria.studio.backend.source.parser.DbConnection;
import com.telsaria.studio.backend.entity.EntityUtils;
import com.telsaria.studio.backend.menu.MenuConfigXmlMapper;
import com.telsaria.studio.backend.project.ProjectUtils;
import com.telsaria.studio.backend.sd.ScreenLoader;
import com.telsaria.studio.backend.sd.SourceWriter;
import com.telsaria.studio.backend.templates.TemplateContext;
import com.telsaria.studio.backend.templates.TemplateLoader;
import com.telsaria.studio.backend.templates.TemplateStore;
import com.telsaria.studio.common.NameUtils;
import com.telsaria.studio.common.ViewXmlUtils;
import com.telsaria.studio.common.events.ConfigChangedEvent;
import com.telsaria.studio.common.events.MenuConfigUpdatedEvent;
import com.telsaria.studio.common.events.MenuItemSavedEvent;
import com.telsaria.studio.common.events.ViewUpdateEvent;
import com.telsaria.studio.common.model.AggregateModule;
import com.telsaria.studio.common.model.AppModule;
import com.telsaria.studio.common.model.Attribute;
import com.telsaria.studio.common.model.Cardinality;
import com.telsaria.studio.common.model.ControllerLang;
import com.telsaria.studio.common.model.CoreModule;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.GeneratedScreen;
import com.telsaria.studio.common.model.LocalizedValue;
import com.telsaria.studio.common.model.ModuleViewConfig;
import com.telsaria.studio.common.model.MenuItem;
import com.telsaria.studio.common.model.MenuScreenItem;
import com.telsaria.studio.common.model.OpenType;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.PropertyType;
import com.telsaria.studio.common.model.ScreenAgent;
import com.telsaria.studio.common.model.ScreenType;
import com.telsaria.studio.common.model.SourceFile;
import com.telsaria.studio.common.model.Template;
import com.telsaria.studio.common.model.TemplateProperty;
import com.telsaria.studio.common.model.TemplateType;
import com.telsaria.studio.common.model.View;
import com.telsaria.studio.common.model.ViewConfig;
import com.telsaria.studio.common.model.ViewProperty;
import com.telsaria.studio.common.model.XmlResource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScreenGenerator extends TemplateContext {

    private Logger log = LoggerFactory.getLogger(TemplateStore.class);

    private SourceWriter sourceWriter;

    /**
     * This object is placed in every template context under the "api" key.
     */
    private TemplateApi templateApi;

    /**
     * Package-private so that ScreenBuilder.generate can look up templates by directory name and
     * project group.
     */
    TemplateLoader templateFactory;

    /**
     * Every event raised in this class (view update, config changed, menu item saved, menu config
     * updated) is dispatched to this bus.
     */
    private EventBus projectSaver;

    private MenuConfigXmlMapper menuConfigSaver;

    /**
     * Saves the processed template messages for attached screens and loads or saves the default
     * menu captions.
     */
    private ResourceStore resourceStore;

    /**
     * A controller file with this extension, without a dot, is marked as a GROOVY controller; any
     * other extension is marked JAVA.
     */
    public static final String GROOVY_EXT = "groovy";
    public static final String CONTROLLER_DIR = "controller";
    public static final String DESCRIPTOR_DIR = "descriptor";

    public ScreenGenerator(Project project,
                           ScreenLoader screenLoader,
                           TemplateEngine templateEngine,
                           SourceWriter sourceWriter,
                           TemplateApi templateApi,
                           TemplateLoader templateFactory,
                           EventBus projectSaver,
                           MenuConfigXmlMapper menuConfigSaver, ResourceStore resourceStore, DbConnection javaParser) {
        super(project, screenLoader, templateEngine, javaParser);
        this.sourceWriter = sourceWriter;
        this.templateApi = templateApi;
        this.templateFactory = templateFactory;
        this.projectSaver = projectSaver;
        this.menuConfigSaver = menuConfigSaver;
        this.resourceStore = resourceStore;
    }

    /**
     * Builds rootPackage.appGroupId and appends the optional default-package setting, with slashes
     * and backslashes turned into dots. For example, root "com.app", group "web" and setting
     * "ui/screens" give "com.app.web.ui.screens"; a blank setting adds nothing.
     */
    public static String getScreenPackage(Project project, String appGroupId) {
        String defaultPackage = project.getSetting("settingsDefaultPackageForScreen");

        String screenPackage = project.getRootPackage() + '.' + appGroupId;

        if (StringUtils.isNotBlank(defaultPackage)) {
            defaultPackage = defaultPackage.replace('\\', '.').replace('/', '.');
            screenPackage += '.' + defaultPackage;
        }
        return screenPackage;
    }

    /**
     * The result is the screen package, then the entity's own sub-packages when
     * repeatEntityPackageForScreen is "true", then the entity segment. For example, root
     * "com.app", group "web" and entity package "com.app.sales.entity" with class Order give
     * "com.app.web.sales.order".
     */
    public static String getScreenClassName(Project project, @Nonnull Entity entity, String appGroupId) {
        String rootPackage = project.getRootPackage();
        StringBuilder packageSb = new StringBuilder(getScreenPackage(project, appGroupId));

        if (Boolean.parseBoolean(project.getSetting("repeatEntityPackageForScreen", "false"))) {
            String entityPackageName = entity.getPackageName().trim();
            // The root package is used as a regex with its dots escaped, plus an optional trailing
            // dot. Only its first occurrence is removed, and the "entity"/"entities" segments are
            // dropped below.
            String entityPackageNameTrunc = entityPackageName.replaceFirst(rootPackage.replace(".", "\\.") + "(\\.)?", "");
            if (StringUtils.isNotBlank(entityPackageNameTrunc)) {
                Splitter.on('.').omitEmptyStrings().splitToList(entityPackageNameTrunc).stream()
                        .filter(s -> !s.equals("entity") && !s.equals("entities"))
                        .forEach(s -> packageSb.append('.').append(s));
            }
        }
        packageSb.append('.').append(getEntityPackageSegment(project, entity));

        return packageSb.toString();
    }

    /**
     * Always renders the Java controller variant of the template.
     */
    public GeneratedScreen buildScreen(@Nonnull Template template, AppModule module, String packageName) {
        return buildScreenForLanguage(template, module, packageName, ControllerLang.JAVA);
    }

    /**
     * A null language falls back to JAVA. The template must be of type SCREEN and must hold a
     * descriptor source and a controller source whose extension matches the language; otherwise an
     * IllegalArgumentException is thrown. If several controllers match, the last one in the list
     * wins.
     */
    public GeneratedScreen buildScreenForLanguage(@Nonnull Template template, AppModule module, String packageName, @Nullable ControllerLang forLanguage) {
        if (forLanguage == null)
            forLanguage = ControllerLang.JAVA;

        if (template.getTemplateType() != TemplateType.SCREEN)
            throw new IllegalArgumentException("Incorrect screen template type: " + template.getTemplateType());

        // Only the first descriptor source is used.
        SourceFile descriptor = template.getSourceFiles(DESCRIPTOR_DIR).stream().findFirst().orElse(null);
        if (descriptor == null)
            throw new IllegalArgumentException("Descriptor source file not found in screen template");

        SourceFile controller = null;
        for (SourceFile s : template.getSourceFiles(CONTROLLER_DIR)) {
            // The language's ext is compared with a dot-prefixed file extension, so a language ext
            // of ".groovy" would match the file ext "groovy".
            if (Objects.equals(forLanguage.getExt(), "." + s.getFileExt())) {
                controller = s;
            }
        }
        if (controller == null)
            throw new IllegalArgumentException("Controller source file not found in screen template");

        // This one map drives every template expression below: the descriptor XML, the screen and
        // controller file names, the controller text and the messages.
        Map<String, Object> context = createTemplateParams(template, packageName);

        String xml = descriptor.getSourceCode();
        // Text with no template expressions is used as is and never passed to the engine.
        if (hasTemplateExpressions(xml))
            xml = templateEngine.process(xml, context);

        GeneratedScreen generatedScreen = new GeneratedScreen();
        generatedScreen.setModule(module);
        generatedScreen.setXml(ViewXmlUtils.serialize(ViewXmlUtils.parse(xml), this.projectGroup));

        String screenCode = descriptor.getTemplateFileNameWithExt();
        if (hasTemplateExpressions(screenCode))
            screenCode = templateEngine.process(screenCode, context);

        // A "screenId" entry in the context is used when it is a string-like value. Otherwise the
        // id is derived from the processed descriptor file name and the last ENTITY property of
        // the template. For example, "customer-browse.xml" with namespace "app" gives
        // "app$Customer.browse"; with no entity, the id is just "customer-browse".
        Object screenId = context.get("screenId");
        if (!(screenId instanceof CharSequence)) {
            // from template
            Entity entity = null;
            for (TemplateProperty property : template.getProperties()) {
                if (property.getPropertyType() == PropertyType.ENTITY) {
                    entity = (Entity) property.getValue();
                }
            }
            screenId = resolveNamespace(screenCode, entity);
        }
        generatedScreen.setId(String.valueOf(screenId));

        // The reference is the package as a path plus the file name. For example,
        // "com.app.web.customer" and "customer-browse.xml" give
        // "com/app/web/customer/customer-browse.xml".
        generatedScreen.setReference(packageName.replace('.', '/') + '/' + screenCode);
        generatedScreen.setProcessedXml(generatedScreen.getXml());
        // The screen is prepared and written out before the controller name, language, text and
        // agent below are set on it.
        screenProvider.prepareScreen(generatedScreen);
        sourceWriter.write(generatedScreen);

        String controllerCode = controller.getTemplateFileName();
        if (hasTemplateExpressions(controllerCode))
            controllerCode = templateEngine.process(controllerCode, context);
        generatedScreen.setControllerName(packageName + '.' + controllerCode);

        // The language comes from the matched file's own extension, not from forLanguage.
        generatedScreen.setControllerLang(controller.getFileExt().equals(GROOVY_EXT) ? ControllerLang.GROOVY : ControllerLang.JAVA);
        String controllerText = controller.getSourceCode();
        if (hasTemplateExpressions(controllerText))
            controllerText = templateEngine.process(controllerText, context);
        generatedScreen.setController(controllerText);

        // The agent is set only when an AGENT_TYPE property exists and holds a ScreenAgent.
        TemplateProperty agentProp = template.findProperty(PropertyType.AGENT_TYPE);
        if (agentProp != null) {
            Object value = agentProp.getValue();
            if (value instanceof ScreenAgent)
                generatedScreen.setAgent((ScreenAgent) value);
        }

        // Messages are processed with the same context; attachScreen later saves the template's
        // processed messages.
        processMessages(template, context);

        return generatedScreen;
    }

    /**
     * Creates a fresh screen in the same module, copies the generated screen into it and registers
     * it with the project group, then dispatches a silent MenuItemSavedEvent followed by a
     * ConfigChangedEvent. Messages are saved against the original screen's module and pack. A menu
     * entry is added only when the template's MENU_ITEM property holds a MenuItem. The new screen
     * is returned.
     */
    public GeneratedScreen attachScreen(Template template, GeneratedScreen screen) {
        GeneratedScreen attached = screenProvider.createScreen(screen.getModule());
        ConfigChangedEvent configChangedEvent = new ConfigChangedEvent(projectGroup, this);
        // The event wraps the new screen object before copyFrom fills it.
        MenuItemSavedEvent menuItemSavedEvent = new MenuItemSavedEvent(attached, this);
        menuItemSavedEvent.setSilent(true);

        attached.copyFrom(screen);

        projectGroup.registerModule(attached);

        menuItemSavedEvent.dispatch(projectSaver);
        configChangedEvent.dispatch(projectSaver);

        for (LocalizedValue localizedValue : template.getProcessedMessages()) {
            resourceStore.saveMessages(screen.getModule(), screen.getMessagesPack(), localizedValue);
        }

        TemplateProperty menuItem = template.findProperty(PropertyType.MENU_ITEM);
        if (menuItem != null && menuItem.getValue() instanceof MenuItem) {
            addMenuEntry(screen.getId(), null, screen.getModule(), (MenuItem) menuItem.getValue());
        }

        return attached;
    }

    private Map<String, Object> createTemplateParams(Template template, String packageName) {
        Map<String, Object> params = new HashMap<>();

        params.put("api", templateApi);
        params.put("xmlNamespace_window", ViewXmlUtils.namespaceOf(projectGroup, "window"));
        params.put("packageName", packageName);
        params.put("copyright", templateEngine.expand(projectGroup.getCopyright(), packageName, projectGroup.getName()));
        params.put("classComment", templateEngine.expand(projectGroup.getClassComment(), packageName, projectGroup.getName()));

        for (TemplateProperty templateProperty : template.getProperties()) {
            addPropertyValue(params, templateProperty);
        }

        return params;
    }

    /**
     * NONE returns an empty immutable map before any view is created or any event fires.
     */
    public Map<Template, GeneratedScreen> createScreens(ScreenType type, Entity entity, AppModule module, String appGroupId, ViewConfig viewConfig) {
        if (type == ScreenType.NONE) {
            return Collections.emptyMap();
        }

        // This may register a new view and fire events; see createEntityView.
        View entityView = createEntityView(entity, viewConfig);

        return createScreensForView(type, entity, module, appGroupId, entityView);
    }

    /**
     * Builds one screen for BROWSER, one for EDITOR, two for BROWSER_AND_EDITOR and one for
     * SINGLE_SCREEN; any other type gives an empty map. The result is a HashMap keyed by template,
     * so its iteration order is not guaranteed to follow the build order.
     */
    public Map<Template, GeneratedScreen> createScreensForView(ScreenType type, Entity entity, AppModule module, String appGroupId, View entityView) {
        if (type == ScreenType.NONE) {
            return Collections.emptyMap();
        }

        Map<Template, GeneratedScreen> screens = new HashMap<>();

        if (type == ScreenType.BROWSER || type == ScreenType.BROWSER_AND_EDITOR) {
            ScreenBuilder screenBuilder = new BrowseScreenBuilder(this, entity, "browse-screen", module, appGroupId, entityView);
            screenBuilder.generate();
            screens.put(screenBuilder.getScreenTemplate(), screenBuilder.getScreenView());
        }

        if (type == ScreenType.EDITOR || type == ScreenType.BROWSER_AND_EDITOR) {
            ScreenBuilder screenBuilder = new EditorScreenBuilder(this, entity, "editor-screen", module, appGroupId, entityView);
            screenBuilder.generate();
            screens.put(screenBuilder.getScreenTemplate(), screenBuilder.getScreenView());
        }

        if (type == ScreenType.SINGLE_SCREEN) {
            ScreenBuilder screenBuilder = new SingleScreenBuilder(this, entity, "single-screen", module, appGroupId, entityView);
            screenBuilder.generate();
            screens.put(screenBuilder.getScreenTemplate(), screenBuilder.getScreenView());
        }

        return screens;
    }

    /**
     * Generates the screens and attaches every one of them, whether or not it gets a menu entry.
     */
    public void addScreensToMenu(ScreenType type, Entity entity, AppModule module, String appGroupId, MenuItem menuItem, ViewConfig viewConfig) {
        Map<Template, GeneratedScreen> screens = createScreens(type, entity, module, appGroupId, viewConfig);
        addMenuItems(menuItem, screens);
    }

    private void addMenuItems(MenuItem menuItem, Map<Template, GeneratedScreen> screens) {
        for (Map.Entry<Template, GeneratedScreen> entry : screens.entrySet()) {
            Template template = entry.getKey();
            GeneratedScreen generatedScreen = entry.getValue();
            // Only screens whose id ends in ".browse" or ".lookup" get this menu item on their
            // MENU_ITEM property. Other screens reach attachScreen with whatever MENU_ITEM value
            // their template already held.
            if (isLookupScreen(generatedScreen.getId())) {
                TemplateProperty templateProperty = template.findProperty(PropertyType.MENU_ITEM);
                if (templateProperty != null) {
                    templateProperty.setValue(menuItem);
                }
            }
            attachScreen(template, generatedScreen);
        }
    }

    private boolean isLookupScreen(String screenId) {
        return screenId.endsWith(".browse") || screenId.endsWith(".lookup");
    }

    /**
     * For an AggregateModule, the entry goes into the CoreModule's menu. In a desktop-client
     * project, and only in that aggregate case, the screen is also added under the first
     * non-screen menu item of the ModuleViewConfig menu whose id, or whose screen for screen
     * items, matches the linked item.
     */
    private void addMenuEntry(String screenId, OpenType openType, AppModule module, MenuItem linkedMenuItem) {
        boolean coreMenuItem = false;

        AppModule menuContainer = module;
        if (menuContainer instanceof AggregateModule) {
            menuContainer = module.getProject().getModule(CoreModule.class);
            coreMenuItem = true;
        }

        if (!hasMenuItem(linkedMenuItem, screenId)) {
            addMenuItemTo(screenId, openType, linkedMenuItem, menuContainer);
        }

        if (!module.getProject().isDesktopClient() || !coreMenuItem) {
            return;
        }
        ModuleViewConfig moduleViewConfig = module.getProject().getModule(ModuleViewConfig.class);

        List<MenuItem> linkedMenuItems = new ArrayList<>();
        collectMenuItems(moduleViewConfig.getMenuConfig().getRoot(), linkedMenuItems);

        // The loop stops at the first matching item, whether or not a new entry is added there.
        for (MenuItem item : linkedMenuItems) {
            if ((StringUtils.isNotBlank(item.getId()) && item.getId().equals(linkedMenuItem.getId()))
                    || ((item instanceof MenuScreenItem) && (linkedMenuItem instanceof MenuScreenItem)
                    && Objects.equals(((MenuScreenItem) item).getScreen(), ((MenuScreenItem) linkedMenuItem).getScreen()))) {
                if (hasMenuItem(item, screenId)) {
                    return;
                }

                addMenuItemTo(screenId, openType, item, moduleViewConfig);
                return;
            }
        }
    }

    /**
     * Checks only the item's direct submenus, comparing each one's item identifier with the screen
     * id.
     */
    private boolean hasMenuItem(MenuItem menuItem, String screen) {
        for (MenuItem submenu : menuItem.getSubmenus()) {
            if (Objects.equals(screen, submenu.getItemIdentifier())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Appends a MenuScreenItem under the linked item, writes the module's menu config and fires
     * MenuConfigUpdatedEvent. Then, if the module has a messages pack, it stores a default caption
     * under "menu-config.<screenId>" unless a default caption is already present. If the screen is
     * already a direct submenu, it only logs and returns.
     */
    private void addMenuItemTo(String screenId, OpenType openType, MenuItem linkedMenuItem, AppModule module) {
        for (MenuItem submenu : linkedMenuItem.getSubmenus()) {
            if (Objects.equals(screenId, submenu.getItemIdentifier())) {
                log.info("screen {} already added to menu {}", screenId, linkedMenuItem.getItemIdentifier());
                return;
            }
        }

        XmlResource menuConfigResource = module.getMenuConfig();
        // The event is created before the item is added, for the same menu config resource that is
        // written below.
        MenuConfigUpdatedEvent menuConfigUpdatedEvent = new MenuConfigUpdatedEvent(menuConfigResource, this);

        MenuScreenItem screenItem = new MenuScreenItem();

        // Depending on the base project group, the screen id goes into the screen attribute or
        // into the item id.
        if (ProjectUtils.usesScreenAttribute(projectGroup.getBaseProjectsGroup())) {
            screenItem.setScreen(screenId);
        } else {
            screenItem.setId(screenId);
        }

        if (openType != null) {
            screenItem.setOpenType(openType);
        }

        // The item is linked both ways before the menu config is written.
        linkedMenuItem.getSubmenus().add(screenItem);
        screenItem.setParent(linkedMenuItem);

        menuConfigSaver.writeMenuConfig(menuConfigResource);
        menuConfigUpdatedEvent.dispatch(projectSaver);

        String messagesPack = resourceStore.getMessagesPack(module);
        if (messagesPack == null) {
            return;
        }
        String captionKey = "menu-config." + screenId;
        LocalizedValue localizedValue = resourceStore.loadMessages(module, messagesPack, captionKey);
        // An existing default caption is left untouched; only a missing one is filled from
        // NameUtils.defaultCaption.
        if (localizedValue.getValues().get("default") == null) {
            localizedValue.getValues().put("default", NameUtils.defaultCaption(screenId, module.getProject()));
            resourceStore.saveMessages(module, messagesPack, localizedValue);
        }
    }

    /**
     * Walks the menu depth-first, adding each parent before its children. Screen items and
     * separators are neither collected nor descended into.
     */
    private void collectMenuItems(MenuItem rootMenuItem, List<MenuItem> menuItems) {
        for (MenuItem menuItem : rootMenuItem.getSubmenus()) {
            if (menuItem instanceof MenuScreenItem || menuItem.isSeparator()) {
                continue;
            }

            menuItems.add(menuItem);
            collectMenuItems(menuItem, menuItems);
        }
    }

    /**
     * Builds a view named like "Order-screen-view" that extends "_local" and adds each many-to-one
     * entity attribute with the "_minimal" view. If there are no such attributes, nothing is
     * registered and the entity's existing "_local" view is returned instead. Otherwise the new
     * view is added, under the group's app lock, to both the project group's views and the
     * entity's views, with a ViewUpdateEvent before and a ConfigChangedEvent after.
     */
    private View createEntityView(Entity entity, ViewConfig viewConfig) {
        final View entityView = new View();
        ViewUpdateEvent viewUpdateEvent = new ViewUpdateEvent(entityView, this, true);

        entityView.setEntity(entity);
        entityView.setViewConfig(viewConfig);
        entityView.setParentName("_local");
        entityView.setName(entity.getClassName() + "-screen-view");

        for (Attribute attr : entity.getAttributes()) {
            if (attr.getCardinality() == Cardinality.MANY_TO_ONE && attr.getType() instanceof Entity) {
                final ViewProperty entityProperty = new ViewProperty();
                entityProperty.setName(attr.getName());
                entityProperty.setEntity((Entity) attr.getType());
                entityProperty.setClass(true);
                entityProperty.setViewName("_minimal");
                entityView.getProperties().add(entityProperty);
            }
        }

        if (entityView.getProperties().isEmpty()) {
            return entity.findView("_local");
        }

        viewUpdateEvent.dispatch(projectSaver);
        ConfigChangedEvent configChangedEvent = new ConfigChangedEvent(projectGroup, this);

        projectGroup.getAppLock().runLocked(() -> {
            projectGroup.getViews().add(entityView);
            entityView.getEntity().getViews().add(entityView);
        });

        configChangedEvent.dispatch(projectSaver);

        return entityView;
    }

    /**
     * Drops the last extension and returns the bare name when it is blank or when there is no
     * entity. Otherwise it prefixes the project namespace and "$", upper-cases the first letter
     * and turns the remaining hyphens into dots.
     */
    private String resolveNamespace(@Nonnull String fileName, @Nullable Entity entity) {
        int extPos = fileName.lastIndexOf(".");
        if (extPos > -1) {
            fileName = fileName.substring(0, extPos);
        }
        if (StringUtils.isBlank(fileName)) {
            return fileName;
        }
        if (entity == null) {
            return fileName;

        }
        String namespace = projectGroup.getNamespace();
        return namespace + "$" + Character.toUpperCase(fileName.charAt(0)) + fileName.substring(1).replace('-', '.');
    }

    /**
     * Returns the entity class name in lower case, first converted with EntityUtils.underscoreName
     * when separateEntityPackageWithUnderscore is "true"; a blank class name is returned
     * unchanged. For example, "SalesOrder" gives "salesorder" when the setting is off.
     */
    public static String getEntityPackageSegment(Project project, Entity entity) {
        String packageSegment = entity.getClassName();
        if (StringUtils.isBlank(packageSegment))
            return packageSegment;

        if (Boolean.valueOf(project.getSetting("separateEntityPackageWithUnderscore", "false"))) {
            packageSegment = EntityUtils.underscoreName(packageSegment);
        }
        return packageSegment.toLowerCase();
    }
}
