/*
 * Keeps the designer's screen models in step with files on disk and builds new screens in memory.
 * Event-bus handlers, subscribed after construction and unsubscribed before destruction, do the
 * disk work. On save they write the screen XML and controller source, then delete stale files and
 * relocate messages. On removal they delete files unless another screen shares them. loadScreen
 * reads, merges and transforms the XML, and resolveAncestor then loads each ancestor through
 * loadScreen again, walking the extends chain. The create methods render XML and controller source
 * from templates, deriving packages, references and ids from the project's root package and its
 * existing screens. File-change events are handed to the project's lock as a ScreenFileRefresher.
 */
package com.telsaria.studio.backend.screendesigner;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.TemplateEngine;
import com.telsaria.studio.backend.EventBus;
import com.telsaria.studio.backend.FileStore;
import com.telsaria.studio.backend.ConfigResolver;
import com.telsaria.studio.backend.visit.SourceLanguages;
import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.IgnoredEvent;
import com.telsaria.studio.common.XmlUtils;
import com.telsaria.studio.common.event.FileChangedEvent;
import com.telsaria.studio.common.event.PropertyChangeSet;
import com.telsaria.studio.common.event.ScreenSavedEvent;
import com.telsaria.studio.common.event.ScreenRemovedEvent;
import com.telsaria.studio.common.event.ScreenRefreshEvent;
import com.telsaria.studio.common.ClassName;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.WebModule;
import com.telsaria.studio.common.model.AddonModule;
import com.telsaria.studio.common.model.CoreModule;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.common.model.SourceLanguage;
import com.telsaria.studio.common.model.component.AddonBaseModule;
import com.telsaria.studio.common.model.component.BaseModule;
import com.telsaria.studio.common.model.component.InheritedScreen;
import com.telsaria.studio.common.model.component.ScreenBaseModule;
import com.telsaria.studio.common.model.component.WebBaseModule;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;
import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import static com.telsaria.studio.common.model.SourceLanguage.GROOVY;
import static com.telsaria.studio.common.model.SourceLanguage.JAVA;
import static org.apache.commons.lang.StringUtils.isBlank;
import static org.apache.commons.lang.StringUtils.isNotBlank;
import static org.apache.commons.lang.StringUtils.isNotEmpty;
import static org.apache.commons.lang.StringUtils.replace;
import static org.apache.commons.lang.StringUtils.strip;

/**
 * Performs operations with screens. E.g. loads and creates them. Initializes screens when they
 * are created in memory, resolves and prepares screen ancestors.
 *
 * Manages screen resources on disk: saves, deletes screen xml and controller.
 */
public class ScreenManager {
    /**
     * Project whose screen list is scanned by every uniqueness and sharing check below; its root
     * package prefixes all generated packages.
     */
    Project application;
    private TemplateEngine templates;
    private EventBus eventBus;
    private FileStore fileManager;

    private ScreenPreparer screenPreparer;
    private XmlLoader xmlLoader;
    private XmlMerger xmlMerger;
    private XmlTransformer xmlTransformer;

    /**
     * Source of the locale map and of per-module, per-pack message maps, and the writer of merged
     * messages.
     */
    private ConfigResolver messagesRepository;

    public ScreenManager(Project application, TemplateEngine templates, EventBus eventBus,
                         FileStore fileManager, ScreenPreparer screenPreparer,
                         XmlLoader screenBuilder, XmlMerger xmlMerger, XmlTransformer xmlTransformer,
                         ConfigResolver messagesRepository) {
        this.application = application;
        this.templates = templates;
        this.eventBus = eventBus;
        this.fileManager = fileManager;
        this.screenPreparer = screenPreparer;
        this.xmlLoader = screenBuilder;
        this.xmlMerger = xmlMerger;
        this.xmlTransformer = xmlTransformer;
        this.messagesRepository = messagesRepository;
    }

    /**
     * Subscribe methods receive nothing until this registration runs.
     */
    @PostConstruct
    public void register() {
        eventBus.register(this);
    }

    @PreDestroy
    public void unregister() {
        eventBus.unregister(this);
    }

