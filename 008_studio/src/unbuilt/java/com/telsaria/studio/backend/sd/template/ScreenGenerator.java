/*
 * Turns SCREEN-type project templates into screen descriptors and then commits them to the
 * project. createScreen renders one descriptor group: the descriptor XML and the controller name,
 * language and source. It uses variables built from fixed entries plus the template's properties.
 * generateScreensForView runs one ScreenGeneration per requested screen kind; each loads a
 * template, sets entity and view properties and calls back into createScreen, leaving results
 * unregistered. applyMenuItem then passes each pair to finishScreen, which registers a copy, posts
 * events to the project bus, applies prompted messages and may add a menu entry. Static helpers
 * derive screen packages from project settings.
 */
package com.telsaria.studio.backend.sd.template;

import com.google.common.base.Splitter;
import com.telsaria.studio.backend.LocaleUtils;
import com.telsaria.studio.backend.ProjectEventBus;
import com.telsaria.studio.backend.TemplateEngine;
import com.telsaria.studio.backend.baseprojects.BaseProjectUtils;
import com.telsaria.studio.backend.entity.EntityHelper;
import com.telsaria.studio.backend.entity.view.ViewPropertyFactory;
import com.telsaria.studio.backend.javaparse.JavaSourceEditor;
import com.telsaria.studio.backend.menu.MenuXmlMerger;
import com.telsaria.studio.backend.sd.ScreenManager;
import com.telsaria.studio.backend.sd.ScreenPreparer;
import com.telsaria.studio.backend.templates.TemplateLoader;
import com.telsaria.studio.backend.templates.TemplateManager;
import com.telsaria.studio.backend.templates.TemplateProcessor;
import com.telsaria.studio.common.ExceptionFormatter;
import com.telsaria.studio.common.XmlUtils;
import com.telsaria.studio.common.events.AnnotatedTracked;
import com.telsaria.studio.common.events.EntityRequest;
import com.telsaria.studio.common.events.FlaggedEntityTracked;
import com.telsaria.studio.common.events.SimpleTracked;
import com.telsaria.studio.common.model.AppModule;
import com.telsaria.studio.common.model.Cardinality;
import com.telsaria.studio.common.model.DeviceType;
import com.telsaria.studio.common.model.DesktopModule;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.GuiModule;
import com.telsaria.studio.common.model.LocalizedMessage;
import com.telsaria.studio.common.model.MenuItem;
import com.telsaria.studio.common.model.ModuleDocument2;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.ProjectTemplate;
import com.telsaria.studio.common.model.PromptedParameter;
import com.telsaria.studio.common.model.PropertyDefinition;
import com.telsaria.studio.common.model.PropertyType;
import com.telsaria.studio.common.model.ScreenDescriptor;
import com.telsaria.studio.common.model.ScreenMenuItem;
import com.telsaria.studio.common.model.ScreenType;
import com.telsaria.studio.common.model.SourceLanguage;
import com.telsaria.studio.common.model.TemplateFile;
import com.telsaria.studio.common.model.TemplateType;
import com.telsaria.studio.common.model.ViewDescriptor;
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

public class ScreenGenerator extends TemplateProcessor {

    /**
     * DESCRIPTOR_TYPE and CONTROLLER_TYPE are the kinds passed to findSourceFiles, and
     * createScreens also compares DESCRIPTOR_TYPE with each file's name last part. GROOVY_LANG is
     * compared with a controller's file extension.
     */
    public static final String GROOVY_LANG = "groovy";
    public static final String CONTROLLER_TYPE = "controller";
    public static final String DESCRIPTOR_TYPE = "descriptor";

    private Logger logger = LoggerFactory.getLogger(TemplateManager.class);
    private ScreenPreparer screenService;
    private TemplateApi templateApi;
    /**
     * Package-private so that ScreenGeneration.generate can load the named SCREEN template through
     * it.
     */
    TemplateLoader screenFactory;
    private ProjectEventBus context;
    private MenuXmlMerger menuSaver;
    private LocaleUtils sourceStore;

    public ScreenGenerator(Project project, ScreenManager screenRegistry, TemplateEngine templateEngine,
                           ScreenPreparer screenPreparer, TemplateApi templateApi, TemplateLoader templateLoader,
                           ProjectEventBus context, MenuXmlMerger menuSaver, LocaleUtils sourceStore,
                           JavaSourceEditor javaParser, ViewPropertyFactory viewFactory) {
        super(project, screenRegistry, templateEngine, javaParser, viewFactory);
        this.screenService = screenPreparer;
        this.templateApi = templateApi;
        this.screenFactory = templateLoader;
        this.context = context;
        this.menuSaver = menuSaver;
        this.sourceStore = sourceStore;
    }

