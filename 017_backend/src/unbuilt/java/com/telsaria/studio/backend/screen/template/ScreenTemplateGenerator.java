/*
 * Turns screen templates into screen descriptors and controller sources, then registers them with
 * the project and its menus. generateScreens picks which of the browse, editor and single-screen
 * generators to run, and each of these calls back into generateScreen to render the descriptor
 * XML, file names and controller code with the template engine. registerScreen then copies each
 * result into a new project descriptor, runs the descriptor and project update commands, saves the
 * processed messages and, when a menu item property holds a MenuItem, adds the screen to the web
 * module menu and, for desktop clients, to the desktop menu. The static helpers derive screen
 * packages from project settings.
 */
package com.telsaria.studio.backend.screen.template;

import com.google.common.base.Splitter;
import com.telsaria.studio.backend.CommandProcessor;
import com.telsaria.studio.backend.MessageStorage;
import com.telsaria.studio.backend.TemplateEngine;
import com.telsaria.studio.backend.entity.NamingUtils;
import com.telsaria.studio.backend.menu.MenuStorage;
import com.telsaria.studio.backend.platform.PlatformVersions;
import com.telsaria.studio.backend.sd.ScreenDescriptorContext;
import com.telsaria.studio.backend.sd.ScreenDescriptorWriter;
import com.telsaria.studio.backend.source.parser.JavaParser;
import com.telsaria.studio.backend.template.TemplateFactory;
import com.telsaria.studio.backend.template.TemplateGeneratorBase;
import com.telsaria.studio.backend.template.TemplateLoader;
import com.telsaria.studio.common.InflectionUtils;
import com.telsaria.studio.common.XmlUtils;
import com.telsaria.studio.common.command.MenuCommand;
import com.telsaria.studio.common.command.ProjectUpdateCommand;
import com.telsaria.studio.common.command.ScreenDescriptorCommand;
import com.telsaria.studio.common.command.ViewCommand;
import com.telsaria.studio.common.model.Cardinality;
import com.telsaria.studio.common.model.DesktopModule;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.EntityView;
import com.telsaria.studio.common.model.GuiModule;
import com.telsaria.studio.common.model.LocalizedMessage;
import com.telsaria.studio.common.model.MenuConfig;
import com.telsaria.studio.common.model.MenuItem;
import com.telsaria.studio.common.model.OpenType;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.ProjectModule;
import com.telsaria.studio.common.model.PropertyType;
import com.telsaria.studio.common.model.ScreenAgent;
import com.telsaria.studio.common.model.ScreenDescriptor;
import com.telsaria.studio.common.model.ScreenMenuItem;
import com.telsaria.studio.common.model.ScreenTemplateType;
import com.telsaria.studio.common.model.SourceLanguage;
import com.telsaria.studio.common.model.Template;
import com.telsaria.studio.common.model.TemplateProperty;
import com.telsaria.studio.common.model.TemplateSource;
import com.telsaria.studio.common.model.TemplateType;
import com.telsaria.studio.common.model.ViewConfig;
import com.telsaria.studio.common.model.ViewProperty;
import com.telsaria.studio.common.model.WebModule;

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

public class ScreenTemplateGenerator extends TemplateGeneratorBase {

    public static final String GROOVY = "groovy";

    /**
     * CONTROLLER and DESCRIPTOR name the source groups that generateScreen reads from a screen
     * template.
     */
    public static final String CONTROLLER = "controller";

    public static final String DESCRIPTOR = "descriptor";

    private Logger logger = LoggerFactory.getLogger(TemplateLoader.class);
    private ScreenDescriptorWriter screenWriter;
    private TemplateApi api;
    /**
     * Package-private so that ScreenGenerator can create SCREEN templates through its owner.
     */
    TemplateFactory templateFactory;
    private CommandProcessor resolver;
    private MenuStorage menuStorage;
    private MessageStorage messageSaver;

    public ScreenTemplateGenerator(Project project, ScreenDescriptorContext sdContext, TemplateEngine templateEngine, ScreenDescriptorWriter screenWriter, TemplateApi api,
                                   TemplateFactory templateFactory, CommandProcessor resolver, MenuStorage menuStorage,
                                   MessageStorage messageSaver, JavaParser javaParser) {
        super(project, sdContext, templateEngine, javaParser);
        this.screenWriter = screenWriter;
        this.api = api;
        this.templateFactory = templateFactory;
        this.resolver = resolver;
        this.menuStorage = menuStorage;
        this.messageSaver = messageSaver;
    }