    /**
     * Handles {@link ScreenSavedEvent}, saves screen xml and controller. If the event was fired
     * when screen renamed, then existing references and controller will be deleted.
     *
     * If message pack is changed, then check another messages pack usage. If there is
     * usage then copy messages to the new pack, otherwise, move messages.
     *
     * @param event event
     */
    @Subscribe
    public void onScreenSaved(ScreenSavedEvent event) {
        // Events whose source is an IgnoredEvent are dropped entirely: nothing is written or
        // deleted.
        if (event.source() instanceof IgnoredEvent)
            return;

        Screen screen = event.screen();

        // The XML is written at the screen's current module and reference before any controller or
        // cleanup decision.
        Path screenPath = screen.getModule().resolvePath(screen.getReference());
        fileManager.write(screenPath, screen.getXml());

        PropertyChangeSet changes = event.changes();

        if (isNotEmpty(screen.getControllerName())) {
            // The controller is written in three cases: when no owner is found for the controller
            // name, when the module changed, or when the owner is a Module named gui, web or
            // desktop, which then receives the file. An owner that is a ScreenBaseModule, or any
            // other module, leaves the controller file untouched.
            Object o = ScreenLookup.findByControllerName(
                    screen.getModule(), screen.getControllerName());

            if (!(o instanceof ScreenBaseModule)) {
                if (o == null || changes.has("module")) {
                    Module module = screen.getModule();
                    writeController(module, screen, changes);
                } else if (o instanceof Module) {
                    Module module = (Module) o;
                    if ("gui".equals(module.getName()) ||
                            "web".equals(module.getName()) ||
                            "desktop".equals(module.getName())) {
                        writeController(module, screen, changes);
                    }
                }
            }
        }

        // Silent saves only write files; deleting old references and moving messages happen only
        // for non-silent events, after the new files are in place.
        if (!event.isSilent()) {
            updateReferences(screen, changes);
            updateMessages(screen, changes);
        }
    }

    /**
     * The pack and module read from changes name the old location, and the screen's own module and
     * pack name the current one. With no pack change, a pack is still chosen in two cases. If the
     * current module is core or web, the module from changes is an addon, and the pack is unused
     * elsewhere, the current pack is chosen. If the module from changes is core or web and the
     * current module is an addon, the current pack is chosen with moveMessages set.
     */
    protected void updateMessages(Screen screen, PropertyChangeSet changes) {
        String pack = changes.has("messagesPack") ? (String) changes.get("messagesPack") : null;
        Module module = changes.has("module") ? (Module) changes.get("module") : screen.getModule();

        Module existingModule = screen.getModule();
        boolean moveMessages = false;
        if (pack == null) {
            String existingMessagesPack = screen.getMessagesPack();
            boolean fromCoreOrWebModule = (existingModule instanceof CoreModule
                    || existingModule instanceof WebModule);
            boolean toAddonModule = module instanceof AddonModule;
            if (fromCoreOrWebModule && toAddonModule
                    && isNotBlank(existingMessagesPack)
                    && !isMessagesPackInUse(screen, module, existingMessagesPack)) {
                pack = existingMessagesPack;
            }
            if ((module instanceof CoreModule || module instanceof WebModule)
                    && existingModule instanceof AddonModule) {
                pack = existingMessagesPack;
                moveMessages = true;
            }
        }

        if (pack != null) {
            Map<String, String> locales = messagesRepository.locales();

            // Nothing is merged when the screen has no messages pack of its own.
            if (isNotEmpty(screen.getMessagesPack())) {
                Map<String, String> addonMessages = messagesRepository.messagesFor(module, pack);
                Map<String, String> coreMessages = messagesRepository.messagesFor(
                        existingModule, screen.getMessagesPack());
                // Entries from the old module and pack overwrite current ones on duplicate keys;
                // the merged values are then saved into the screen's current module and pack.
                coreMessages.putAll(addonMessages);
                messagesRepository.saveMessages(existingModule,
                        screen.getMessagesPack(),
                        coreMessages.values());
                // Old pack files are deleted per locale only when moving, or when no other screen
                // still uses the old pack; locale files that do not exist are skipped.
                if (moveMessages || !isMessagesPackInUse(screen, module, pack)) {
                    for (String locale : locales.keySet()) {
                        Path messagesPath = messagesFilePath(pack, locale, module);
                        if (Files.exists(messagesPath)) {
                            fileManager.delete(messagesPath);
                        }
                    }
                }
            }
        }
    }