    /**
     * Joins the root package, subPackage and the optional "settingsDefaultPackageForScreen"
     * setting, turning slashes and backslashes into dots. Example: root "com.acme", subPackage
     * "web" and setting "screens/orders" give "com.acme.web.screens.orders"; with a blank setting
     * the result is "com.acme.web".
     */
    public static String resolveScreenPackage(Project project, String subPackage) {
        String screenSubPackage = project.getSetting("settingsDefaultPackageForScreen");
        String pack = project.getRootPackage() + "." + subPackage;
        if (StringUtils.isNotBlank(screenSubPackage)) {
            pack += "." + screenSubPackage.replace('\\', '.').replace('/', '.');
        }
        return pack;
    }

    /**
     * Extends resolveScreenPackage with the entity's own sub-packages when
     * "repeatEntityPackageForScreen" is true, dropping "entity" and "entities" parts, then appends
     * the entity segment. Example: root "com.acme", subPack "web", no screen setting, entity Order
     * in "com.acme.entity.sales". The root is stripped to "entity.sales" and "entity" is filtered
     * out, giving "com.acme.web.sales.order".
     */
    public static String resolveEntityScreenPackage(Project project, @Nonnull Entity entity, String subPack) {
        String rootPackage = project.getRootPackage();
        StringBuilder stringBuilder = new StringBuilder(resolveScreenPackage(project, subPack));
        if (Boolean.parseBoolean(project.getSettingOrDefault("repeatEntityPackageForScreen", "false"))) {
            // Dots in the root are escaped so it matches literally, and the optional dot group
            // also removes the separator after it. A package equal to the root leaves an empty
            // string, which adds nothing.
            String entityPack = entity.getPackageName().trim().replaceFirst(rootPackage.replace(".", "\\.") + "(\\.)?", "");
            if (StringUtils.isNotBlank(entityPack)) {
                Splitter.on('.').omitEmptyStrings().splitToList(entityPack).stream()
                        .filter(part -> !part.equals("entity") && !part.equals("entities"))
                        .forEach(subPackageName -> stringBuilder.append('.').append(subPackageName));
            }
        }
        stringBuilder.append('.').append(getEntityPackageSegment(project, entity));
        return stringBuilder.toString();
    }

    /**
     * Creates one descriptor per distinct descriptor file, passing that file's group to
     * createScreen. A null language means JAVA, and a non-SCREEN template is rejected before
     * anything is rendered.
     */
    public Collection<ScreenDescriptor> createScreens(@Nonnull ProjectTemplate template, AppModule module, String packageName,
                                                      @Nullable SourceLanguage language) {
        if (language == null)
            language = SourceLanguage.JAVA;
        if (template.getTemplateType() != TemplateType.SCREEN)
            throw new IllegalArgumentException("Incorrect screen template type: " + template.getTemplateType());
        List<ScreenDescriptor> result = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        for (TemplateFile tf : template.getSourceFileItems()) {
            String name = tf.getName();
            // Only files whose name's last part is the descriptor kind count, and a name already
            // seen is skipped, so repeated names yield one screen.
            if (StringUtils.equals(tf.getNameLastPart(), DESCRIPTOR_TYPE) && !ids.contains(name)) {
                ScreenDescriptor screen = createScreen(template, module, packageName, language, tf.getGroup());
                result.add(screen);
                ids.add(name);
            }
        }
        return result;
    }