    /**
     * Joins the root package and the group package, then appends the
     * settingsDefaultPackageForScreen setting when it is not blank, with both slash kinds turned
     * into dots; for example, root app, group web and setting screens/main give
     * app.web.screens.main.
     */
    public static String buildPackageName(Project project, String groupPack) {
        String defaultSubpackage = project.getSetting("settingsDefaultPackageForScreen");
        String packageName = project.getRootPackage() + "." + groupPack;
        if (StringUtils.isNotBlank(defaultSubpackage)) {
            packageName += "." + defaultSubpackage.replace('\\', '.').replace('/', '.');
        }

        return packageName;
    }

    /**
     * Builds on buildPackageName, optionally repeats the entity's own package path, and always
     * ends with the entity subpackage.
     */
    public static String buildScreenPackage(Project project, @Nonnull Entity entity, String groupPack) {
        String projectRootPackage = project.getRootPackage();
        StringBuilder screenPackage = new StringBuilder(buildPackageName(project, groupPack));
        boolean repeatEntityPack = Boolean.parseBoolean(project.getSettingOrDefault("repeatEntityPackageForScreen", "false"));
        if (repeatEntityPack) {
            // Removes the first occurrence of the root package, with its following dot if there is
            // one, from the entity package, with the root's dots escaped for the regex; for
            // example, root app and entity package app.sales.entity leave sales.entity.
            String entityScreenPack = entity.getPackageName().trim()
                    .replaceFirst(projectRootPackage.replace(".", "\\.") + "(\\.)?", "");

            // Empty segments and segments named entity or entities are dropped, so sales.entity
            // adds only .sales.
            if (StringUtils.isNotBlank(entityScreenPack)) {
                Splitter.on('.')
                        .omitEmptyStrings()
                        .splitToList(entityScreenPack)
                        .stream()
                        .filter(s -> !s.equals("entity") && !s.equals("entities"))
                        .forEach(packagePart -> screenPackage.append('.').append(packagePart));
            }
        }
        // With default settings an entity class Order adds .order; with root app, group web and
        // the repeat setting on, the example above gives app.web.sales.order.
        screenPackage.append('.').append(getEntitySubpackage(project, entity));

        return screenPackage.toString();
    }


    /**
     * Renders the controller from the template's Java source.
     */
    public ScreenDescriptor generateScreen(@Nonnull Template screenTemplate,
                                        ProjectModule module, String packageName) {
        return generateScreen(screenTemplate, module, packageName, SourceLanguage.JAVA);
    }

