/*
 * Generates screens for an entity from screen templates and registers them in the project.
 * generateScreens picks browse, editor or single-screen builders by generation type, and each
 * builder calls back into createScreenTemplate. That method renders the descriptor and controller
 * sources with a shared parameter map, derives the screen id and reference, and saves the screen.
 * generateScreensForMenuItem then passes each result through cloneScreen, which adds a copy to the
 * project's screens and saves the template messages. For browse and lookup screens it also adds a
 * menu entry, and each change is announced on the event bus.
 */
package com.telsaria.studio.backend.sd.template;

import com.telsaria.studio.backend.EventBus;
import com.telsaria.studio.backend.MessagesRepository;
import com.telsaria.studio.backend.TemplateEngine;
import com.telsaria.studio.backend.generation.TemplateFactory;
import com.telsaria.studio.backend.generation.TemplateGenerator;
import com.telsaria.studio.backend.generation.TemplateService;
import com.telsaria.studio.backend.menu.MenuConfigXmlMapper;
import com.telsaria.studio.backend.sd.ScreenStorage;
import com.telsaria.studio.backend.sd.TemplateStore;
import com.telsaria.studio.common.Inflector;
import com.telsaria.studio.common.XmlUtils;
import com.telsaria.studio.common.event.MenuConfigSavedEvent;
import com.telsaria.studio.common.event.MenuItemUpdatedEvent;
import com.telsaria.studio.common.event.ProjectSettingsChangedEvent;
import com.telsaria.studio.common.event.ViewCreatedEvent;
import com.telsaria.studio.common.model.Cardinality;
import com.telsaria.studio.common.model.ControllerLanguage;
import com.telsaria.studio.common.model.CoreModule;
import com.telsaria.studio.common.model.EditableScreen;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.EntityDescriptor;
import com.telsaria.studio.common.model.MenuConfig;
import com.telsaria.studio.common.model.MenuItem;
import com.telsaria.studio.common.model.MenuOpenType;
import com.telsaria.studio.common.model.MenuScreenItem;
import com.telsaria.studio.common.model.ModuleGroup;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.PropertyType;
import com.telsaria.studio.common.model.ScreenAgent;
import com.telsaria.studio.common.model.ScreenGenerationType;
import com.telsaria.studio.common.model.SourceFile;
import com.telsaria.studio.common.model.TemplateDescriptor;
import com.telsaria.studio.common.model.TemplateMessage;
import com.telsaria.studio.common.model.TemplateProperty;
import com.telsaria.studio.common.model.TemplateType;
import com.telsaria.studio.common.model.View;
import com.telsaria.studio.common.model.ViewProperty;
import com.telsaria.studio.common.model.WebModule;
import com.telsaria.studio.common.model.XmlSource;