    /**
     * XML and controller are handled separately. A changed reference deletes the old reference
     * under the module from changes, if no other screen uses it. A module change alone deletes the
     * current reference under the old module. The controller follows the same pattern with names
     * and language extensions.
     */
    protected void updateReferences(Screen screen, PropertyChangeSet changes) {
        // Delete old references, if screen renamed or moved to another module
        Module module = changes.has("module") ? (Module) changes.get("module") : screen.getModule();

        String reference = changes.has("reference") ? (String) changes.get("reference") : null;
        // isReferenceUsed ignores leading and trailing slashes, so "/a/b.xml" and "a/b.xml" count
        // as the same file.
        if (reference != null && !isReferenceUsed(screen, reference) ) {
            Path referencePath = module.resolvePath(reference);
            fileManager.delete(referencePath);

        } else if (changes.has("module") && !isReferenceUsed(screen, screen.getReference())) {
            Path referencePath = module.resolvePath(screen.getReference());
            fileManager.delete(referencePath);
        }

        String controllerName = changes.has("controllerName") ? (String) changes.get("controllerName") : null;
        SourceLanguage controllerLang = changes.has("controllerLang") ?
                (SourceLanguage) changes.get("controllerLang") : screen.getControllerLang();
        // Screens without a controller language are treated as Java, so the .java file is the one
        // deleted.
        if (controllerLang == null) {
            controllerLang = SourceLanguage.JAVA;
        }
        if (controllerName != null) {
            Path controllerPath = module.resolveSourcePath(controllerName, controllerLang.getExt());
            fileManager.delete(controllerPath);

        } else if (changes.has("module") || changes.has("controllerLang")) {
            Path controllerPath = module.resolveSourcePath(screen.getControllerName(), controllerLang.getExt());
            fileManager.delete(controllerPath);
        }
    }

    /**
     * The project-wide packs rootPackage.gui, rootPackage.web and rootPackage.desktop are in use
     * at once, e.g. with root "app" the pack "app.web" returns true. Otherwise another screen with
     * the same pack counts only when the given module is an addon, or when that screen lives in
     * the given module.
     */
    private boolean isMessagesPackInUse(Screen screen, Module module, String messagesPack) {
        String rootPackage = application.getRootPackage();
        if (messagesPack.equals(rootPackage + "." + "gui")
                || messagesPack.equals(rootPackage + "." + "web")
                || messagesPack.equals(rootPackage + "." + "desktop"))
            return true;

        for (Screen s : application.getScreens()) {
            if (messagesPack.equals(s.getMessagesPack()) && !screen.equals(s)) {
                if ((module instanceof AddonModule) || module.equals(s.getModule()))
                    return true;
            }
        }
        return false;
    }

    /**
     * Builds pack-path/messages[_locale].properties relative to the module, with slash
     * separators. The "default" locale gets no suffix. For example, pack a.b with locale ru gives
     * a/b/messages_ru.properties.
     */
    private Path messagesFilePath(String pack, String locale, Module module) {
        StringBuilder sb = new StringBuilder();
        String path = replace(pack, ".", "/");
        sb.append(path).append("/")
                .append("messages")
                .append(locale.equals("default") ? "" : "_" + locale)
                .append(".properties");
        return module.resolvePath(sb.toString());
    }

    /**
     * The path comes from the screen's controller name and language extension, resolved inside the
     * given module, which may differ from the screen's own module.
     */
    private void writeController(Module module, Screen screen, PropertyChangeSet changes) {
        SourceLanguage language = screen.getControllerLang();
        Path controllerPath = module.resolveSourcePath(screen.getControllerName(), language.getExt());
        fileManager.write(controllerPath, screen.getController());
    }