    /**
     * Renders one SCREEN template into a descriptor. It uses the first descriptor source and the
     * controller source that matches the language, builds the engine parameters, renders the XML,
     * descriptor name and controller, sets the id, reference and agent, writes the descriptor, and
     * processes the template messages. A null language means Java. A template of another type, or
     * one with no descriptor source or no matching controller source, throws
     * IllegalArgumentException.
     */
    public ScreenDescriptor generateScreen(@Nonnull Template screenTemplate, ProjectModule module,
                                        String packageName, @Nullable SourceLanguage language) {
        if (language == null) {
            language = SourceLanguage.JAVA;
        }

        if (screenTemplate.getTemplateType() != TemplateType.SCREEN)
            throw new IllegalArgumentException("Incorrect screen template type: " + screenTemplate.getTemplateType());

        TemplateSource descriptorTemplateSource = screenTemplate.getSources(DESCRIPTOR).stream().findFirst().orElse(null);
        if (descriptorTemplateSource == null)
            throw new IllegalArgumentException("Descriptor source file not found in screen template");

        // the last controller source matching the requested language wins
        TemplateSource controllerTemplateSource = null;
        for (TemplateSource tSource : screenTemplate.getSources(CONTROLLER)) {
            // getExt is compared with a dot-prefixed file extension, so a source with extension
            // java matches only a language whose getExt is .java.
            if (Objects.equals(language.getExt(), "." + tSource.getFileExt())) {
                controllerTemplateSource = tSource;
            }
        }

        if (controllerTemplateSource == null)
            throw new IllegalArgumentException("Controller source file not found in screen template");

        Map<String, Object> params = buildScreenParams(screenTemplate, packageName);

        String xmlCode;
        String xmlTemplate = descriptorTemplateSource.getSourceCode();
        // Sources without template expressions are used as they are, with no engine pass.
        if (containsTemplateExpressions(xmlTemplate)) {
            xmlCode = templateEngine.processTemplate(xmlTemplate, params);
        } else {
            xmlCode = xmlTemplate;
        }

        ScreenDescriptor screenDescriptor = new ScreenDescriptor();

        screenDescriptor.setModule(module);
        // The rendered XML is parsed and gets the project namespaces applied before it is stored.
        screenDescriptor.setXml(XmlUtils.applyNamespaces(XmlUtils.parse(xmlCode), project));

        // The descriptor file name keeps its extension and may itself hold template expressions,
        // which are rendered with the same parameters.
        String descriptorName = descriptorTemplateSource.getTemplateFileNameWithExt();
        if (containsTemplateExpressions(descriptorName)) {
            descriptorName = templateEngine.processTemplate(descriptorName, params);
        }

        // A screenId parameter that is a character sequence wins; a missing entry or a value of
        // any other type falls back to an id built from the descriptor file name.
        Object screenId = params.get("screenId");
        if (!(screenId instanceof CharSequence)) {
            Entity mainEntity = null;
            // When several ENTITY properties exist, the last one counts; buildViewNamespace only
            // checks whether it is null.
            for (TemplateProperty pv : screenTemplate.getProperties()) {
                if (pv.getPropertyType() == PropertyType.ENTITY) {
                    mainEntity = (Entity) pv.getValue();
                }
            }
            screenId = buildViewNamespace(descriptorName, mainEntity);
        }
        screenDescriptor.setId(String.valueOf(screenId));
        // The reference is the package as a path plus the descriptor file name; for example,
        // app.web.order and order-browse.xml give app/web/order/order-browse.xml.
        screenDescriptor.setReference(packageName.replace('.', '/') + "/" + descriptorName);
        // The processed XML starts out as the same XML that was just stored.
        screenDescriptor.setProcessedXml(screenDescriptor.getXml());

        // The descriptor is prepared and written before the controller name, language and code are
        // set below, so at the time of the write these fields are not yet filled in.
        descriptorSupport.prepareDescriptor(screenDescriptor);
        screenWriter.writeDescriptor(screenDescriptor);

        // The controller file name is taken without its extension and prefixed with the package,
        // giving a qualified class name such as app.web.order.OrderBrowse.
        String controllerName = controllerTemplateSource.getTemplateFileName();
        if (containsTemplateExpressions(controllerName)) {
            controllerName = templateEngine.processTemplate(controllerName, params);
        }

        screenDescriptor.setControllerName(packageName + "." + controllerName);
        // Any extension other than groovy is recorded as Java.
        screenDescriptor.setControllerLang(controllerTemplateSource.getFileExt().equals("groovy") ? SourceLanguage.GROOVY : SourceLanguage.JAVA);

        String controllerCode;
        String controllerTemplate = controllerTemplateSource.getSourceCode();
        if (containsTemplateExpressions(controllerTemplate)) {
            controllerCode = templateEngine.processTemplate(controllerTemplate, params);
        } else {
            controllerCode = controllerTemplate;
        }
        screenDescriptor.setController(controllerCode);

        // The agent is only set when the AGENT_TYPE property holds a ScreenAgent; a missing
        // property, a null value or any other value leaves the descriptor's agent as it is.
        TemplateProperty agentProperty = screenTemplate.findProperty(PropertyType.AGENT_TYPE);

        if (agentProperty != null) {
            Object agentValue = agentProperty.getValue();

            if (agentValue instanceof ScreenAgent)
                screenDescriptor.setAgent((ScreenAgent) agentValue);
        }

        // Template messages are processed with the same parameters that were used for the sources.
        processTemplateMessages(screenTemplate, params);

        return screenDescriptor;
    }

    /**
     * Registers a copy of the generated descriptor instead of the given object, so the returned
     * descriptor is the one the project holds. The menu is updated only when the template carries
     * a MenuItem.
     */
    public ScreenDescriptor registerScreen(Template template, ScreenDescriptor descriptor) {
        ScreenDescriptor newDescriptor = descriptorSupport.createDescriptor(descriptor.getModule());
        // Both commands are created before the project changes and run after the screen is added,
        // with the descriptor command marked as new and run first.
        ProjectUpdateCommand messageResolver = new ProjectUpdateCommand(project, this);
        ScreenDescriptorCommand descriptorCmd = new ScreenDescriptorCommand(newDescriptor, this);
        descriptorCmd.setNew(true);

        newDescriptor.copyFrom(descriptor);
        project.addScreen(newDescriptor);

        descriptorCmd.execute(resolver);
        messageResolver.execute(resolver);

        // Messages are saved to the module and messages pack of the descriptor that was passed in.
        for (LocalizedMessage message : template.getProcessedMessages()) {
            messageSaver.saveMessage(descriptor.getModule(), descriptor.getMessagesPack(), message);
        }

        // Only a MENU_ITEM property whose value is a MenuItem adds the screen to menus; a null
        // open mode is passed, so no open type is set on the new item.
        TemplateProperty menuProperty = template.findProperty(PropertyType.MENU_ITEM);
        if (menuProperty != null && menuProperty.getValue() instanceof MenuItem) {
            addScreenToMenu(descriptor.getId(), null, descriptor.getModule(), (MenuItem) menuProperty.getValue());
        }
        return newDescriptor;
    }