    /**
     * Renders one screen from the descriptor and controller files of one group without registering
     * it, which is left to finishScreen. It throws IllegalArgumentException when the group lacks a
     * descriptor or a controller for the language. A single variable map feeds the descriptor XML,
     * the file names and the controller source.
     */
    public ScreenDescriptor createScreen(@Nonnull ProjectTemplate template, AppModule module, String packageName,
                                         SourceLanguage language, @Nullable String group) {

        // When a group has several descriptor files, only the first one returned is used.
        TemplateFile descriptor = template.findSourceFiles(DESCRIPTOR_TYPE, group).stream().findFirst().orElse(null);
        if (descriptor == null)
            throw new IllegalArgumentException("Descriptor source file not found in screen template");

        Collection<TemplateFile> controllers = template.findSourceFiles(CONTROLLER_TYPE, group);
        TemplateFile controller = null;
        for (TemplateFile item : controllers) {
            // A controller matches when language.getExt() equals "." plus its file extension; the
            // first match wins.
            if (Objects.equals(language.getExt(), "." + item.getFileExt())) {
                controller = item;
                break;
            }
        }
        if (controller == null)
            throw new IllegalArgumentException("Controller source file not found in screen template");

        Map<String, Object> variables = createTemplateVariables(template, packageName);
        String source = descriptor.getSourceCode();
        // Text goes through the template engine only when needsProcessing reports it; otherwise it
        // is used verbatim, and the same holds for the file names below.
        if (needsProcessing(source))
            source = environment.process(source, variables);

        ScreenDescriptor result = new ScreenDescriptor();
        result.setModule(module);
        // The rendered text is parsed and serialized again before it is stored as the descriptor
        // XML.
        result.setXml(XmlUtils.serialize(XmlUtils.parseXml(source), project));

        String name = descriptor.getTemplateFileNameWithExt();
        if (needsProcessing(name))
            name = environment.process(name, variables);
        // A string "screenId" variable takes precedence; otherwise the id is derived from the
        // processed descriptor file name and the template's entity by buildScreenId.
        Object id = variables.get("screenId");
        if (!(id instanceof CharSequence)) {
            Entity entity = null;
            // The loop does not stop at a match, so with several ENTITY properties the last one is
            // used.
            for (PropertyDefinition p : template.getProperties()) {
                if (p.getPropertyType() == PropertyType.ENTITY)
                    entity = (Entity) p.getValue();
            }
            id = buildScreenId(name, entity);
        }
        result.setId(String.valueOf(id));
        // Example: package "com.acme.web.order" and name "order-browse.xml" give reference
        // "com/acme/web/order/order-browse.xml".
        result.setReference(packageName.replace('.', '/') + "/" + name);
        result.setProcessedXml(result.getXml());

        // resolveAncestor and prepare run only after the XML, id, reference and processed XML are
        // set, and before the controller fields are filled.
        screenRegistry.resolveAncestor(result);

        screenService.prepare(result);

        name = controller.getTemplateFileName();
        if (needsProcessing(name))
            name = environment.process(name, variables);
        // The controller name is the package plus the processed name from getTemplateFileName,
        // whereas the descriptor reference used the name with its extension.
        result.setControllerName(packageName + "." + name);
        // Only the exact extension "groovy" maps to GROOVY; any other extension is recorded as
        // JAVA.
        result.setControllerLang(controller.getFileExt().equals(GROOVY_LANG) ? SourceLanguage.GROOVY : SourceLanguage.JAVA);
        String controllerContent = controller.getSourceCode();
        if (needsProcessing(controllerContent))
            controllerContent = environment.process(controllerContent, variables);
        result.setController(controllerContent);

        // The agent is copied only when the AGENT_TYPE property holds a DeviceType; any other
        // value leaves the descriptor's agent unset here.
        PropertyDefinition property = template.findProperty(PropertyType.AGENT_TYPE);
        if (property != null) {
            Object agent = property.getValue();
            if (agent instanceof DeviceType)
                result.setAgent((DeviceType) agent);
        }

        // Runs last, with the same variables that were used for the sources.
        processMessages(template, variables);
        return result;
    }