    @Subscribe
    public void onScreenRemoved(ScreenRemovedEvent event) {
        if (event.source() instanceof IgnoredEvent)
            return;

        Screen screen = event.screen();

        Path screenPath = screen.getModule().resolvePath(screen.getReference());

        // Don't delete xml, if the same xml used in another screens
        for (Screen otherScreen : application.getScreens()) {
            if (!Objects.equals(otherScreen, screen)
                    && Objects.equals(otherScreen.getReference(), screen.getReference())
                    && Objects.equals(otherScreen.getModule(), screen.getModule())) {
                return;
            }
        }

        // Unlike the XML check, controller sharing compares names only, across every module.
        boolean sharedController = false;
        // The controller counts as shared when another screen names the same controller class.
        for (Screen otherScreen : application.getScreens()) {
            if (!Objects.equals(otherScreen, screen)
                    && Objects.equals(otherScreen.getControllerName(), screen.getControllerName())) {
                sharedController = true;
                break;
            }
        }

        // The finally block still deletes the XML when resolving or deleting the controller
        // throws. The exception then propagates, so the refresh event is not posted.
        try {
            if (!sharedController) {
                Path controllerPath = screen.getModule().controllerFile(screen.getControllerName()).path();
                fileManager.delete(controllerPath);
            }
        } finally {
            fileManager.delete(screenPath);
        }

        // The refresh is posted only after both deletions have completed.
        if (event.isPostRefresh()) {
            eventBus.post(new ScreenRefreshEvent(this, screen));
        }
    }

    /**
     * Loads screen XML merged with ancestor files, screen controller from the disk,
     * resolves screen references, prepares ui.xml
     *
     * @param screen screen for loading from disk
     */
    public void loadScreen(Screen screen) {
        // Screens not based on a template are left exactly as they are.
        if (!screen.isBasedOnTemplate())
            return;

        // Load xml
        Path referencePath = screen.getReferencePath();
        // Editability starts as true and is overwritten only when a controller is found.
        screen.setControllerEditable(true);
        // An existing file is merged and transformed against the project. A missing file gets
        // fresh template XML whose messages pack is rootPackage.moduleName, e.g. root "app" and
        // module "web" give "app.web".
        if (Files.exists(referencePath)) {
            String fileXml = FileUtils2.read(referencePath);
            String mergedXml = xmlMerger.merge(fileXml, application);
            String transformedXml = xmlTransformer.transform(mergedXml, application);

            screen.setXml(transformedXml);
        } else {
            String messagesPack = application.getRootPackage() + "." + screen.getModule().getName();
            screen.setXml(newScreenXml(screen.getControllerName(), messagesPack));
        }
        // Processed XML starts equal to the XML; resolveAncestor replaces it when the screen
        // declares an ancestor.
        screen.setProcessedXml(screen.getXml());

        resolveAncestor(screen);

        // Prepare for designer
        screenPreparer.prepare(screen);

        // Find controller
        ControllerInfo controller = ScreenLookup.resolve(
                screen.getModule(), screen.getControllerName());

        // A found controller supplies source, editability and a language derived from its file
        // extension.
        if (controller != null) {
            screen.setController(controller.controller);
            screen.setControllerEditable(controller.editable);
            screen.setControllerLang(SourceLanguages.fromExtension(controller.languageExt));

        } else {
            // With no controller found, a blank name falls back to the AbstractFrame class. Source
            // is generated from the non-extending template in the project's default language, and
            // the screen's controller language is left unchanged.
            if (isBlank(screen.getControllerName())) {
                screen.setControllerName("com.telsaria.cuba.gui.components.AbstractFrame");
            }
            SourceLanguage controllerLang = application.getDefaultSourceType();
            screen.setController(generateSource( screen.getControllerName(),
                    false, controllerLang, Collections.<String, Object>emptyMap()));
        }
    }