    private Map<String, Object> buildScreenParams(Template screenTemplate, String packageName) {
        Map<String, Object> params = new HashMap<>();
        params.put("api", api);
        params.put("xmlNamespace_window", XmlUtils.getNamespace(project, "window"));
        params.put("packageName", packageName);
        params.put("copyright", templateEngine.processHeader(project.getCopyright(), packageName,
                project.getName()));
        params.put("classComment", templateEngine.processHeader(project.getClassComment(), packageName,
                project.getName()));

        for (TemplateProperty pv : screenTemplate.getProperties()) {
            putPropertyValue(params, pv);
        }

        return params;
    }

    /**
     * For any type other than NONE, first creates the screen view from the view config; for NONE
     * nothing is created and an empty map is returned.
     */
    public Map<Template, ScreenDescriptor> generateScreens(ScreenTemplateType
                                                screenTemplateType, Entity entity, ProjectModule module, String packageName,
                                                ViewConfig viewConfig) {
        if (screenTemplateType == ScreenTemplateType.NONE)
            return Collections.emptyMap();

        EntityView entityView = createScreenView(entity, viewConfig);
        return generateScreens(screenTemplateType, entity, module, packageName, entityView);
    }

    /**
     * Runs the generators the type selects and maps each template to its descriptor: BROWSER gives
     * one browse screen, EDITOR one editor, BROWSER_AND_EDITOR both, SINGLE_SCREEN one single
     * screen, and any other type an empty map. The screens are only generated here, not
     * registered.
     */
    public Map<Template, ScreenDescriptor> generateScreens(ScreenTemplateType
                                                screenTemplateType, Entity entity, ProjectModule module, String packageName,
                                                EntityView entityView) {
        if (screenTemplateType == ScreenTemplateType.NONE)
            return Collections.emptyMap();

        Map<Template, ScreenDescriptor> screens = new HashMap<>();

        if (screenTemplateType == ScreenTemplateType.BROWSER
                || screenTemplateType == ScreenTemplateType.BROWSER_AND_EDITOR) {
            // browse-screen, editor-screen and single-screen are the template keys the generators
            // pass to the template factory, and all three share one entity view.
            BrowseScreenGenerator browseScreenGenerator = new BrowseScreenGenerator(this, entity, "browse-screen", module, packageName, entityView);
            browseScreenGenerator.generate();
            screens.put(browseScreenGenerator.getScreenTemplate(), browseScreenGenerator.getScreenDescriptor());
        }

        if (screenTemplateType == ScreenTemplateType.EDITOR
                || screenTemplateType == ScreenTemplateType.BROWSER_AND_EDITOR) {
            EditorScreenGenerator editorScreenGenerator = new EditorScreenGenerator(this, entity, "editor-screen", module, packageName, entityView);
            editorScreenGenerator.generate();
            screens.put(editorScreenGenerator.getScreenTemplate(), editorScreenGenerator.getScreenDescriptor());
        }

        if (screenTemplateType == ScreenTemplateType.SINGLE_SCREEN) {
            SingleScreenGenerator singleScreenGenerator = new SingleScreenGenerator(this, entity, "single-screen", module, packageName, entityView);
            singleScreenGenerator.generate();
            screens.put(singleScreenGenerator.getScreenTemplate(), singleScreenGenerator.getScreenDescriptor());
        }

        return screens;
    }

    /**
     * Generates the screens and registers every one of them, attaching the menu item only to those
     * that qualify.
     */
    public void generateScreensForMenu(ScreenTemplateType
                                                 screenTemplateType, Entity entity, ProjectModule module, String packageName,
                                       MenuItem menuItem, ViewConfig viewConfig) {
        Map<Template, ScreenDescriptor> screens = generateScreens(screenTemplateType, entity, module, packageName, viewConfig);
        attachScreensToMenu(menuItem, screens);
    }