    /**
     * Commits a descriptor produced by createScreen. A fresh descriptor is obtained from the
     * registry for the source's module, filled by copyFrom, registered in the project and
     * announced. The return value is this new descriptor, not the source, while messages and the
     * menu entry use the source's module and id.
     */
    public ScreenDescriptor finishScreen(ProjectTemplate template, ScreenDescriptor source) {
        ScreenDescriptor descriptor = screenRegistry.createScreen(source.getModule());

        AnnotatedTracked annotatedEvent = new AnnotatedTracked(project, this);
        // The registration event wraps the new descriptor and is marked resolved before it is
        // posted.
        EntityRequest registerEvent = new EntityRequest(descriptor, this);
        registerEvent.setResolved(true);

        descriptor.copyFrom(source);
        // Registration happens before either event is saved to the bus, and the register event
        // goes out before the annotated one.
        project.registerScreen(descriptor);
        registerEvent.saveTo(context);
        annotatedEvent.saveTo(context);

        for (PromptedParameter m : template.getProcessedMessages()) {
            sourceStore.applyPrompt(source.getModule(), source.getMessagesPack(), m);
        }

        PropertyDefinition projectItem = template.findProperty(PropertyType.MENU_ITEM);
        // A menu entry is added only when the MENU_ITEM property holds a MenuItem and the id does
        // not end in ".edit"; applyMenuItem fills that property only for browse and lookup ids.
        if (projectItem != null && projectItem.getValue() instanceof MenuItem && !StringUtils.endsWith(source.getId(), ".edit")) {
            String caption = null;
            PromptedParameter param = template.getProcessedMessages().stream().filter(m -> "caption".equals(m.getRole())).findFirst().orElse(null);
            // the caption is taken only when the user overrode it with a non-blank default value
            if (param != null && template.getOverriddenMessages().stream()
                    .anyMatch(m -> Objects.equals(m.getKey(), param.getKey())
                            && StringUtils.isNotBlank((String) m.getValues().get("default"))))
                caption = (String) param.getValues().get("default");
            addToMenu(source.getId(), caption, source.getModule(), (MenuItem) projectItem.getValue());
        }

        return descriptor;
    }

    private Map<String, Object> createTemplateVariables(ProjectTemplate template, String packageName) {
        Map<String, Object> root = new HashMap<>();
        root.put("api", templateApi);
        root.put("xmlNamespace_window", XmlUtils.namespaceFor(project, "window"));
        root.put("packageName", packageName);
        root.put("copyright", environment.renderText(project.getCopyright(), packageName, project.getName()));
        root.put("classComment", environment.renderText(project.getClassComment(), packageName, project.getName()));

        for (PropertyDefinition property : template.getProperties()) {
            putPropertyValue(root, template, property);
        }
        return root;
    }

    /**
     * For NONE it returns an empty map before any view is built; otherwise createScreenView may
     * add a new view to the project and entity before the screens are generated.
     */
    public Map<ProjectTemplate, ScreenDescriptor> generateScreens(ScreenType type, Entity entity, AppModule module, String packageName,
                                                                  ModuleDocument2 uiDocument) {
        if (type == ScreenType.NONE)
            return Collections.emptyMap();
        return generateScreensForView(type, entity, module, packageName, createScreenView(entity, uiDocument));
    }

    /**
     * Returns generated but unregistered screens keyed by the template instance each generation
     * loaded. BROWSER_AND_EDITOR yields two entries and BROWSER, EDITOR and SINGLE_SCREEN one
     * each. Every screen gets the same view.
     */
    public Map<ProjectTemplate, ScreenDescriptor> generateScreensForView(ScreenType type, Entity entity, AppModule module, String packageName,
                                                                         ViewDescriptor view) {
        if (type == ScreenType.NONE)
            return Collections.emptyMap();
        Map<ProjectTemplate, ScreenDescriptor> result = new HashMap<>();

        if (type == ScreenType.BROWSER || type == ScreenType.BROWSER_AND_EDITOR) {
            ScreenGeneration browser = new BrowseScreenGeneration(this, entity, "browse-screen", module, packageName, view);
            browser.generate();
            result.put(browser.getScreen(), browser.getResult());
        }

        if (type == ScreenType.EDITOR || type == ScreenType.BROWSER_AND_EDITOR) {
            ScreenGeneration editor = new EditorScreenGeneration(this, entity, "editor-screen", module, packageName, view);
            editor.generate();
            result.put(editor.getScreen(), editor.getResult());
        }

        // SINGLE_SCREEN uses one template that receives the view as both its browse view and its
        // edit view.
        if (type == ScreenType.SINGLE_SCREEN) {
            ScreenGeneration browserEditor = new SingleScreenGeneration(this, entity, "single-screen", module, packageName, view);
            browserEditor.generate();
            result.put(browserEditor.getScreen(), browserEditor.getResult());
        }

        return result;
    }

    /**
     * Generates the screens for the type and commits them all through applyMenuItem; for NONE
     * nothing is generated or finished.
     */
    public void addScreenMenuItems(ScreenType type, Entity entity, AppModule module, String packageName, MenuItem projectItem,
                                   ModuleDocument2 uiDocument) {
        applyMenuItem(projectItem, generateScreens(type, entity, module, packageName, uiDocument));
    }