    /**
     * Loads from disk ancestor files and makes an ancestor screen in memory. Prepare the screen
     * for designer and also resolves for a next ancestor.
     *
     * @param screen - who need the ancestor
     */
    public void resolveAncestor(Screen screen) {
        // The current XML must parse; its root element's "extends" attribute becomes the ancestor
        // reference, or null when absent.
        Document document = XmlUtils.parse(screen.getXml());
        Element rootElement = document.getDocumentElement();
        screen.setAncestorRef(XmlUtils.attribute(rootElement, "extends"));

        if (screen.getAncestorRef() != null) {
            // A null document from the loader keeps the processed XML already set.
            document = xmlLoader.load(screen);
            if (document != null) {
                String processedXml = XmlUtils.serialize(document, application);
                screen.setProcessedXml(processedXml);
            }
        }

        // The ancestor is loaded through loadScreen, which calls resolveAncestor again. Loading
        // therefore recurses up the chain until a screen has no ancestor found or is not
        // template-based.
        Screen existingAncestor = ScreenLookup.findAncestor(screen);
        if (existingAncestor != null) {
            loadScreen(existingAncestor);
            screen.setAncestorScreen(existingAncestor);
        }
    }

    /**
     * Creates a new screen in memory and prepares it. The screen is placed into the default
     * package of the module.
     *
     * @param module owner of the screen
     * @return new screen fully prepared
     */
    public Screen createScreen(Module module) {
        // The default package rootPackage.moduleName is always swapped for a unique package inside
        // createScreenAt.
        String defaultPackage = application.getRootPackage() + "." + module.getName();
        return createScreenAt(module, defaultPackage);
    }

    /**
     * Creates mock extends for the loginWindow screen that allows view it in designer.
     */
    public Screen createLoginWindow() {
        // When several screens share the id, the last one in the lookup result becomes the
        // ancestor.
        List<Screen> loginWindow = ScreenLookup.findScreensById(application, "loginWindow");
        if (loginWindow.isEmpty()) {
            throw new IllegalArgumentException("Screen with id 'loginWindow' not found in application components");
        }
        Screen ancestorScreen = loginWindow.get(loginWindow.size() - 1);
        loadScreen(ancestorScreen);
        Module coreModule = application.module(CoreModule.class);
        String pack = application.getRootPackage() + "." + coreModule.getName() + ".loginwindow";

        // The file name is taken from the ancestor's reference. For example, with root "app" and a
        // core module named "core", reference "x/login.xml" gives
        // "app/core/loginwindow/ext-login.xml".
        String xmlFileName = "loginwindow.xml";
        if (ancestorScreen.getReference() != null) {
            xmlFileName = Paths.get(ancestorScreen.getReference()).getFileName().toString();
        }
        String ancestorControllerName = "AppLoginWindow";
        if (ancestorScreen.getControllerName() != null) {
            // Only the simple class name is kept, e.g. "a.b.LoginWindow" becomes "LoginWindow" and
            // the new controller "app.core.loginwindow.ExtLoginWindow".
            ClassName className = ClassName.of(ancestorScreen.getControllerName());
            ancestorControllerName = className.simpleName();
        }

        String ref = pack.replace('.', '/') + "/ext-" + xmlFileName;
        String newControllerName = pack + ".Ext" + ancestorControllerName;

        Screen screen = new Screen();
        screen.setModule(coreModule);
        screen.setId("loginWindow");
        screen.setReference(ref);
        // The ancestor is set directly, but resolveAncestor re-reads "extends" from the new XML
        // and replaces it when findAncestor finds a screen.
        screen.setAncestorScreen(ancestorScreen);
        screen.setAncestorRef(ancestorScreen.getReference());
        screen.setXml(newExtScreenXml(newControllerName, ancestorScreen.getReference(), pack));
        resolveAncestor(screen);
        screenPreparer.prepare(screen);

        // These parameters let the extending template refer to the ancestor controller's full and
        // simple names.
        Map<String, Object> params = new HashMap<>();
        params.put("ancestorControllerPack", ancestorScreen.getControllerName());
        params.put("ancestorControllerName", ancestorControllerName);

        SourceLanguage controllerLang = application.getDefaultSourceType();
        screen.setControllerLang(controllerLang);
        screen.setController(generateSource( newControllerName, true, controllerLang, params));
        return screen;
    }

