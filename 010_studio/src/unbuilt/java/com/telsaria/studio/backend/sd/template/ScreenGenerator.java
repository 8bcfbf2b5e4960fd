/*
 * Turns screen templates into Screen models and registers them in the project, its menus and its
 * message packs. createScreen renders a template's descriptor and controller with parameters built
 * from project data and template properties, and generateScreens calls it once per distinct
 * descriptor. registerScreen copies a rendered screen into a new project screen, publishes events,
 * stores messages and may add a menu entry. createStandardScreens builds browse, editor or single
 * screens through ScreenBuilder subclasses, optionally adding a generated view to the entity
 * first, and addStandardScreensToMenu chains creation with registration.
 */
package com.telsaria.studio.backend.sd.template;

import com.google.common.base.Splitter;
import com.telsaria.studio.backend.AppPropertyUtils;
import com.telsaria.studio.backend.EventHub;
import com.telsaria.studio.backend.TemplateProcessor;
import com.telsaria.studio.backend.ast.parser.JavaParser;
import com.telsaria.studio.backend.entitydesigner.EntitySchemaHelper;
import com.telsaria.studio.backend.ed.view.ViewBuilder;
import com.telsaria.studio.backend.menu.MenuConfigWriter;
import com.telsaria.studio.backend.pm.ProjectUtils;
import com.telsaria.studio.backend.sd.ScreenManager;
import com.telsaria.studio.backend.sd.ScreenProcessor;
import com.telsaria.studio.backend.templates.TemplateLoader;
import com.telsaria.studio.backend.templates.TemplateModelBuilder;
import com.telsaria.studio.backend.templates.TemplateStorage;
import com.telsaria.studio.common.StudioUtils;
import com.telsaria.studio.common.XmlUtils;
import com.telsaria.studio.common.events.DataModelEvent;
import com.telsaria.studio.common.events.ModelEntityEvent;
import com.telsaria.studio.common.events.ScreenEnabledEvent;
import com.telsaria.studio.common.events.ViewEvent;
import com.telsaria.studio.common.model.AbstractModule;
import com.telsaria.studio.common.model.CommonTemplate;
import com.telsaria.studio.common.model.DesktopModule;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.FileTemplate;
import com.telsaria.studio.common.model.GuiModule;
import com.telsaria.studio.common.model.Language;
import com.telsaria.studio.common.model.LocalizedValue;
import com.telsaria.studio.common.model.MappingEntity;
import com.telsaria.studio.common.model.MenuItem;
import com.telsaria.studio.common.model.MenuScreenItem;
import com.telsaria.studio.common.model.ModuleResource;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.PromptTemplate;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.common.model.TemplateProperty;
import com.telsaria.studio.common.model.View;
import com.telsaria.studio.common.model.ViewProperty;
import com.telsaria.studio.common.model.WebModule;
import com.telsaria.studio.common.model.XmlResource2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScreenGenerator extends TemplateModelBuilder {

    /**
     * Compared with a controller file's extension, which has no dot, to mark the controller
     * language as Groovy.
     */
    public static final String LANG_GROOVY = "groovy";
    /**
     * Source-file type names. generateScreens spots descriptors by the last part of a file name,
     * and createScreen looks both types up with findSourceFiles.
     */
    public static final String CONTROLLER_TYPE = "controller";
    public static final String DESCRIPTOR_TYPE = "descriptor";
    /**
     * Template directory names that ScreenBuilder passes to the template loader. The combined type
     * replaces the single type when the base projects support it.
     */
    public static final String BROWSE_SCREEN_TYPE = "browse-screen";
    public static final String EDITOR_SCREEN_TYPE = "editor-screen";
    public static final String SINGLE_SCREEN_TYPE = "single-screen";
    public static final String COMBINED_SCREEN_TYPE = "combined-screen";

    /**
     * Log output from this class appears under the TemplateStorage logger name.
     */
    private Logger logger = LoggerFactory.getLogger(TemplateStorage.class);

    private ScreenProcessor screenRegistry;

    private TemplateApi templateApi;

    TemplateLoader templateFactory;

    private EventHub session;

    private MenuConfigWriter menuConfigStore;

    private AppPropertyUtils resourceStore;

    /**
     * Project, screenService, backend, javaParser and viewBuilder go to TemplateModelBuilder. The
     * remaining collaborators are kept here for rendering, registration, menus and messages.
     */
    public ScreenGenerator(Project project, ScreenManager screenService, TemplateProcessor backend,
                           ScreenProcessor screenRegistry, TemplateApi templateApi, TemplateLoader templateFactory,
                           EventHub session, MenuConfigWriter menuConfigStore, AppPropertyUtils resourceStore, JavaParser javaParser, ViewBuilder viewBuilder) {
        super(project, screenService, backend, javaParser, viewBuilder);
        this.screenRegistry = screenRegistry;
        this.templateApi = templateApi;
        this.templateFactory = templateFactory;
        this.session = session;
        this.menuConfigStore = menuConfigStore;
        this.resourceStore = resourceStore;
    }

    /**
     * Joins the root package and the suffix, then appends the optional
     * settingsDefaultPackageForScreen setting with slashes and backslashes turned into dots. For
     * example, root "com.app", suffix "web" and setting "screens/admin" give
     * "com.app.web.screens.admin". A blank or absent setting adds nothing.
     */
    public static String buildScreenPackage(Project project, String packageSuffix) {
        String screenPackageSuffixFromSettings = project.getSetting("settingsDefaultPackageForScreen");
        String screenPackage = project.getRootPackage() + "." + packageSuffix;
        if (StringUtils.isNotBlank(screenPackageSuffixFromSettings)) {
            screenPackage += "." + screenPackageSuffixFromSettings.replace('\\', '.').replace('/', '.');
        }
        return screenPackage;
    }

    /**
     * Extends buildScreenPackage with the entity's own sub-packages when
     * repeatEntityPackageForScreen is "true", and in every case ends with entityPackageName. For
     * example, root "com.app", suffix "web", entity package "com.app.sales.entity" and class
     * "Order" give "com.app.web.sales.order".
     */
    public static String buildEntityScreenPackage(Project project, @Nonnull Entity entity, String packageSuffix) {
        String rootPackage = project.getRootPackage();
        StringBuilder screenBasePackage = new StringBuilder(buildScreenPackage(project, packageSuffix));
        boolean repeatEntityPackageForScreen = Boolean.parseBoolean(project.getSettingOrDefault("repeatEntityPackageForScreen", "false"));
        if (repeatEntityPackageForScreen) {
            // Dots in the root package are escaped so the regex matches them literally. The first
            // match, together with an optional following dot, is removed, leaving the part below
            // the root.
            String entityPackage = entity.getPackageName().trim()
                    .replaceFirst(rootPackage.replace(".", "\\.") + "(\\.)?", "");
            if (StringUtils.isNotBlank(entityPackage)) {
                // Every remaining segment except "entity" and "entities" is appended in order.
                // Empty segments, as produced by doubled dots, are skipped.
                Splitter.on('.')
                        .omitEmptyStrings()
                        .splitToList(entityPackage)
                        .stream()
                        .filter(packagePart -> !packagePart.equals("entity") && !packagePart.equals("entities"))
                        .forEach(packagePart -> screenBasePackage.append('.').append(packagePart));
            }
        }
        screenBasePackage.append('.').append(entityPackageName(project, entity));
        return screenBasePackage.toString();
    }

    /**
     * Produces one screen per distinct descriptor file name, passing the descriptor's group so
     * createScreen picks files of the same group. A null language falls back to Java, and a
     * template that is not of SCREEN type is rejected. The result order follows
     * getSourceFileItems.
     */
    public Collection<Screen> generateScreens(@Nonnull CommonTemplate screenTemplate, AbstractModule module, String packageName, @Nullable Language controllerLanguage) {
        if (controllerLanguage == null) {
            controllerLanguage = Language.JAVA;
        }
        if (screenTemplate.getTemplateType() != CommonTemplate.TemplateType.SCREEN) {
            throw new IllegalArgumentException("Incorrect screen template type: " + screenTemplate.getTemplateType());
        }
        List<Screen> screens = new ArrayList<>();
        Set<String> screenNames = new HashSet<>();
        for (FileTemplate fileTemplate : screenTemplate.getSourceFileItems()) {
            String name = fileTemplate.getName();
            // The name set stops two descriptor entries with the same name from producing two
            // screens. Only the first entry's group is used.
            if (StringUtils.equals(fileTemplate.getNameLastPart(), DESCRIPTOR_TYPE) && !screenNames.contains(name)) {
                screens.add(createScreen(screenTemplate, module, packageName, controllerLanguage, fileTemplate.getGroup()));
                screenNames.add(name);
            }
        }
        return screens;
    }

    /**
     * Renders one unregistered screen from the first descriptor of the group and the group's
     * controller whose extension matches the language. Both files are required. The XML, file
     * name, controller name and controller code are each rendered with the same params. The screen
     * then goes through screenService and screenRegistry before the controller fields are set.
     */
    public Screen createScreen(@Nonnull CommonTemplate screenTemplate, AbstractModule module, String packageName, Language controllerLanguage, @Nullable String groupName) {
        FileTemplate descriptorFile = screenTemplate.findSourceFiles(DESCRIPTOR_TYPE, groupName).stream().findFirst().orElse(null);
        if (descriptorFile == null) {
            throw new IllegalArgumentException("Descriptor source file not found in screen template");
        }
        FileTemplate controllerFile = null;
        for (FileTemplate fileTemplate : screenTemplate.findSourceFiles(CONTROLLER_TYPE, groupName)) {
            // Language extensions carry a leading dot and file extensions do not, hence the
            // prefix. For example, ".java" is compared with "." + "java".
            if (Objects.equals(controllerLanguage.getExt(), "." + fileTemplate.getFileExt())) {
                controllerFile = fileTemplate;
                break;
            }
        }
        if (controllerFile == null) {
            throw new IllegalArgumentException("Controller source file not found in screen template");
        }
        // Built once and shared by every render call below, so all parts of the screen see the
        // same values.
        Map<String, Object> params = buildTemplateParams(screenTemplate, packageName);
        String xml = descriptorFile.getSourceCode();
        // Text is passed to the template engine only when needsProcessing accepts it; otherwise it
        // is used verbatim.
        if (needsProcessing(xml)) {
            xml = backend.render(xml, params);
        }
        Screen screen = new Screen();
        screen.setModule(module);
        // The rendered descriptor is parsed namespace-aware and re-serialized for the project
        // before it is stored.
        screen.setXml(XmlUtils.toXmlString(XmlUtils.parseXmlNamespaceAware(xml), project));
        String xmlFileName = descriptorFile.getTemplateFileNameWithExt();
        if (needsProcessing(xmlFileName)) {
            xmlFileName = backend.render(xmlFileName, params);
        }
        // A "screenId" string supplied by the template takes priority. Otherwise the id is derived
        // from the rendered file name and the entity of the template's ENTITY-typed property.
        Object screenId = params.get("screenId");
        if (!(screenId instanceof CharSequence)) {
            Entity entity = null;
            // There is no break, so when several ENTITY properties exist the last one is used.
            // With none, entity stays null and buildScreenId returns the bare file stem.
            for (TemplateProperty prop : screenTemplate.getProperties()) {
                if (prop.getPropertyType() == TemplateProperty.PropertyType.ENTITY) {
                    entity = (Entity) prop.getValue();
                }
            }
            screenId = buildScreenId(xmlFileName, entity);
        }
        screen.setId(String.valueOf(screenId));
        // The reference is the package written as a path plus the rendered file name. For example,
        // "com.app.web.order" and "order-browse.xml" give "com/app/web/order/order-browse.xml".
        screen.setReference(packageName.replace('.', '/') + "/" + xmlFileName);
        // The processed XML starts equal to the raw XML before initScreen and processScreen run on
        // the screen.
        screen.setProcessedXml(screen.getXml());
        screenService.initScreen(screen);
        screenRegistry.processScreen(screen);

        String controllerName = controllerFile.getTemplateFileName();
        if (needsProcessing(controllerName)) {
            controllerName = backend.render(controllerName, params);
        }
        screen.setControllerName(packageName + "." + controllerName);
        // Only the exact extension "groovy" selects Groovy; every other extension is treated as
        // Java.
        screen.setControllerLang(controllerFile.getFileExt().equals(LANG_GROOVY) ? Language.GROOVY : Language.JAVA);
        String controller = controllerFile.getSourceCode();
        if (needsProcessing(controller)) {
            controller = backend.render(controller, params);
        }
        screen.setController(controller);

        // The agent is copied only when the property exists and its value really is a
        // Screen.Agent; anything else leaves the screen's agent unchanged.
        TemplateProperty agentTypeProperty = screenTemplate.getPropertyByType(TemplateProperty.PropertyType.AGENT_TYPE);
        if (agentTypeProperty != null) {
            Object propertyValue = agentTypeProperty.getValue();
            if (propertyValue instanceof Screen.Agent) {
                screen.setAgent((Screen.Agent) propertyValue);
            }
        }

        // Runs after all rendering with the same params. The returned screen is not yet part of
        // the project; registerScreen does that.
        processMessages(screenTemplate, params);

        return screen;
    }

    /**
     * Adds a fresh default screen for the module, filled from the rendered screen, to the project,
     * and returns that new screen rather than the argument. The screen-enabled event is published
     * before the model reload event. Processed messages are stored in the argument's module and
     * messages pack.
     */
    public Screen registerScreen(CommonTemplate screenTemplate, Screen screen) {
        Screen newScreen = screenService.createDefaultScreen(screen.getModule());
        ModelEntityEvent modelReloaded = new ModelEntityEvent(project, this);
        ScreenEnabledEvent e = new ScreenEnabledEvent(newScreen, this);
        e.setEnabled(true);
        newScreen.copyFrom(screen);
        project.addScreen(newScreen);
        e.publish(session);
        modelReloaded.publish(session);
        for (PromptTemplate message : screenTemplate.getProcessedMessages()) {
            resourceStore.addMessage(screen.getModule(), screen.getMessagesPack(), message);
        }
        TemplateProperty menuItemProperty = screenTemplate.getPropertyByType(TemplateProperty.PropertyType.MENU_ITEM);
        // A menu entry is added only when the template holds a MenuItem value and the id does not
        // end in ".edit", so editor screens stay out of menus.
        if (menuItemProperty != null && menuItemProperty.getValue() instanceof MenuItem && !StringUtils.endsWith(screen.getId(), ".edit")) {
            String screenCaption = null;
            // The first caption-role message supplies the menu caption only if an overridden
            // message with the same key has a non-blank default. Otherwise screenCaption stays
            // null and addMenuItem generates a caption from the id.
            PromptTemplate p = screenTemplate.getProcessedMessages().stream()
                    .filter(pt -> "caption".equals(pt.getRole()))
                    .findFirst().orElse(null);
            if (p != null) {
                if (screenTemplate.getOverriddenMessages().stream().anyMatch(
                        pt -> Objects.equals(pt.getKey(), p.getKey()) &&
                                StringUtils.isNotBlank((String) pt.getValues().get("default"))
                )) {
                    // The caption is read from the processed message, not from the overriding one
                    // that passed the check.
                    screenCaption = (String) p.getValues().get("default");
                }
            }
            addScreenToMenu(screen.getId(), screenCaption, screen.getModule(), ((MenuItem) menuItemProperty.getValue()));
        }
        return newScreen;
    }

    private Map<String, Object> buildTemplateParams(CommonTemplate screenTemplate, String packageName) {
        Map<String, Object> params = new HashMap<>();
        params.put("api", templateApi);
        params.put("xmlNamespace_window", XmlUtils.schemaUrlForProject(project, "window"));
        params.put("packageName", packageName);
        params.put("copyright", backend.renderOrKeep(project.getCopyright(), packageName, project.getName()));
        params.put("classComment", backend.renderOrKeep(project.getClassComment(), packageName, project.getName()));
        for (TemplateProperty property : screenTemplate.getProperties()) {
            putPropertyValue(params, screenTemplate, property);
        }
        return params;
    }

    /**
     * NONE returns an empty immutable map before any view is built. Otherwise a generated view, or
     * the entity's existing "_local" view, is passed to the View overload.
     */
    public Map<CommonTemplate, Screen> createStandardScreens(MappingEntity.StandardScreensType screensType, Entity entity, AbstractModule module, String packageName, ModuleResource existingView) {
        if (screensType == MappingEntity.StandardScreensType.NONE) {
            return Collections.emptyMap();
        }
        View view = createView(entity, existingView);
        return createStandardScreens(screensType, entity, module, packageName, view);
    }

    /**
     * Builds each requested screen with its ScreenBuilder subclass, passing this object as the
     * generator, and maps each loaded template to its screen. BROWSER_AND_EDITOR yields two
     * entries, while BROWSER, EDITOR and SINGLE_SCREEN yield one each. The screens are rendered
     * but not registered.
     */
    public Map<CommonTemplate, Screen> createStandardScreens(MappingEntity.StandardScreensType screensType, Entity entity, AbstractModule module, String packageName, View view) {
        if (screensType == MappingEntity.StandardScreensType.NONE) {
            return Collections.emptyMap();
        }
        Map<CommonTemplate, Screen> builders = new HashMap<>();
        if (screensType == MappingEntity.StandardScreensType.BROWSER || screensType == MappingEntity.StandardScreensType.BROWSER_AND_EDITOR) {
            ScreenBuilder diff = new BrowseScreenBuilder(this, entity, BROWSE_SCREEN_TYPE, module, packageName, view);
            diff.build();
            builders.put(diff.getTemplate(), diff.getScreen());
        }
        if (screensType == MappingEntity.StandardScreensType.EDITOR || screensType == MappingEntity.StandardScreensType.BROWSER_AND_EDITOR) {
            ScreenBuilder diff = new EditorScreenBuilder(this, entity, EDITOR_SCREEN_TYPE, module, packageName, view);
            diff.build();
            builders.put(diff.getTemplate(), diff.getScreen());
        }
        if (screensType == MappingEntity.StandardScreensType.SINGLE_SCREEN) {
            // Combined-screen is chosen when the base projects group supports it; single-screen
            // otherwise.
            ScreenBuilder diff = new SingleScreenBuilder(this, entity,
                    ProjectUtils.isCombinedScreenSupported(project.getBaseProjectsGroup()) ? COMBINED_SCREEN_TYPE : SINGLE_SCREEN_TYPE,
                    module, packageName, view);
            diff.build();
            builders.put(diff.getTemplate(), diff.getScreen());
        }
        return builders;
    }

    /**
     * Creates the standard screens and then registers all of them, placing browse and lookup
     * screens under the given parent menu item.
     */
    public void addStandardScreensToMenu(MappingEntity.StandardScreensType screensType, Entity entity,
                                         AbstractModule module, String packageName, MenuItem parentMenuItem, ModuleResource existingView) {
        Map<CommonTemplate, Screen> builders = createStandardScreens(screensType, entity, module, packageName, existingView);
        addScreensToMenu(parentMenuItem, builders);
    }

    /**
     * Only screens whose id ends in ".browse" or ".lookup" get the parent as their MENU_ITEM
     * value; other screens keep whatever the template held. Every entry is registered. HashMap
     * iteration leaves the registration order unspecified.
     */
    private void addScreensToMenu(MenuItem parentMenuItem, Map<CommonTemplate, Screen> builders) {
        for (Map.Entry<CommonTemplate, Screen> entry : builders.entrySet()) {
            CommonTemplate screenTemplate = entry.getKey();
            Screen screen = entry.getValue();
            if (isBrowseOrLookup(screen.getId())) {
                TemplateProperty menuItemProperty = screenTemplate.getPropertyByType(TemplateProperty.PropertyType.MENU_ITEM);
                if (menuItemProperty != null) {
                    menuItemProperty.setValue(parentMenuItem);
                }
            }
            registerScreen(screenTemplate, screen);
        }
    }

    private boolean isBrowseOrLookup(String screenId) {
        return screenId.endsWith(".browse") || screenId.endsWith(".lookup");
    }

    /**
     * For a GUI module, the item goes into the web module's menu when the project has a web
     * client, else into the desktop module's menu. Nothing is added when neither client exists.
     * When both clients exist and the web menu was the target, the item is also added under the
     * matching desktop menu entry.
     */
    private void addScreenToMenu(String screenId, @Nullable String screenCaption, AbstractModule module, MenuItem parent) {
        AbstractModule target = module;
        boolean webOnly = false;

        if (module instanceof GuiModule) {
            if (module.getProject().isWebClient()) {
                target = module.getProject().getModule(WebModule.class);
                webOnly = true;
            } else if (module.getProject().isDesktopClient()) {
                target = module.getProject().getModule(DesktopModule.class);
            } else {
                return;
            }
        }
        if (!hasMenuItem(parent, screenId)) {
            addMenuItem(screenId, screenCaption, parent, target);
        }

        // Continues only when the web menu was used and a desktop client exists too; every other
        // case is finished here.
        if (!module.getProject().isDesktopClient() || !webOnly) {
            return;
        }
        // try to search menu item in desktop
        DesktopModule desktopModule = module.getProject().getModule(DesktopModule.class);

        List<MenuItem> menuItemList = new ArrayList<>();
        collectSubmenus(desktopModule.getMenuConfig().getRoot(), menuItemList);

        // A desktop entry matches when its non-blank id equals the parent's id, or when both are
        // screen items for the same screen. The first match ends the search, even if the item was
        // already present there.
        for (MenuItem menuItem : menuItemList) {
            if (StringUtils.isNotBlank(menuItem.getId()) && menuItem.getId().equals(parent.getId())
                    || (menuItem instanceof MenuScreenItem && parent instanceof MenuScreenItem
                    && Objects.equals(((MenuScreenItem) menuItem).getScreen(), ((MenuScreenItem) parent).getScreen()))) {
                if (!hasMenuItem(menuItem, screenId)) {
                    addMenuItem(screenId, screenCaption, menuItem, desktopModule);
                }
                break;
            }
        }
    }

    /**
     * Checks direct children only, comparing each child's item identifier with the screen id.
     */
    private boolean hasMenuItem(MenuItem parent, String screen) {
        for (MenuItem menuItem : parent.getSubmenus()) {
            if (Objects.equals(screen, menuItem.getItemIdentifier())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Repeats the duplicate check, so a second call for the same screen only logs. The new item is
     * keyed by screen attribute or by id, depending on the base projects. It is linked to the
     * parent in both directions, and the menu XML is rewritten before the data model event is
     * published.
     */
    private void addMenuItem(String screenId, @Nullable String screenCaption, MenuItem parent, AbstractModule module) {
        // check if menu item already added
        for (MenuItem submenu : parent.getSubmenus()) {
            if (Objects.equals(screenId, submenu.getItemIdentifier())) {
                logger.info("screen {} already added to menu {}", screenId, parent.getItemIdentifier());
                return;
            }
        }
        XmlResource2 menuConfig = module.getMenuConfig();
        DataModelEvent dataModelEvent = new DataModelEvent(menuConfig, this);
        MenuScreenItem item = new MenuScreenItem();
        if (ProjectUtils.usesScreenAttributeInMenu(project.getBaseProjectsGroup())) {
            item.setScreen(screenId);
        } else {
            item.setId(screenId);
        }
        parent.getSubmenus().add(item);
        item.setParent(parent);
        menuConfigStore.updateXml(menuConfig);

        dataModelEvent.publish(session);

        String resource = resourceStore.getMessagesPack(module);
        // Without a messages pack the menu entry stays, but no caption message is written.
        if (resource == null) {
            return;
        }
        // The caption key is "menu-config." plus the screen id, for example
        // "menu-config.app$Order.browse".
        String menuItemKey = "menu-config." + screenId;
        LocalizedValue str = resourceStore.getMessage(module, resource, menuItemKey);

        // A blank or null caption is replaced by one generated from the screen id.
        String defaultCaption = StringUtils.isBlank(screenCaption) ? StudioUtils.generateCaption(screenId, project) : screenCaption;
        str.getValues().put("default", defaultCaption);

        resourceStore.saveMessage(module, resource, str);
    }

    /**
     * Depth-first, pre-order collection of nested submenus. Screen items and separators are left
     * out, and their children are not visited.
     */
    private void collectSubmenus(MenuItem root, List<MenuItem> menuItemList) {
        for (MenuItem submenu : root.getSubmenus()) {
            if (!(submenu instanceof MenuScreenItem) && !submenu.isSeparator()) {
                menuItemList.add(submenu);
                collectSubmenus(submenu, menuItemList);
            }
        }
    }

    /**
     * Builds a view extending "_local", named after the entity class plus "-screen-view", that
     * adds each many-to-one entity reference with the "_minimal" view. With no such references it
     * returns the entity's last "_local" view and publishes nothing. Otherwise it publishes the
     * view event, adds the view to the entity under the project lock, and publishes a model
     * reload.
     */
    private View createView(Entity entity, ModuleResource existingView) {
        View view = new View();
        ViewEvent viewEvent = new ViewEvent(view, this, true);
        view.setEntity(entity);
        view.setViewConfig(existingView);
        view.setParentName("_local");
        view.setName(entity.getClassName() + "-screen-view");

        for (EntityAttribute attribute : entity.getAttributes()) {
            if (attribute.getCardinality() == EntityAttribute.Cardinality.MANY_TO_ONE &&
                    attribute.getType() instanceof Entity) {
                ViewProperty viewProperty = new ViewProperty();
                viewProperty.setName(attribute.getName());
                viewProperty.setEntity((Entity) attribute.getType());
                viewProperty.setClass(true);
                viewProperty.setViewName("_minimal");
                view.getProperties().add(viewProperty);
            }
        }

        // avoid adding empty views
        if (view.getProperties().isEmpty()) {
            return entity.getLastView("_local");
        }

        viewEvent.publish(session);

        ModelEntityEvent modelReloaded = new ModelEntityEvent(project, this);
        // The entity's view list is changed only while holding the project's app lock.
        project.getAppLock().runWithLock(() -> view.getEntity().getViews().add(view));

        modelReloaded.publish(session);
        return view;
    }

    /**
     * Drops the last extension. With an entity and a non-blank stem, it upper-cases the first
     * letter, turns hyphens into dots and prefixes the namespace and "$". For example,
     * "order-browse.xml" in namespace "app" gives "app$Order.browse", which later satisfies
     * isBrowseOrLookup. Without an entity the result is just "order-browse".
     */
    private String buildScreenId(@Nonnull String xmlFileName, @Nullable Entity entity) {
        int lastDotIndex = xmlFileName.lastIndexOf(".");
        if (lastDotIndex > -1) {
            xmlFileName = xmlFileName.substring(0, lastDotIndex);
        }
        if (!StringUtils.isBlank(xmlFileName) && entity != null) {
            String firstLetterUp = Character.toUpperCase(xmlFileName.charAt(0))
                    + xmlFileName.substring(1).replace('-', '.');
            return project.getNamespace() + "$" + firstLetterUp;
        } else {
            return xmlFileName;
        }
    }

    /**
     * Returns the lower-cased class name, for example "SalesOrder" gives "salesorder". When
     * separateEntityPackageWithUnderscore is "true", the name goes through toUpperSnakeCase before
     * lower-casing. A null or blank class name is returned unchanged.
     */
    public static String entityPackageName(Project project, Entity entity) {
        String className = entity.getClassName();
        if (StringUtils.isBlank(className)) {
            return className;
        }
        boolean separateEntityPackageWithUnderscore = Boolean.valueOf(project.getSettingOrDefault("separateEntityPackageWithUnderscore", "false"));
        if (separateEntityPackageWithUnderscore) {
            className = EntitySchemaHelper.toUpperSnakeCase(className);
        }
        return className.toLowerCase();
    }
}