    // only browse and lookup screens are put into the menu
    private void attachScreensToMenu(MenuItem menuItem,
                                   Map<Template, ScreenDescriptor> screens) {
        // The map is a HashMap, so the screens are registered in no fixed order.
        for (Map.Entry<Template, ScreenDescriptor> e : screens.entrySet()) {
            Template template = e.getKey();
            ScreenDescriptor descriptor = e.getValue();

            // The menu item is stored in the template's MENU_ITEM property, which registerScreen
            // reads later; templates without that property are left unchanged.
            if (isBrowseOrLookup(descriptor.getId())) {
                TemplateProperty mProperty = template.findProperty(PropertyType.MENU_ITEM);

                if (mProperty != null)
                    mProperty.setValue(menuItem);
            }

            // Every screen is registered, whether or not it goes into the menu.
            registerScreen(template, descriptor);
        }
    }

    /**
     * Matches by id suffix: app$Order.browse matches, while app$Order.edit does not.
     */
    private boolean isBrowseOrLookup(String id) {
        return id.endsWith(".browse") || id.endsWith(".lookup");
    }

    private void addScreenToMenu(String screenId,
                                 OpenType openMode,
                                 ProjectModule module,
                                 MenuItem menuItem) {
        boolean addToChildMenu = false;
        ProjectModule targetModule = module;

        // screens of the GUI module go to the web module menu and, for desktop clients, to the desktop menu as well
        if (module instanceof GuiModule) {
            targetModule = module.getProject().getModule(WebModule.class);
            addToChildMenu = true;
        }

        // The screen is added under the given item only if no direct child already has this screen
        // id, so calling this twice does not duplicate the entry.
        if (!containsScreenItem(menuItem, screenId)) {
            addMenuItem(screenId, openMode, menuItem, targetModule);
        }

        // The desktop step runs only when the screen came from a GUI module and the project is a
        // desktop client.
        if (module.getProject().isDesktopClient() && addToChildMenu) {
            DesktopModule desktopModule = module.getProject().getModule(DesktopModule.class);

            List<MenuItem> itemList = new ArrayList<>();
            collectMenuItems(desktopModule.getMenuConfig().getRoot(), itemList);
            for (MenuItem item : itemList) {
                // A desktop item matches when it has the same non-blank id, or when both items are
                // screen items for the same screen; only the first match, in depth-first order,
                // gets the screen.
                if ((StringUtils.isNotBlank(item.getId()) && item.getId().equals(menuItem.getId()))
                        || (item instanceof ScreenMenuItem && menuItem instanceof ScreenMenuItem
                        && Objects.equals(((ScreenMenuItem) item).getScreen(), ((ScreenMenuItem) menuItem).getScreen()))) {
                    if (!containsScreenItem(item, screenId)) {
                        addMenuItem(screenId, openMode, item, desktopModule);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Only direct children are checked, not deeper levels.
     */
    private boolean containsScreenItem(MenuItem menuItem, String screenId) {
        for (MenuItem menuItemChild : menuItem.getSubmenus()) {
            if (Objects.equals(screenId, menuItemChild.getItemIdentifier())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds a ScreenMenuItem child for the screen under menuItem, saves the target module's menu
     * config, runs the menu command and makes sure a caption message exists. It returns early,
     * after logging, when a direct child already has this id.
     */
    private void addMenuItem(String screenId, OpenType openMode,
                             MenuItem menuItem, ProjectModule singleModule) {
        for (MenuItem menuItemChild : menuItem.getSubmenus()) {
            if (Objects.equals(screenId, menuItemChild.getItemIdentifier())) {
                logger.info("screen {} already added to menu" + menuItem.getItemIdentifier());
                return;
            }
        }

        MenuConfig menuConfig = singleModule.getMenuConfig();

        MenuCommand menuCmd = new MenuCommand(menuConfig, this);

        ScreenMenuItem item = new ScreenMenuItem();

        // The platform version group decides whether the screen id goes into the screen attribute
        // or into the item id.
        if (PlatformVersions.usesScreenMenuAttribute(project.getBaseProjectsGroup())) {
            item.setScreen(screenId);
        } else {
            item.setId(screenId);
        }

        if (openMode != null) {
            item.setOpenType(openMode);
        }

        // The child is linked both ways, added to the parent's submenus and given the parent,
        // before the config is saved.
        menuItem.getSubmenus().add(item);
        item.setParent(menuItem);

        menuStorage.saveMenuConfig(menuConfig);
        menuCmd.execute(resolver);

        // With no messages pack the caption step is skipped, while the menu item has already been
        // saved.
        String mPackName = messageSaver.getMessagesPack(singleModule);
        if (mPackName == null)
            return;

        // For example, the screen id app$Order.browse gives the key menu-config.app$Order.browse.
        String captionKey = "menu-config." + screenId;

        // a default caption is only generated when none exists yet
        LocalizedMessage message = messageSaver.getMessage(singleModule, mPackName, captionKey);
        if (message.getValues().get("default") == null) {
            message.getValues().put("default", InflectionUtils.toCaption(screenId, singleModule.getProject()));
            messageSaver.saveMessage(singleModule, mPackName, message);
        }
    }

    /**
     * Collects items depth-first in pre-order; screen items and separators are neither collected
     * nor descended into, so only items that can hold other items are candidates.
     */
    private void collectMenuItems(MenuItem parentItem, List<MenuItem> items) {
        for (MenuItem subItem : parentItem.getSubmenus()) {
            if (!(subItem instanceof ScreenMenuItem) && !subItem.isSeparator()) {
                items.add(subItem);
                collectMenuItems(subItem, items);
            }
        }
    }

    // extends "_local" with the many-to-one references; falls back to "_local" when there are none
    private EntityView createScreenView(Entity entity, ViewConfig viewConfig) {
        EntityView view = new EntityView();
        ViewCommand viewCmd = new ViewCommand(view, this, true);

        view.setEntity(entity);
        view.setViewConfig(viewConfig);
        view.setParentName("_local");
        // For example, entity class Order gives the view name Order-screen-view.
        view.setName(entity.getClassName() + "-screen-view");

        for (EntityAttribute attribute : entity.getAttributes()) {
            // Only many-to-one attributes whose type is an entity get a property, each loaded with
            // the _minimal view.
            if (attribute.getCardinality() == Cardinality.MANY_TO_ONE
                    && attribute.getType() instanceof Entity) {
                ViewProperty viewProperty = new ViewProperty();

                viewProperty.setName(attribute.getName());
                viewProperty.setEntity((Entity) attribute.getType());
                viewProperty.setClass(true);
                viewProperty.setViewName("_minimal");

                view.getProperties().add(viewProperty);
            }
        }

        // With no such attributes the new view is dropped before its command runs or the project
        // changes, and the entity's _local view is returned instead.
        if (view.getProperties().isEmpty()) {
            return entity.findView("_local");
        }

        viewCmd.execute(resolver);
        ProjectUpdateCommand updateNamer = new ProjectUpdateCommand(project, this);

        // The view is added to both the project list and the entity list inside one locked step.
        project.getAppLock().runLocked(() -> {
            project.getViews().add(view);
            view.getEntity().getViews().add(view);
        });

        // The project update command runs only after the view is in both lists.
        updateNamer.execute(resolver);
        return view;
    }

    /**
     * Strips the last extension, then returns the bare name if it is blank or there is no main
     * entity; otherwise it adds the project namespace and a dollar sign, capitalizes the first
     * letter and turns hyphens into dots. For example, namespace app and order-browse.xml give
     * app$Order.browse, while no entity gives order-browse.
     */
    private String buildViewNamespace(@Nonnull String descriptorName, @Nullable Entity mainEntity) {
        int endIndex = descriptorName.lastIndexOf(".");

        if (endIndex > -1) {
            descriptorName = descriptorName.substring(0, endIndex);
        }

        if (StringUtils.isBlank(descriptorName) || mainEntity == null)
            return descriptorName;

        return project.getNamespace() + "$" +
                Character.toUpperCase(descriptorName.charAt(0)) +
                descriptorName.substring(1).replace('-', '.');
    }

    /**
     * Returns the entity class name in lower case, first converted with
     * NamingUtils.toUnderscoreSeparated when separateEntityPackageWithUnderscore is true; a blank
     * name is returned unchanged. For example, OrderLine gives orderline when the setting is off.
     */
    public static String getEntitySubpackage(Project project, Entity entity) {
        String entityPack = entity.getClassName();

        if (StringUtils.isBlank(entityPack)) {
            return entityPack;
        }

        boolean separateWithUnderscore = Boolean.valueOf(project.getSettingOrDefault("separateEntityPackageWithUnderscore", "false"));

        if (separateWithUnderscore) {
            entityPack = NamingUtils.toUnderscoreSeparated(entityPack);
        }

        return entityPack.toLowerCase();
    }
}