    /**
     * Creates mock extends for the mainWindow screen that allows view it in designer.
     */
    public Screen createMainWindow() {
        // Same steps as createLoginWindow, for id mainWindow with package suffix ".mainwindow" and
        // defaults "mainwindow.xml" and "AppMainWindow".
        List<Screen> mainWindow = ScreenLookup.findScreensById(application, "mainWindow");
        if (mainWindow.isEmpty()) {
            throw new IllegalArgumentException("Screen with id 'mainWindow' not found in application components");
        }
        Screen ancestorScreen = mainWindow.get(mainWindow.size() - 1);
        loadScreen(ancestorScreen);
        Module coreModule = application.module(CoreModule.class);
        String pack = application.getRootPackage() + "." + coreModule.getName() + ".mainwindow";

        String xmlFileName = "mainwindow.xml";
        if (ancestorScreen.getReference() != null) {
            xmlFileName = Paths.get(ancestorScreen.getReference()).getFileName().toString();
        }
        String ancestorControllerName = "AppMainWindow";
        if (ancestorScreen.getControllerName() != null) {
            ClassName className = ClassName.of(ancestorScreen.getControllerName());
            ancestorControllerName = className.simpleName();
        }

        String ref = pack.replace('.', '/') + "/ext-" + xmlFileName;
        String newControllerName = pack + ".Ext" + ancestorControllerName;

        Screen screen = new Screen();
        screen.setModule(coreModule);
        screen.setId("mainWindow");
        screen.setReference(ref);
        screen.setAncestorScreen(ancestorScreen);
        screen.setAncestorRef(ancestorScreen.getReference());
        screen.setXml(newExtScreenXml(newControllerName, ancestorScreen.getReference(), pack));
        resolveAncestor(screen);
        screenPreparer.prepare(screen);

        Map<String, Object> params = new HashMap<>();
        params.put("ancestorControllerPack", ancestorScreen.getControllerName());
        params.put("ancestorControllerName", ancestorControllerName);

        SourceLanguage controllerLang = application.getDefaultSourceType();
        screen.setControllerLang(controllerLang);
        screen.setController(generateSource(newControllerName, true, controllerLang, params));
        return screen;
    }

    /**
     * Creates screen in memory that extends another screen. Initializes the created screen properly:
     * resolves ancestor, prepares for designer and generates the controller source.
     *
     * @param ancestor screen that will be extended
     * @param newScreenPack a suffix for the package in which the screen will located
     * @param module an optional module owner for the new screen, used when the ancestor
     *               belongs to an add-on module
     * @return created screen
     */
    public Screen createExtendingScreen(Screen ancestor, String newScreenPack, @Nullable Module module) {
        // A null XML marks an ancestor not yet loaded; loading it first gives resolveAncestor and
        // the preparer its processed XML and its own ancestors.
        if (ancestor.getXml() == null) {
            loadScreen(ancestor);
        }
        Module targetModule = resolveTargetModule(ancestor, module);
        // For example, root "app", target module "web", suffix "ext" and ancestor reference
        // "com/x/browse.xml" give reference "app/web/ext/ext-browse.xml". With controller
        // "com.x.Browse", the new controller is "app.web.ext.ExtBrowse".
        String pack = application.getRootPackage() + "." + targetModule.getName() + "." + newScreenPack;
        String ancestorFileName = StringUtils.substringAfterLast(ancestor.getReference(), "/");
        String ref = pack.replace('.', '/') + "/ext-" + ancestorFileName;

        SourceLanguage controllerLang = application.getDefaultSourceType();

        String ancestorControllerPack = ancestor.getControllerName();
        String ancestorControllerName = StringUtils.substringAfterLast(ancestorControllerPack, ".");
        String newControllerPack = pack + ".Ext" + ancestorControllerName;

        Map<String, Object> params = new HashMap<>();
        params.put("ancestorControllerPack", ancestorControllerPack);
        params.put("ancestorControllerName", ancestorControllerName);

        Screen screen = new Screen();
        screen.setModule(targetModule);
        // An inherited screen keeps the ancestor's id; any other gets the first free id of the
        // form id_N.
        screen.setId(ancestor instanceof InheritedScreen ? ancestor.getId() : uniqueId(ancestor.getId()));
        screen.setReference(ref);
        screen.setAncestorScreen(ancestor);
        screen.setAncestorRef(ancestor.getReference());
        screen.setXml(newExtScreenXml(newControllerPack, ancestor.getReference(), pack));
        // The agent is copied from the ancestor unchanged.
        screen.setAgent(ancestor.getAgent());

        resolveAncestor(screen);
        screenPreparer.prepare(screen);

        screen.setControllerLang(controllerLang);
        screen.setController(generateSource(newControllerPack, true, controllerLang, params));
        return screen;
    }