    /**
     * The map is a HashMap, so screens are finished in no defined order. The menu item is put on
     * the template only for browse or lookup ids, but every screen, editors included, goes through
     * finishScreen.
     */
    private void applyMenuItem(MenuItem projectItem, Map<ProjectTemplate, ScreenDescriptor> screens) {
        for (Map.Entry<ProjectTemplate, ScreenDescriptor> entry : screens.entrySet()) {
            ProjectTemplate template = entry.getKey();
            ScreenDescriptor descriptor = entry.getValue();
            if (isBrowseOrLookup(descriptor.getId())) {
                PropertyDefinition property = template.findProperty(PropertyType.MENU_ITEM);
                if (property != null) {
                    property.setValue(projectItem);
                }
            }

            finishScreen(template, descriptor);
        }
    }

    /**
     * Example: "app$Order.browse" and "app$Order.lookup" match, while "app$Order.edit" does not.
     */
    private boolean isBrowseOrLookup(String id) {
        return id.endsWith(".browse") || id.endsWith(".lookup");
    }

    /**
     * Adds itemId under parent unless it is already there. For a GuiModule, the entry goes into
     * the project's WebModule menu. When the project is also a desktop client, the entry is
     * mirrored under the first desktop item that matches parent by non-blank id or by the same
     * screen.
     */
    private void addToMenu(String itemId, @Nullable String caption, AppModule module, MenuItem parent) {
        boolean addToDesktopMenu = false;
        AppModule target = module;
        if (module instanceof GuiModule) {
            target = module.getProject().getModule(WebModule.class);
            addToDesktopMenu = true;
        }

        // Both this check and the one inside addMenuItem compare item identifiers, so a repeated
        // call leaves the menu unchanged.
        boolean hasMenu = hasSubmenuItem(parent, itemId);
        if (!hasMenu)
            addMenuItem(itemId, caption, parent, target);

        // mirror the item into the desktop menu under the matching parent item
        if (module.getProject().isDesktopClient() && addToDesktopMenu) {
            DesktopModule desktopModule = module.getProject().getModule(DesktopModule.class);
            List<MenuItem> projectItems = new ArrayList<>();
            collectMenuItems(desktopModule.getMenuConfig().getRoot(), projectItems);
            for (MenuItem item : projectItems) {
                boolean same = (StringUtils.isNotBlank(item.getId()) && item.getId().equals(parent.getId())) ||
                        (item instanceof ScreenMenuItem && parent instanceof ScreenMenuItem &&
                                Objects.equals(((ScreenMenuItem) item).getScreen(), ((ScreenMenuItem) parent).getScreen()));
                if (same) {
                    if (!hasSubmenuItem(item, itemId))
                        addMenuItem(itemId, caption, item, desktopModule);
                    // Stops at the first matching desktop item, whether or not that item needed
                    // the entry.
                    break;
                }
            }
        }
    }

    /**
     * Only direct submenus are searched, not deeper levels.
     */
    private boolean hasSubmenuItem(MenuItem item, String screenId) {
        for (MenuItem mi : item.getSubmenus()) {
            if (Objects.equals(screenId, mi.getItemIdentifier()))
                return true;
        }
        return false;
    }

    /**
     * Appends a ScreenMenuItem for itemId under menuItem, saves the module's menu XML and posts a
     * change event. It then stores the caption message "menu-config." plus itemId in the module's
     * messages pack. If that pack is null, the menu is still saved but no caption is written.
     */
    private void addMenuItem(String itemId, @Nullable String caption, MenuItem menuItem, AppModule module) {
        for (MenuItem item : menuItem.getSubmenus()) {
            if (Objects.equals(itemId, item.getItemIdentifier())) {
                logger.info("screen {} already added to menu {}", itemId, menuItem.getItemIdentifier());
                return;
            }
        }

        XmlResource2 xmlData = module.getMenuConfig();
        SimpleTracked menuEvent = new SimpleTracked(xmlData, this);

        ScreenMenuItem item = new ScreenMenuItem();
        // Desktop base-project groups reference the screen through setScreen, and all other groups
        // through setId.
        if (BaseProjectUtils.isDesktopGroup(project.getBaseProjectsGroup()))
            item.setScreen(itemId);
        else
            item.setId(itemId);
        menuItem.getSubmenus().add(item);
        item.setParent(menuItem);
        menuSaver.saveMenu(xmlData);

        menuEvent.saveTo(context);

        String messagesPack = sourceStore.messagesPackOf(module);
        if (messagesPack == null)
            return;

        String captionKey = "menu-config." + itemId;
        LocalizedMessage message = sourceStore.findOrCreateMessage(module, messagesPack, captionKey);
        // A blank or null caption is replaced by one that ExceptionFormatter derives from the id.
        // The caption is stored as the "default" value, replacing any earlier one.
        if (StringUtils.isBlank(caption))
            caption = ExceptionFormatter.captionFor(itemId, project);
        message.getValues().put("default", caption);
        sourceStore.saveMessage(module, messagesPack, message);
    }