import groovy.lang.GString;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScreenTemplateGenerator extends TemplateGenerator {

    /**
     * Compared with the controller source file's extension; only an exact lower-case "groovy"
     * selects the Groovy controller language, anything else gives Java.
     */
    public static final String GROOVY_LANG = "groovy";

    private Logger LOG = LoggerFactory.getLogger(TemplateService.class);

    private ScreenStorage screenSaver;
    private ScreenTemplateHelper helper;

    /**
     * Package-private so ScreenBuilder.build can fetch templates through the owner.
     */
    TemplateFactory templateFactory;
    private EventBus context;
    private MenuConfigXmlMapper menuConfigManager;
    private MessagesRepository configRepository;

    public ScreenTemplateGenerator(Project project, TemplateStore templateStore, TemplateEngine templateEngine,
                                   ScreenStorage screenSaver, ScreenTemplateHelper helper,
                                   TemplateFactory templateFactory, EventBus context,
                                   MenuConfigXmlMapper menuConfigManager, MessagesRepository configRepository) {
        super(project, templateStore, templateEngine);
        this.screenSaver = screenSaver;
        this.helper = helper;
        this.templateFactory = templateFactory;
        this.context = context;
        this.menuConfigManager = menuConfigManager;
        this.configRepository = configRepository;
    }

    /**
     * Preconditions: the template must be of type SCREEN and contain both a "descriptor" and a
     * "controller" source file, otherwise an IllegalArgumentException is thrown before anything is
     * rendered or saved.
     */
    public EditableScreen createScreenTemplate(@Nonnull TemplateDescriptor screenTemplate, Module module, String fullPackageName) {
        if (screenTemplate.getTemplateType() != TemplateType.SCREEN) {
            throw new IllegalArgumentException("Incorrect screen template type: " + screenTemplate.getTemplateType());
        }
        SourceFile descriptorSourceFile = screenTemplate.findSourceFile("descriptor");
        if (descriptorSourceFile == null) {
            throw new IllegalArgumentException("Descriptor source file not found in screen template");
        }
        SourceFile controllerSourceFile = screenTemplate.findSourceFile("controller");
        if (controllerSourceFile == null) {
            throw new IllegalArgumentException("Controller source file not found in screen template");
        }

        // One parameter map serves every rendering step below, so the descriptor, file names and
        // controller all see the same values.
        Map<String, Object> params = buildTemplateParams(screenTemplate, fullPackageName);

        String descriptorTemplate = descriptorSourceFile.getSourceCode();
        String method;
        // A source runs through the template engine only when isTemplate accepts it; otherwise its
        // text is used as it stands.
        if (isTemplate(descriptorTemplate)) {
            method = templateEngine.process(descriptorTemplate, params);
        } else {
            method = descriptorTemplate;
        }
        String processedMethod = method;
        EditableScreen screenTemplate2 = new EditableScreen();
        screenTemplate2.setModule(module);
        // The rendered descriptor is parsed and given the project's XML namespaces before it is
        // stored on the screen.
        screenTemplate2.setXml(XmlUtils.withProjectNamespaces(XmlUtils.parse(processedMethod), project));

        // The descriptor's file name, which may itself be a template, is used for the screen
        // reference and, when no screenId parameter exists, for the id.
        String screenName = descriptorSourceFile.getTemplateFileNameWithExt();
        if (isTemplate(screenName)) {
            screenName = templateEngine.process(screenName, params);
        }

        String screenId;
        Object screenIdObj = params.get("screenId");
        // A screenId parameter is used only when it is a Java String or a Groovy GString; any
        // other value, or no value, falls back to deriving the id from the file name.
        if (screenIdObj instanceof String || screenIdObj instanceof GString) {
            screenId = String.valueOf(screenIdObj);
        } else {
            EntityDescriptor entity = null;
            // If several properties are of ENTITY type, the last one wins; with none, the entity
            // stays null and buildScreenId takes its plain branch.
            for (TemplateProperty property : screenTemplate.getProperties()) {
                if (property.getPropertyType() == PropertyType.ENTITY) {
                    entity = (EntityDescriptor) property.getValue();
                }
            }
            screenId = buildScreenId(screenName, entity);
        }
        screenTemplate2.setId(screenId);
        // The reference is the package path plus the file name, e.g. "com.acme.web.customer" and
        // "customer-browse.xml" give "com/acme/web/customer/customer-browse.xml".
        screenTemplate2.setReference(fullPackageName.replace('.', '/') + '/' + screenName);
        screenTemplate2.setProcessedXml(screenTemplate2.getXml());
        screenManager.initScreen(screenTemplate2);

        // The screen is saved here, before the controller name, language, source and agent are set
        // below.
        screenSaver.save(screenTemplate2);

        String controllerName = controllerSourceFile.getTemplateFileName();
        if (isTemplate(controllerName)) {
            controllerName = templateEngine.process(controllerName, params);
        }
        // The controller name is qualified with the same package used for the reference.
        screenTemplate2.setControllerName(fullPackageName + '.' + controllerName);
        screenTemplate2.setControllerLang(controllerSourceFile.getFileExt().equals(GROOVY_LANG) ?
                ControllerLanguage.GROOVY : ControllerLanguage.JAVA);

        String controller = controllerSourceFile.getSourceCode();
        if (isTemplate(controller)) {
            controller = templateEngine.process(controller, params);
        }
        screenTemplate2.setController(controller);

        // The agent is set only when the AGENT_TYPE property exists and actually holds a
        // ScreenAgent; otherwise the screen keeps its default.
        TemplateProperty agentTypeParam = screenTemplate.findPropertyByType(PropertyType.AGENT_TYPE);
        if (agentTypeParam != null) {
            Object obj = agentTypeParam.getValue();
            if (obj instanceof ScreenAgent) {
                screenTemplate2.setAgent((ScreenAgent) obj);
            }
        }

        // Messages are processed with the same parameters; cloneScreen later reads the template's
        // processed messages to save them.
        processMessages(screenTemplate, params);

        return screenTemplate2;
    }

    /**
     * Registers a generated screen in the project. A new screen is created in the old screen's
     * module and filled from the old one by copyFrom. It is then added to the project's screens,
     * and a menu-item-created event and a settings-changed event are posted. The template's
     * processed messages go into the old screen's messages pack, and a menu entry is added when
     * the template's MENU_ITEM property holds a MenuItem.
     */
    public EditableScreen cloneScreen(TemplateDescriptor screenTemplate, EditableScreen oldScreen) {
        EditableScreen editableScreen = screenManager.createScreen(oldScreen.getModule());

        // Both events are built before the screen is copied and added, but posted only after it is
        // in the project's screen list.
        ProjectSettingsChangedEvent projectSettingsChangedEvent = new ProjectSettingsChangedEvent(project, this);
        MenuItemUpdatedEvent menuItemUpdatedEvent = new MenuItemUpdatedEvent(editableScreen, this);
        menuItemUpdatedEvent.setCreated(true);
        editableScreen.copyFrom(oldScreen);
        project.getScreens().add(editableScreen);

        menuItemUpdatedEvent.post(context);
        projectSettingsChangedEvent.post(context);

        for (TemplateMessage message : screenTemplate.getProcessedMessages()) {
            configRepository.saveMessage(oldScreen.getModule(), oldScreen.getMessagesPack(), message);
        }

        TemplateProperty menuItemPropertyValue = screenTemplate.findPropertyByType(PropertyType.MENU_ITEM);
        if (menuItemPropertyValue != null
                && menuItemPropertyValue.getValue() instanceof MenuItem) {
            // The menu entry uses the old screen's id and module and no open type, so
            // addScreenMenuItem leaves the item's open type at its default.
            addScreenToMenu(oldScreen.getId(), null, oldScreen.getModule(), (MenuItem) menuItemPropertyValue.getValue());
        }

        return editableScreen;
    }

    private Map<String, Object> buildTemplateParams(TemplateDescriptor screenTemplate, String fullPackageName) {
        Map<String, Object> params = new HashMap<>();
        params.put("helper", helper);
        params.put("xmlNamespace_window", XmlUtils.getNamespace(project, "window"));
        params.put("packageName", fullPackageName);
        params.put("copyright", templateEngine.processComment(project.getCopyright(), fullPackageName, project.getName()));
        params.put("classComment", templateEngine.processComment(project.getClassComment(), fullPackageName, project.getName()));
        for (TemplateProperty property : screenTemplate.getProperties()) {
            putPropertyParam(params, property);
        }
        return params;
    }

    /**
     * Returns an empty map for NONE before any view is created, so no view or events are produced
     * in that case; otherwise the view comes from createScreenView, which may register a new view
     * in the project.
     */
    public Map<TemplateDescriptor, EditableScreen> generateScreens(ScreenGenerationType screenType,
                                                                   EntityDescriptor entity,
                                                                   Module module,
                                                                   String packagePrefix,
                                                                   XmlSource xmlSource) {
        if (screenType == ScreenGenerationType.NONE) {
            return Collections.emptyMap();
        }

        View view;
        view = createScreenView(entity, xmlSource);

        return generateScreens(screenType, entity, module, packagePrefix, view);
    }

    /**
     * Results are keyed by the template each screen was built from. BROWSER_AND_EDITOR gives two
     * entries, BROWSER, EDITOR and SINGLE_SCREEN one each, and any other type an empty mutable
     * map. The strings "browse-screen", "editor-screen" and "single-screen" are the template names
     * looked up by the builders.
     */
    public Map<TemplateDescriptor, EditableScreen> generateScreens(ScreenGenerationType screenType,
                                                                   EntityDescriptor entity,
                                                                   Module module,
                                                                   String packagePrefix,
                                                                   View view) {
        if (screenType == ScreenGenerationType.NONE) {
            return Collections.emptyMap();
        }

        Map<TemplateDescriptor, EditableScreen> screens = new HashMap<>();

        if (screenType == ScreenGenerationType.BROWSER
                ||
                screenType == ScreenGenerationType.BROWSER_AND_EDITOR) {
            ScreenBuilder browseScreenBuilder =
                    new BrowseScreenBuilder(this, entity, "browse-screen", module, packagePrefix, view);
            browseScreenBuilder.build();
            screens.put(browseScreenBuilder.getTemplate(), browseScreenBuilder.getScreen());

        }

        if (screenType == ScreenGenerationType.EDITOR
                ||
                screenType == ScreenGenerationType.BROWSER_AND_EDITOR) {

            ScreenBuilder editorScreenBuilder = new EditorScreenBuilder(
                    this, entity, "editor-screen", module, packagePrefix, view);
            editorScreenBuilder.build();
            screens.put(editorScreenBuilder.getTemplate(), editorScreenBuilder.getScreen());
        }

        if (screenType == ScreenGenerationType.SINGLE_SCREEN) {
            ScreenBuilder singleScreenBuilder = new SingleScreenBuilder(
                    this, entity, "single-screen", module, packagePrefix, view);
            singleScreenBuilder.build();
            screens.put(singleScreenBuilder.getTemplate(), singleScreenBuilder.getScreen());
        }

        return screens;
    }

    public void generateScreensForMenuItem(ScreenGenerationType screenType,
                                           EntityDescriptor entity,
                                           Module module,
                                           String basePackage,
                                           MenuItem selectedMenuItem,
                                           XmlSource xmlSource) {
        // Generation and registration are separate steps: screens are first rendered and saved,
        // then each is cloned into the project and optionally placed in the menu.
        Map<TemplateDescriptor, EditableScreen> screens =
                generateScreens(screenType, entity, module, basePackage, xmlSource);

        registerScreens(selectedMenuItem, screens);
    }

    /**
     * Only screens whose id ends in ".browse" or ".lookup" get the selected menu item written into
     * their template's MENU_ITEM property, so cloneScreen adds only those to the menu. Every
     * screen is cloned; HashMap iteration gives no fixed order.
     */
    private void registerScreens(MenuItem menuItem, Map<TemplateDescriptor, EditableScreen> screens) {
        for (Map.Entry<TemplateDescriptor, EditableScreen> entry : screens.entrySet()) {
            TemplateDescriptor template = entry.getKey();
            EditableScreen screen = entry.getValue();

            if (isBrowseOrLookup(screen.getId())) {
                TemplateProperty templateMenuItemProperty =
                        template.findPropertyByType(PropertyType.MENU_ITEM);
                if (templateMenuItemProperty != null) {
                    templateMenuItemProperty.setValue(menuItem);
                }
            }

            cloneScreen(template, screen);
        }
    }

    private boolean isBrowseOrLookup(String screenId) {
        // A suffix check on the final id, e.g. "app$Customer.browse" matches while
        // "app$Customer.edit" does not.
        return screenId.endsWith(".browse") || screenId.endsWith(".lookup");
    }

    /**
     * Adds a screen under the selected menu item in the module's menu. For a ModuleGroup the item
     * goes into the core module's menu instead. When the project also has a desktop client, it
     * goes as well under the web module's menu item with the same id. Existing entries with the
     * screen's id are left alone in both places.
     */
    private void addScreenToMenu(String screenId, MenuOpenType openType, Module module, MenuItem selectedMenuItem) {
        boolean isGroup = false;
        Module targetModule = module;

        // a module group's screens go to the project's core module menu
        if (module instanceof ModuleGroup) {
            targetModule = module.getProject().getModule(CoreModule.class);
            isGroup = true;
        }

        if (!containsSubmenu(selectedMenuItem, screenId)) {
            addScreenMenuItem(screenId, openType, selectedMenuItem, targetModule);
        }

        if (module.getProject().isDesktopClient() && isGroup) {

            // add to web module
            WebModule webModule = module.getProject().getModule(WebModule.class);
            List<MenuItem> items = new ArrayList<>();
            // The web menu tree is flattened depth-first, and the first item whose id equals the
            // selected item's id receives the entry; the loop stops there whether or not an entry
            // was added.
            collectMenuItems(webModule.getMenuConfig().getRoot(), items);

            for (MenuItem menuItem : items) {
                if (menuItem.getId().equals(selectedMenuItem.getId())) {
                    if (!containsSubmenu(menuItem, screenId)) {
                        addScreenMenuItem(screenId, openType, menuItem, webModule);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Checks direct children only; a matching id deeper in the tree is not found.
     */
    private boolean containsSubmenu(MenuItem parentMenuItem, String itemId) {
        List<MenuItem> items = parentMenuItem.getSubmenus();
        for (MenuItem item : items) {
            if (itemId.equals(item.getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds a screen menu item under menuItem, saves the module's menu config and posts a saved
     * event. It then makes sure a caption message exists. The message key is "menu-config." plus
     * the screen id, and a default caption built from the id is written only when the "default"
     * value is missing. A module with no messages pack still gets the menu item but no message.
     */
    private void addScreenMenuItem(String screenId, MenuOpenType openType,
                                   MenuItem menuItem, Module module) {

        // skip if already added
        for (MenuItem item : menuItem.getSubmenus()) {
            if (screenId.equals(item.getId())) {
                LOG.info("screen {} already added to menu {}", screenId, menuItem.getId());
                return;
            }
        }

        MenuConfig menuConfig = module.getMenuConfig();
        // The event is created before the menu changes but posted only after the config has been
        // saved.
        MenuConfigSavedEvent menuConfigSavedEvent = new MenuConfigSavedEvent(menuConfig, this);

        MenuScreenItem screenMenuItem = new MenuScreenItem(screenId);
        if (openType != null) {
            screenMenuItem.setOpenType(openType);
        }
        menuItem.getSubmenus().add(screenMenuItem);
        // The new item is linked both ways, in the parent's submenu list and through its parent
        // reference.
        screenMenuItem.setParent(menuItem);

        menuConfigManager.save(menuConfig);
        menuConfigSavedEvent.post(context);

        String filename = configRepository.getMessagesPack(module);
        if (filename == null) {
            return;
        }
        String key = "menu-config." + screenId;
        TemplateMessage message = configRepository.getMessage(module, filename, key);
        if (message.getValues().get("default") == null) {
            message.getValues().put("default", Inflector.toCaption(screenId, module.getProject()));
            configRepository.saveMessage(module, filename, message);
        }
    }

    /**
     * Collects, in depth-first pre-order, every menu item that is neither a screen item nor a
     * separator. The subtrees below skipped items are not visited.
     */
    private void collectMenuItems(MenuItem menuItem, List<MenuItem> items) {
        for (MenuItem item : menuItem.getSubmenus()) {
            if (!(item instanceof MenuScreenItem) && !item.isSeparator()) {
                items.add(item);
                collectMenuItems(item, items);
            }
        }
    }

    /**
     * Builds a view named "<ClassName>-screen-view" that extends "_local" and adds a "_minimal"
     * reference for each many-to-one attribute whose type is an entity. If no such attribute
     * exists, the new view is discarded and the entity's own "_local" view is returned, with no
     * events and no change to the project.
     */
    private View createScreenView(EntityDescriptor entity, XmlSource viewConfig) {
        View ev = new View();
        final ViewCreatedEvent addViewCommand = new ViewCreatedEvent(ev, this, true);
        ev.setEntity(entity);
        ev.setViewConfig(viewConfig);

        ev.setParentName("_local");
        ev.setName(entity.getClassName() + "-screen-view");

        for (EntityAttribute attr : entity.getAttributes()) {
            if (attr.getCardinality() == Cardinality.MANY_TO_ONE
                    && attr.getType() instanceof EntityDescriptor) {
                ViewProperty viewProperty = new ViewProperty();
                viewProperty.setName(attr.getName());
                viewProperty.setEntity((EntityDescriptor) attr.getType());
                viewProperty.setClass(true);
                viewProperty.setViewName("_minimal");
                ev.getProperties().add(viewProperty);
            }
        }
        if (ev.getProperties().isEmpty()) {
            return entity.findView("_local");
        }
        // The view-created event is posted before the view is added to the project and entity view
        // lists; those additions run under the project's application lock.
        addViewCommand.post(context);
        ProjectSettingsChangedEvent projectSettingsChangedEvent =
                new ProjectSettingsChangedEvent(project, this);
        project.getAppLock().execute(() -> {
            project.getViews().add(ev);
            ev.getEntity().getViews().add(ev);
        });
        projectSettingsChangedEvent.post(context);
        return ev;
    }

    /**
     * Derives a screen id from the descriptor file name. The last extension is stripped, and a
     * blank result is returned as is, so ".xml" gives "". With an entity, the id becomes namespace
     * + "$" + the name with its first letter upper-cased and dashes turned into dots. For example
     * "customer-browse.xml" with namespace "app" gives "app$Customer.browse", and without an
     * entity it gives "customer.browse".
     */
    private String buildScreenId(@Nonnull String screenPath, @Nullable EntityDescriptor entity) {
        String screenId = screenPath;

        // Only the last dot is cut, so "a.b.xml" becomes "a.b".
        int pos = screenId.lastIndexOf(".");
        if (pos > -1) {
            screenId = screenId.substring(0, pos);
        }

        if (StringUtils.isBlank(screenId)) {
            return screenId;
        }

        if (entity != null) {
            StringBuilder sb = new StringBuilder();
            sb.append(project.getNamespace())
                    .append('$')
                    .append(Character.toUpperCase(screenId.charAt(0)))
                    .append(screenId.substring(1).replace('-', '.'));
            screenId = sb.toString();
        } else {
            screenId = screenId.replace('-', '.');
        }
        return screenId;
    }
}