    /**
     * For inherited screens the base module type picks the target. An addon base uses the given
     * module or the project's addon module; a plain base uses core and a web base uses web; any
     * other type throws. For other screens the screen's own module is used, and the given module
     * overrides it only for addon-module screens.
     */
    private Module resolveTargetModule(Screen screenIn, @Nullable Module module) {
        Module targetModule;
        if (screenIn instanceof InheritedScreen) {
            ScreenBaseModule baseModuleIn = ((InheritedScreen) screenIn).getBaseModule();
            if (baseModuleIn instanceof AddonBaseModule) {
                targetModule = module != null
                        ? module : application.module(AddonModule.class);
            } else if (baseModuleIn instanceof BaseModule) {
                targetModule = application.module(CoreModule.class);
            } else if (baseModuleIn instanceof WebBaseModule) {
                targetModule = application.module(WebModule.class);
            } else {
                throw new IllegalArgumentException("Illegal module for parent screen");
            }
        } else {
            targetModule = screenIn.getModule();
            if (screenIn.getModule() instanceof AddonModule) {
                targetModule = module != null ? module : screenIn.getModule();
            }
        }
        return targetModule;
    }

    /**
     * Creates screen in memory and prepares it. If the given package is the module's default
     * package, a unique package is chosen instead.
     *
     * @param module owner of the screen
     * @param defaultPackage package of the new screen
     * @return created screen
     */
    public Screen createScreenAt(Module module, String defaultPackage) {
        // Only a package equal to the module's default is replaced; any other package is used as
        // given.
        if (Objects.equals(defaultPackage, application.getRootPackage() + "." + module.getName())) {
            defaultPackage = ScreenLookup.uniquePackage(application, defaultPackage);
        }

        String screenId = newScreenId();

        // The reference is the package as a path plus the id, e.g. package "app.web.s" and id
        // "screen" give "app/web/s/screen.xml". The controller name is derived from that path.
        String xmlPath = defaultPackage.replace('.', '/') + "/" + screenId + ".xml";
        ClassName controllerClass = ClassName.fromPath(xmlPath);
        String controllerName = controllerClass.fullName();

        Screen screen = new Screen();
        screen.setModule(module);
        screen.setId(screenId);
        screen.setReference(xmlPath);

        String xml = newScreenXml(controllerName, defaultPackage);
        screen.setXml(xml);
        // A new screen has no ancestor, so processed XML equals the XML and resolveAncestor is not
        // called.
        screen.setProcessedXml(xml);

        screenPreparer.prepare(screen);

        SourceLanguage controllerLang = application.getDefaultSourceType();
        screen.setControllerLang(controllerLang);
        screen.setController(generateSource( controllerName,
                false, controllerLang, Collections.<String, Object>emptyMap()));

        return screen;
    }

    private String newScreenXml(String windowClass, String pack) {
        Map<String, Object> params = new HashMap<>();
        params.put("xmlNamespace_window", XmlUtils.namespace(application,"window"));
        params.put("className", windowClass);
        params.put("messagesPack", pack);
        params.put("caption", "msg://caption");
        return templates.render("sd/newScreen.xml", params);
    }

    private String newExtScreenXml(String windowClass, String ancestorRef, String pack) {
        Map<String, Object> params = new HashMap<>();
        params.put("xmlNamespace_window", XmlUtils.namespace(application,"window"));
        params.put("className", windowClass);
        params.put("ancestorRef", ancestorRef);
        params.put("messagesPack", pack);
        return templates.render("sd/newExtScreen.xml", params);
    }