    /**
     * Walks the submenus depth-first. Screen items and separators are neither collected nor
     * descended into, so the result holds only non-screen, non-separator items reachable through
     * such items.
     */
    private void collectMenuItems(MenuItem item, List<MenuItem> result) {
        for (MenuItem it : item.getSubmenus()) {
            if (!(it instanceof ScreenMenuItem) && !it.isSeparator()) {
                result.add(it);
                collectMenuItems(it, result);
            }
        }
    }

    /**
     * Builds a view named after the class plus "-screen-view", extending "_local", that adds each
     * many-to-one entity attribute with the "_minimal" view. Example: class Order with a
     * many-to-one "customer" gives "Order-screen-view" holding "customer". Without such attributes
     * it returns the entity's "_local" view instead, and the new view is neither posted nor
     * stored.
     */
    private ViewDescriptor createScreenView(Entity entity, ModuleDocument2 uiDocument) {
        ViewDescriptor result = new ViewDescriptor();
        FlaggedEntityTracked event = new FlaggedEntityTracked(result, this, true);
        result.setEntity(entity);
        result.setViewConfig(uiDocument);
        result.setParentName("_local");
        result.setName(entity.getClassName() + "-screen-view");
        for (EntityAttribute property : entity.getAttributes()) {
            if (property.getCardinality() == Cardinality.MANY_TO_ONE && property.getType() instanceof Entity) {
                ViewProperty viewProperty = new ViewProperty();
                viewProperty.setName(property.getName());
                viewProperty.setEntity((Entity) property.getType());
                viewProperty.setClass(true);
                viewProperty.setViewName("_minimal");
                result.getProperties().add(viewProperty);
            }
        }

        if (result.getProperties().isEmpty()) {
            return entity.findView("_local");
        }

        event.saveTo(context);

        AnnotatedTracked annotatedEvent = new AnnotatedTracked(project, this);

        // The view is added to the project and entity lists under the app lock, after its creation
        // event is saved and before the annotated event.
        project.getAppLock().runExclusive(() -> {
            project.getViews().add(result);
            result.getEntity().getViews().add(result);
        });
        annotatedEvent.saveTo(context);

        return result;
    }

    /**
     * Strips the last extension and, when an entity is known, builds namespace + "$" + the
     * capitalized name with dashes turned into dots. Example: namespace "app" and name
     * "order-browse.xml" give "app$Order.browse". A null entity or blank name returns the stripped
     * name unchanged; only the final dot is cut, so "a.b.xml" becomes "a.b".
     */
    private String buildScreenId(@Nonnull String id, @Nullable Entity entity) {
        int p = id.lastIndexOf(".");
        if (p > -1) {
            id = id.substring(0, p);
        }
        if (StringUtils.isBlank(id) || entity == null)
            return id;
        String screenId = id;
        StringBuilder b = new StringBuilder(project.getNamespace()).append('$');
        b.append(Character.toUpperCase(screenId.charAt(0)));
        b.append(screenId.substring(1).replace('-', '.'));
        return b.toString();
    }

    /**
     * Returns the lowercased entity class name used as the last package part. When
     * "separateEntityPackageWithUnderscore" is true, the name goes through
     * EntityHelper.toUnderscoreName first. Example: "SalesOrder" becomes "salesorder" by default,
     * and a blank class name is returned as is.
     */
    public static String getEntityPackageSegment(Project project, Entity entity) {
        String result = entity.getClassName();
        if (StringUtils.isBlank(result))
            return result;

        if (Boolean.valueOf(project.getSettingOrDefault("separateEntityPackageWithUnderscore",
                "false")))
            result = EntityHelper.toUnderscoreName(result);
        return result.toLowerCase();
    }
}