    /**
     * Returns an initial source code for the newly created or extended screen: the source can contain
     * the copyright and class comment of the project for which the source will be generated
     *
     * @param fullName full name of the future screen class
     * @param ancestor whether the screen extends another screen
     * @param lang source language
     * @param params template engine parameters
     * @return initial source of the screen
     */
    public String generateSource(String fullName, boolean ancestor, SourceLanguage lang, Map<String, Object> params) {
        // The name is split at the last dot: "app.web.ExtBrowse" gives class "ExtBrowse" and
        // package "app.web". A name with no dot, or only a leading one, becomes the class with an
        // empty package.
        int dot = fullName.lastIndexOf('.');
        String className = dot > 0 ? fullName.substring(dot + 1) : fullName;
        String packageName = dot > 0 ? fullName.substring(0, dot) : "";

        Map<String, Object> values = new HashMap<>();
        values.put("className", className);
        values.put("packageName", packageName);
        values.put("copyright", templates.expand(
                application.getCopyright(), packageName, application.getName()));
        values.put("classComment", templates.expand(
                application.getClassComment(), packageName, application.getName()));
        // Caller parameters are added last and override any built-in key of the same name.
        values.putAll(params);
        String template = templatePath(ancestor, lang);
        return templates.render(template, values);
    }

    private String templatePath(boolean ancestor, SourceLanguage lang) {
        String template;
        // Only GROOVY selects Groovy templates; every other language, including null, gets the
        // Java ones.
        if (lang == GROOVY) {
            template = ancestor
                    ? "sd/newExtScreen.groovy"
                    : "sd/newScreen.groovy";
        } else {
            template = ancestor
                    ? "sd/newExtScreen.java"
                    : "sd/newScreen.java";
        }
        return template;
    }

    /**
     * Candidates start at prefix_1 and count up, e.g. prefix "browse" with browse_1 taken returns
     * browse_2.
     */
    private String uniqueId(String prefix) {
        String id;
        id = prefix + "_" + 1;
        int c = 1;
        while (isIdUsed(id)) {
            id = prefix + "_" + ++c;
        }
        return id;
    }

    private boolean isReferenceUsed(Screen screen, String newLocation) {
        for (Screen otherScreen : application.getScreens()) {
            if (otherScreen.equals(screen))
                continue;

            if (Objects.equals(strip(otherScreen.getReference(), "/"),
                    strip(newLocation, "/"))) {
                return true;
            }
        }
        return false;
    }

    private boolean isIdUsed(String id) {
        for (Screen screen : application.getScreens()) {
            if (id.equals(screen.getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * "screen" itself is tried first, then screen_1, screen_2 and so on until an id no screen has.
     */
    private String newScreenId() {
        String id = "screen";
        int idx = 1;
        while (hasScreenId(id)) {
            id = "screen_" + idx++;
        }
        return id;
    }

    private boolean hasScreenId(String id) {
        for (Screen screen : application.getScreens()) {
            if (id.equals(screen.getId())) {
                return true;
            }
        }
        return false;
    }

    @Subscribe
    public void onFileChanged(FileChangedEvent event) {
        // The reload is handed to the project's lock through execute rather than run on the event
        // thread directly.
        Path path = event.path();
        application.getAppLock().execute(new ScreenFileRefresher(this, path));
    }

    @Nullable
    Screen findScreenByPath(Module module, Path path) {
        // Null inputs and paths outside the module's source root yield null.
        if (path == null || module == null)
            return null;

        if (!path.startsWith(module.getSrcPath()))
            return null;
        // Only .xml, Java and Groovy files are matched. The match is against every project
        // screen's reference or controller path, not only this module's, and the first screen
        // found is returned.
        if (path.getFileName().toString().endsWith(".xml")
                || SourceLanguages.matchesAny(path, JAVA.getExt(), GROOVY.getExt())) {
            for (Screen screen : application.getScreens()) {
                if (path.equals(screen.getReferencePath())
                        || path.equals(screen.getControllerPath())) {
                    return screen;
                }
            }
        }
        return null;
    }
}
