/*
 * Keeps screen files on disk in step with edits to the screen model, and builds new screens from
 * templates. Handlers on the event hub write a saved screen's XML and controller, delete files
 * left behind when a screen's reference, module or controller changes, and merge message packs. On
 * removal they delete a screen's files unless another screen still uses them. Initialization reads
 * and transforms a screen's XML, initializes its ancestor chain recursively, runs the screen
 * processor, and loads or generates the controller. The factory methods pick unused ids by
 * scanning the project's screens. File change events go to a reload task run under the application
 * lock.
 */
package com.telsaria.studio.backend.sd;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.AppPropertyUtils;
import com.telsaria.studio.backend.EventHub;
import com.telsaria.studio.backend.ProjectFileService;
import com.telsaria.studio.backend.TemplateProcessor;
import com.telsaria.studio.backend.ast.AstUtils;
import com.telsaria.studio.common.ClassNames;
import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.ListenerSource;
import com.telsaria.studio.common.XmlUtils;
import com.telsaria.studio.common.events.ChangeTracker;
import com.telsaria.studio.common.events.FileChangeEvent;
import com.telsaria.studio.common.events.ScreenEnabledEvent;
import com.telsaria.studio.common.events.ScreenHandledEvent;
import com.telsaria.studio.common.events.ScreenSourceEvent;
import com.telsaria.studio.common.model.AbstractModule;
import com.telsaria.studio.common.model.DesktopModule;
import com.telsaria.studio.common.model.GuiModule;
import com.telsaria.studio.common.model.Language;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.common.model.WebModule;
import com.telsaria.studio.common.model.base.BaseModule;
import com.telsaria.studio.common.model.base.BaseModuleScreen;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import javax.annotation.Nullable;
import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;

/**
 * Screens metadata utility.
 * Initializes screens with all required data
 */
public class ScreenManager {

    /**
     * Project model read by every lookup: root package, modules, the screen list used for id and
     * reference checks, and the lock used for reloads.
     */
    Project application;
    private TemplateProcessor templates;
    private EventHub eventBus;
    private ProjectFileService fileManager;
    private ScreenProcessor screenProcessor;
    private DocumentLoader documentLoader;
    private XmlTransformer xmlTransformer;
    private XmlMerger xmlMerger;
    private AppPropertyUtils messagesRegistry;

    /**
     * All collaborators are injected here, but no event reaches the handlers until register has
     * run.
     */
    public ScreenManager(Project application,
                         TemplateProcessor templates,
                         EventHub eventBus,
                         ProjectFileService fileManager,
                         ScreenProcessor screenProcessor,
                         DocumentLoader documentLoader,
                         XmlTransformer xmlTransformer,
                         XmlMerger xmlMerger,
                         AppPropertyUtils messagesRegistry) {
        this.application = application;
        this.templates = templates;
        this.eventBus = eventBus;
        this.fileManager = fileManager;
        this.screenProcessor = screenProcessor;
        this.documentLoader = documentLoader;
        this.xmlTransformer = xmlTransformer;
        this.xmlMerger = xmlMerger;
        this.messagesRegistry = messagesRegistry;
    }

    /**
     * The target path comes from the controller class name plus the extension of the screen's
     * controller language, resolved in the given module, which may differ from the screen's own
     * module.
     */
    private void saveController(AbstractModule module, Screen screen, ChangeTracker changes) {
        String controllerName = screen.getControllerName();
        String ext = screen.getControllerLang().getExt();
        Path sourcePath = module.resolveSourcePath(controllerName, ext);
        fileManager.writeFile(sourcePath, screen.getController());
    }

    @PostConstruct
    public void register() {
        eventBus.register(this);
    }

    /**
     * Detaches the handlers so a destroyed manager stops receiving screen and file events.
     */
    @PreDestroy
    public void unregister() {
        eventBus.unregister(this);
    }

    @Subscribe
    public void onScreenSaved(ScreenEnabledEvent event) {
        // Events raised with a ListenerSource as their source are skipped entirely: nothing is
        // written or deleted.
        if (event.getSource() instanceof ListenerSource) {
            return;
        }
        Screen screen = event.getScreen();
        Path path = screen.getModule().resolveSrcPath(screen.getReference());
        // The XML is always written before any controller decision, at the current reference
        // resolved against the current module's source path.
        fileManager.writeFile(path, screen.getXml());

        ChangeTracker changes = event.getTracker();

        // No controller is written when the name is empty or its owner is a BaseModule. If an
        // owner was found and the module did not change, the controller is written into that owner
        // only when it is an AbstractModule named gui, web or desktop. If there is no owner, or
        // the module changed, it goes into the screen's own module.
        if (StringUtils.isNotEmpty(screen.getControllerName())) {
            Object owner = ScreenResolver.findControllerOwner(screen.getModule(), screen.getControllerName());
            if (!(owner instanceof BaseModule)) {
                if (owner != null && !changes.hasChange("module")) {
                    if (owner instanceof AbstractModule) {
                        AbstractModule ownerModule = (AbstractModule) owner;

                        if ("gui".equals(ownerModule.getName()) ||
                                "web".equals(ownerModule.getName()) ||
                                "desktop".equals(ownerModule.getName()))
                            saveController(ownerModule, screen, changes);
                    }
                } else
                    saveController(screen.getModule(), screen, changes);
            }
        }

        // Cleanup and message merging run only when getEnabled() is false, and old files are
        // removed before messages are merged.
        if (!event.getEnabled()) {
            removeOldFiles(screen, changes);
            saveMessages(screen, changes);
        }
    }

    /**
     * Finds an old pack whose keys must move into the screen's current pack. An explicit
     * messagesPack change supplies it directly. Otherwise a module move with an unchanged pack
     * reuses the current pack name as the old pack, read from the old module.
     */
    protected void saveMessages(Screen screen, ChangeTracker changes) {
        String oldMessagesPack = changes.hasChange("messagesPack") ?
                (String) changes.getPrevious("messagesPack") : null;
        AbstractModule oldModule = changes.hasChange("module") ?
                (AbstractModule) changes.getPrevious("module") : screen.getModule();
        AbstractModule newModule = screen.getModule();

        boolean forceRemove = false;

        // Updating messages.properties
        if (oldMessagesPack == null) {

            String newMessagesPack = screen.getMessagesPack();

            // Gui to web or desktop move: the gui copy of a non-blank pack is taken over only when
            // no other screen shares it there.
            if ((newModule instanceof WebModule || newModule instanceof DesktopModule) &&
                    oldModule instanceof GuiModule &&
                    StringUtils.isNotBlank(newMessagesPack) &&
                    !isMessagesPackShared(screen, oldModule, newMessagesPack))
                oldMessagesPack = newMessagesPack;

            // if move screen controller between modules
            if ((oldModule instanceof WebModule || oldModule instanceof DesktopModule) &&
                    newModule instanceof GuiModule) {
                // Web or desktop to gui move: the old module's files are always deleted after the
                // merge, even if shared.
                oldMessagesPack = newMessagesPack;
                forceRemove = true;
            }
        }

        if (oldMessagesPack != null) {
            Map<String, String> localeFileMap = messagesRegistry.getLocales();

            // merge old keys into new, then remove old files
            if (StringUtils.isNotEmpty(screen.getMessagesPack())) {
                TreeMap<String, String> oldMessagesMap = messagesRegistry.loadMessages(oldModule, oldMessagesPack);

                TreeMap<String, String> newMessagesMap = messagesRegistry.loadMessages(newModule, screen.getMessagesPack());
                // Old keys overwrite new ones on a clash. Example: a screen moved from gui to web
                // with pack p gets the gui p keys merged over web's p, and the merged values are
                // written to web's p.
                newMessagesMap.putAll(oldMessagesMap);
                messagesRegistry.writeMessages(newModule, screen.getMessagesPack(), newMessagesMap.values());

                if (forceRemove || !isMessagesPackShared(screen, oldModule, oldMessagesPack)) {
                    // One file per locale known to the registry; only files that exist are
                    // deleted, and the "default" locale maps to the file without a suffix.
                    for (String localeCode : localeFileMap.keySet()) {
                        Path oldMessagesPath = messagesFilePath(oldMessagesPack, localeCode, oldModule);
                        if (Files.exists(oldMessagesPath)) {
                            fileManager.deleteFile(oldMessagesPath);
                        }
                    }
                }
            }
        }
    }

    /**
     * Deletes files at locations the screen no longer uses. For XML, a changed reference deletes
     * the old reference in the old module. A module change alone deletes the current reference in
     * the old module. In both cases nothing is deleted when another screen still uses that
     * reference string.
     */
    protected void removeOldFiles(Screen screen, ChangeTracker changes) {
        AbstractModule oldModule = changes.hasChange("module") ?
                (AbstractModule) changes.getPrevious("module") : screen.getModule();

        String oldRef = changes.hasChange("reference") ?
                (String) changes.getPrevious("reference") : null;
        if (oldRef != null && !isReferenceTaken(screen, oldRef)) {
            Path oldPath = oldModule.resolveSrcPath(oldRef);
            fileManager.deleteFile(oldPath);
        } else if (changes.hasChange("module")) {
            if (!isReferenceTaken(screen, screen.getReference())) {
                Path oldPath = oldModule.resolveSrcPath(screen.getReference());
                fileManager.deleteFile(oldPath);
            }
        }

        String oldControllerName = changes.hasChange("controllerName") ?
                (String) changes.getPrevious("controllerName") : null;
        Language oldLang = changes.hasChange("controllerLang") ?
                (Language) changes.getPrevious("controllerLang") : screen.getControllerLang();
        // A missing language falls back to Java so that an extension can still be built for the
        // old controller path.
        if (oldLang == null){
            oldLang = Language.JAVA;
        }

        // A renamed controller deletes the old name in the old module. Otherwise a module or
        // language change deletes the current name with the old extension in the old module.
        if (oldControllerName != null) {
            Path oldPath = oldModule.resolveSourcePath(oldControllerName, oldLang.getExt());
            fileManager.deleteFile(oldPath);
        } else {
            if (changes.hasChange("module") || changes.hasChange("controllerLang")) {
                Path oldPath = oldModule.resolveSourcePath(screen.getControllerName(), oldLang.getExt());
                fileManager.deleteFile(oldPath);
            }
        }
    }

    /**
     * The gui, web and desktop packs directly under the root package always count as shared; for
     * example, root "com.acme" makes "com.acme.web" shared. Otherwise the pack is shared when
     * another screen uses it and either the module is a GuiModule or the other screen lives in
     * that same module.
     */
    private boolean isMessagesPackShared(Screen screen, AbstractModule module, String pack) {
        String rootPack = application.getRootPackage();

        if (pack.equals(rootPack + "." + "gui") ||
                pack.equals(rootPack + "." + "web") ||
                pack.equals(rootPack + "." + "desktop"))
            return true;

        for (Screen other : application.getScreens()) {
            if (pack.equals(other.getMessagesPack()) && !screen.equals(other)) {
                if (module instanceof GuiModule || module.equals(other.getModule())) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Builds the relative file name for one locale. Pack "a.b" with locale "ru" gives
     * "a/b/messages_ru.properties", and the "default" locale gives "a/b/messages.properties".
     */
    private Path messagesFilePath(String messagesPack, String localeCode, AbstractModule module) {
        StringBuilder messagesFileBuilder = new StringBuilder();
        messagesFileBuilder.append(StringUtils.replace(messagesPack, ".", "/"))
                .append("/")
                .append("messages")
                .append(localeCode.equals("default") ? "" : "_" + localeCode)
                .append(".properties");
        // The path is resolved against the module's source path, so the same pack in two modules
        // names two distinct files.
        return module.resolveSrcPath(messagesFileBuilder.toString());
    }

    @Subscribe
    public void onScreenRemoved(ScreenHandledEvent event) {
        if (event.getSource() instanceof ListenerSource) {
            return;
        }

        Screen screen = event.getScreen();
        // The XML path is computed before any checks because the finally block below deletes it.
        Path path = screen.getModule().resolveSrcPath(screen.getReference());

        // if reference to screen xml is used by other screens
        for (Screen s : application.getScreens()) {
            // Another screen with the same reference in the same module keeps both files; the
            // handler then returns without posting ScreenSourceEvent.
            if (!Objects.equals(s, screen) && Objects.equals(s.getReference(), screen.getReference()) && Objects.equals(s.getModule(), screen.getModule())) {
                return;
            }
        }

        boolean foundController = false;
        // if controller is used by other screens
        for (Screen s : application.getScreens()) {
            // Controller sharing is checked across all modules, by name only; two screens with
            // null controller names count as sharing.
            if (!Objects.equals(s, screen) && Objects.equals(s.getControllerName(), screen.getControllerName())) {
                foundController = true;
                break;
            }
        }

        // The finally block deletes the XML even if the controller lookup or deletion throws. The
        // exception then propagates, so no ScreenSourceEvent is posted.
        try {
            // Try to remove controller
            if (!foundController) {
                Path controllerPath = screen.getModule().findClass(screen.getControllerName()).getPath();
                fileManager.deleteFile(controllerPath);
            }
        } finally {
            // Try to remove XML
            fileManager.deleteFile(path);
        }

        // The follow-up event is posted only when getHandled() is true, and only after both
        // deletions.
        if (event.getHandled()) {
            eventBus.post(new ScreenSourceEvent(this, screen));
        }
    }

    /**
     * Only screens based on a template are filled in; any other screen is left untouched.
     */
    public void initializeScreen(Screen screen) {
        if (!screen.isBasedOnTemplate()) {
            return;
        }

        Path path = screen.getReferencePath();
        // Editable defaults to true and stays so unless a controller is found on disk.
        screen.setControllerEditable(true);

        if (Files.exists(path)) {
            String xml = FileUtils2.readFile(path);
            // Merge receives the transformed XML, so the two steps cannot be swapped.
            String transformedXml = xmlTransformer.transform(xml, application);
            String mergedXml = xmlMerger.merge(transformedXml, application);
            screen.setXml(mergedXml);
        } else {
            // A missing XML file yields a fresh template whose messages pack is root package plus
            // module name, for example "com.acme.web".
            String projectRoot = application.getRootPackage() + "." + screen.getModule().getName();
            String xmlTemplate = newScreenXml(screen.getControllerName(), projectRoot);
            screen.setXml(xmlTemplate);
        }

        // processedXml starts as the raw XML; resolveAncestor replaces it when the screen extends
        // another.
        screen.setProcessedXml(screen.getXml());
        resolveAncestor(screen);

        screenProcessor.processScreen(screen);

        ControllerInfo controllerInfo = ScreenResolver.findController(screen.getModule(), screen.getControllerName());
        if (controllerInfo != null) {
            screen.setController(controllerInfo.source);
            screen.setControllerEditable(controllerInfo.editable);
            screen.setControllerLang(AstUtils.languageOf(controllerInfo.file));
        } else {
            // With no controller on disk, a blank name falls back to AbstractFrame. A
            // non-extension controller is then generated in the project's default language.
            if (StringUtils.isBlank(screen.getControllerName())) {
                screen.setControllerName("com.telsaria.cuba.gui.components.AbstractFrame");
            }
            String controller = generateController(screen.getControllerName(), false, application.getDefaultSourceType(), Collections.emptyMap());
            screen.setController(controller);
        }
    }

    /**
     * Requires non-null XML, because the root element is parsed namespace-aware to read its
     * extends attribute. The attribute is null when absent, which clears any previously set
     * ancestorRef.
     */
    public void resolveAncestor(Screen screen) {
        // ancestorRef - reference to ancestor XML file
        screen.setAncestorRef(XmlUtils.getAttributeOrNull(
                XmlUtils.parseXmlNamespaceAware(screen.getXml()).getDocumentElement(), "extends"));

        if (screen.getAncestorRef() != null) {
            Document metaSourceDocument = documentLoader.loadDocument(screen);
            // A null document from the loader leaves processedXml unchanged.
            if (metaSourceDocument != null) {
                String metaSourceXml = XmlUtils.toXmlString(metaSourceDocument, application);

                screen.setProcessedXml(metaSourceXml);
            }
        }

        // The ancestor is initialized recursively, and that call resolves its own ancestor in
        // turn, so the whole chain is loaded. This also replaces any ancestor screen set before
        // this call.
        Screen ancestorScreen = ScreenResolver.findAncestor(screen);
        if (ancestorScreen != null) {
            initializeScreen(ancestorScreen);

            screen.setAncestorScreen(ancestorScreen);
        }
    }

    /**
     * Passes exactly root.moduleName, which createScreen swaps for the resolver's screens package.
     */
    public Screen createDefaultScreen(AbstractModule module) {
        String projectRoot = application.getRootPackage() + "." + module.getName();
        return createScreen(module, projectRoot);
    }

    /**
     * The last screen with id loginWindow becomes the ancestor; when none exists this throws. The
     * new screen always goes to the WebModule. Example: root "com.acme", web module named "web",
     * ancestor "x/login.xml" with controller "x.AppLoginWindow" gives
     * "com/acme/web/loginwindow/ext-login.xml" and controller
     * "com.acme.web.loginwindow.ExtAppLoginWindow".
     */
    public Screen createLoginWindow() {
        List<Screen> screens = ScreenResolver.findScreensById(application, "loginWindow");
        if (screens.isEmpty()) {
            throw new IllegalArgumentException("Screen with id 'loginWindow' not found in application components");
        }

        // last one found
        Screen ancestorScreen = screens.get(screens.size() - 1);
        initializeScreen(ancestorScreen);

        // Web module by default
        AbstractModule module = application.getModule(WebModule.class);

        String moduleRoot = application.getRootPackage() + "." + module.getName() + "." + "loginwindow";

        String xmlFileName = "loginwindow.xml";
        if (ancestorScreen.getReference() != null) {
            xmlFileName = Paths.get(ancestorScreen.getReference()).getFileName().toString();
        }

        String ancestorControllerName = "AppLoginWindow";

        if (ancestorScreen.getControllerName() != null) {
            ancestorControllerName = ClassNames.parse(ancestorScreen.getControllerName()).getSimpleName();
        }

        String reference = moduleRoot.replace('.', '/') + "/ext-" + xmlFileName;
        String controllerName = moduleRoot + ".Ext" + ancestorControllerName;

        Screen screen = new Screen();
        screen.setModule(module);
        screen.setId("loginWindow");
        screen.setReference(reference);
        // These are set before resolveAncestor, which re-reads ancestorRef from the rendered XML
        // and may replace the ancestor screen.
        screen.setAncestorScreen(ancestorScreen);
        screen.setAncestorRef(ancestorScreen.getReference());

        String xml = newExtScreenXml(controllerName, ancestorScreen.getReference(), moduleRoot);
        screen.setXml(xml);

        resolveAncestor(screen);

        screenProcessor.processScreen(screen);

        Map<String, Object> data = new HashMap<>();
        data.put("ancestorControllerPack", ancestorScreen.getControllerName());
        data.put("ancestorControllerName", ancestorControllerName);

        Language language = application.getDefaultSourceType();
        screen.setControllerLang(language);
        screen.setController(generateController(controllerName, true, language, data));
        return screen;
    }

    /**
     * Same steps as createLoginWindow, with id mainWindow, package suffix mainwindow and fallbacks
     * mainwindow.xml and AppMainWindow.
     */
    public Screen createMainWindow() {
        List<Screen> screens = ScreenResolver.findScreensById(application, "mainWindow");
        if (screens.isEmpty()) {
            throw new IllegalArgumentException("Screen with id 'mainWindow' not found in application components");
        }

        // last one found
        Screen ancestorScreen = screens.get(screens.size() - 1);
        initializeScreen(ancestorScreen);

        // Web module by default
        AbstractModule module = application.getModule(WebModule.class);

        String moduleRoot = application.getRootPackage() + "." + module.getName() + "." + "mainwindow";

        String xmlFileName = "mainwindow.xml";
        if (ancestorScreen.getReference() != null) {
            xmlFileName = Paths.get(ancestorScreen.getReference()).getFileName().toString();
        }

        String ancestorControllerName = "AppMainWindow";

        if (ancestorScreen.getControllerName() != null) {
            ancestorControllerName = ClassNames.parse(ancestorScreen.getControllerName()).getSimpleName();
        }

        String reference = moduleRoot.replace('.', '/') + "/ext-" + xmlFileName;
        String controllerName = moduleRoot + ".Ext" + ancestorControllerName;

        Screen screen = new Screen();
        screen.setModule(module);
        screen.setId("mainWindow");
        screen.setReference(reference);
        screen.setAncestorScreen(ancestorScreen);
        screen.setAncestorRef(ancestorScreen.getReference());

        String xml = newExtScreenXml(controllerName, ancestorScreen.getReference(), moduleRoot);
        screen.setXml(xml);

        resolveAncestor(screen);

        screenProcessor.processScreen(screen);

        Map<String, Object> data = new HashMap<>();
        data.put("ancestorControllerPack", ancestorScreen.getControllerName());
        data.put("ancestorControllerName", ancestorControllerName);

        Language language = application.getDefaultSourceType();
        screen.setControllerLang(language);
        screen.setController(generateController(controllerName, true, language, data));
        return screen;
    }

    /**
     * The ancestor is initialized only when its XML is not yet loaded. The target module comes
     * from resolveModule. With no "/" in the ancestor reference, the file part is empty and the
     * name becomes "ext-". With no "." in the controller name, the class becomes plain "Ext".
     */
    public Screen createExtScreen(Screen ancestorScreen, String screenPackageSuffix, @Nullable AbstractModule module) {
        if (ancestorScreen.getXml() == null) {
            initializeScreen(ancestorScreen);
        }

        AbstractModule extScreenModule = resolveModule(ancestorScreen, module);

        String currProj = application.getRootPackage();
        String moduleRoot = currProj + "." + extScreenModule.getName() + "." + screenPackageSuffix;

        String ancestorXmlFileName = StringUtils.substringAfterLast(ancestorScreen.getReference(), "/");
        String reference = moduleRoot.replace('.', '/') + "/ext-" + ancestorXmlFileName;

        Language language = application.getDefaultSourceType();

        String ancestorControllerName = ancestorScreen.getControllerName();
        String ancestorShortName = StringUtils.substringAfterLast(ancestorControllerName, ".");
        String controllerName = moduleRoot + ".Ext" + ancestorShortName;

        Map<String, Object> data = new HashMap<>();
        data.put("ancestorControllerPack", ancestorControllerName);
        data.put("ancestorControllerName", ancestorShortName);

        Screen screen = new Screen();
        screen.setModule(extScreenModule);
        // Screens from base modules keep the ancestor id; project screens get a suffixed id such
        // as "orders_1".
        screen.setId(ancestorScreen instanceof BaseModuleScreen ? ancestorScreen.getId() :
                uniqueScreenId(ancestorScreen.getId()));
        screen.setReference(reference);
        screen.setAncestorScreen(ancestorScreen);
        screen.setAncestorRef(ancestorScreen.getReference());

        String xml = newExtScreenXml(controllerName, ancestorScreen.getReference(), moduleRoot);
        screen.setXml(xml);
        screen.setAgent(ancestorScreen.getAgent());

        resolveAncestor(screen);

        screenProcessor.processScreen(screen);

        screen.setControllerLang(language);
        screen.setController(generateController(controllerName, true, language, data));
        return screen;
    }

    /**
     * For base module ancestors: a gui base uses the given module, or else the project's gui, web
     * or desktop module in that order, and throws when none exists. A web or desktop base always
     * maps to the project's module of that kind, ignoring the given one. For project ancestors,
     * the given module is used only when the ancestor sits in a GuiModule.
     */
    private AbstractModule resolveModule(Screen ancestorScreen, @Nullable AbstractModule module) {
        AbstractModule result;
        if (ancestorScreen instanceof BaseModuleScreen) {
            BaseModule ancestorModule = ((BaseModuleScreen) ancestorScreen).getBaseModule();
            if (ancestorModule instanceof com.telsaria.studio.common.model.base.GuiModule) {
                if (module != null) {
                    result = module;
                } else if (application.isGui()) {
                    result = application.getModule(GuiModule.class);
                } else if (application.isWebClient()) {
                    result = application.getModule(WebModule.class);
                } else if (application.isDesktopClient()) {
                    result = application.getModule(DesktopModule.class);
                } else {
                    throw new IllegalArgumentException("No UI modules in the project");
                }
            } else if (ancestorModule instanceof com.telsaria.studio.common.model.base.WebModule) {
                result = application.getModule(WebModule.class);
            } else if (ancestorModule instanceof com.telsaria.studio.common.model.base.DesktopModule) {
                result = application.getModule(DesktopModule.class);
            } else {
                throw new IllegalArgumentException("Illegal module for parent screen");
            }
        } else {
            AbstractModule ancestorModule = ancestorScreen.getModule();
            if (ancestorModule instanceof GuiModule && module != null) {
                result = module;
            } else {
                result = ancestorModule;
            }
        }
        return result;
    }

    /**
     * Only a root equal to root.moduleName is replaced by the screens package; any other root is
     * used as given. Example: root "com.acme.web.screens" with id "screen_2" gives reference
     * "com/acme/web/screens/screen_2.xml".
     */
    public Screen createScreen(AbstractModule module, String projectRoot) {
        // 1. build names and data for template engine
        if (Objects.equals(projectRoot, application.getRootPackage() + "." + module.getName())) {
            projectRoot = ScreenResolver.screensPackage(application, projectRoot);
        }

        String id = newScreenId();
        String reference = projectRoot.replace('.', '/') + "/" + id + ".xml";

        // 2. bind controller to XML
        String controllerName = ClassNames.fromReference(reference).getFullName();

        // 2.1 build screen object
        Screen screen = new Screen();
        screen.setModule(module);
        screen.setId(id);
        screen.setReference(reference);

        // 3. create screen XML contents from template
        String screenXml = newScreenXml(controllerName, projectRoot);
        screen.setXml(screenXml);
        screen.setProcessedXml(screenXml);

        // 4. process screen metadata
        screenProcessor.processScreen(screen);

        // 5. create screen controller source from template
        Language language = application.getDefaultSourceType();
        screen.setControllerLang(language);
        String controller = generateController(controllerName, false, language, Collections.emptyMap());
        screen.setController(controller);

        return screen;
    }

    private String newScreenXml(String controllerName, String projectRoot) {
        Map<String, Object> data = new HashMap<>();
        data.put("xmlNamespace_window", XmlUtils.schemaUrlForProject(application, "window"));
        data.put("className", controllerName);
        data.put("messagesPack", projectRoot);
        data.put("caption", "msg://caption");

        return templates.renderResource("sd/newScreen.xml", data);
    }

    private String newExtScreenXml(String controllerName, String ancestorRef, String projectRoot) {
        Map<String, Object> data = new HashMap<>();
        data.put("xmlNamespace_window", XmlUtils.schemaUrlForProject(application, "window"));
        data.put("className", controllerName);
        data.put("ancestorRef", ancestorRef);
        data.put("messagesPack", projectRoot);

        return templates.renderResource("sd/newExtScreen.xml", data);
    }

    /**
     * The name is split at its last dot: "com.acme.Foo" gives class "Foo" and package "com.acme".
     * Names without a dot, or with the dot only at index 0, keep the whole string as the class
     * name and an empty package. Caller data is added last, so it overrides keys with the same
     * name.
     */
    public String generateController(String controllerName, boolean ext, Language lang, Map<String, Object> data) {
        int dotPos = controllerName.lastIndexOf('.');
        String className = dotPos > 0 ? controllerName.substring(dotPos + 1) : controllerName;
        String packageName = dotPos > 0 ? controllerName.substring(0, dotPos) : "";

        Map<String, Object> templateData = new HashMap<>();
        templateData.put("className", className);
        templateData.put("packageName", packageName);
        templateData.put("copyright", templates.renderOrKeep(application.getCopyright(), packageName, application.getName()));
        templateData.put("classComment", templates.renderOrKeep(application.getClassComment(), packageName, application.getName()));
        templateData.putAll(data);

        String templatePath = controllerTemplate(ext, lang);

        return templates.renderResource(templatePath, templateData);
    }

    /**
     * Groovy selects the Groovy templates; any other language, null included, uses the Java ones.
     */
    private String controllerTemplate(boolean ext, Language lang) {
        if (lang == Language.GROOVY) {
            return ext ? "sd/newExtScreen.groovy" : "sd/newScreen.groovy";
        }
        return ext ? "sd/newExtScreen.java" : "sd/newScreen.java";
    }

    /**
     * The bare id is never tried; suffixes start at 1, so "orders" with "orders_1" taken yields
     * "orders_2".
     */
    private String uniqueScreenId(String id) {
        int cnt = 1;
        String suggestedId = id + "_" + cnt;
        while (hasScreenWithId(suggestedId)) {
            suggestedId = id + "_" + ++cnt;
        }

        return suggestedId;
    }

    /**
     * The screen itself is skipped. Leading and trailing slashes are ignored, so "/a/b.xml"
     * matches "a/b.xml", and two null references also match. Modules are not compared.
     */
    private boolean isReferenceTaken(Screen s, String ref) {
        for (Screen other : application.getScreens()) {
            if (other.equals(s)) {
                continue;
            }
            if (Objects.equals(StringUtils.strip(other.getReference(), "/"), StringUtils.strip(ref, "/"))) {
                return true;
            }
        }
        return false;
    }


    private boolean hasScreenWithId(String id) {
        for (Screen screen : application.getScreens()) {
            if (id.equals(screen.getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tries "screen" first, then "screen_1", "screen_2" and so on, until no screen has the id.
     */
    private String newScreenId() {
        String id = "screen";
        int cnt = 1;
        while (screenIdExists(id)) {
            id = "screen_" + cnt++;
        }

        return id;
    }

    private boolean screenIdExists(String id) {
        for (Screen s : application.getScreens()) {
            String sid = s.getId();

            if (id.equals(sid)) {
                return true;
            }
        }

        return false;
    }

    /**
     * The reload task runs under the project's app lock, so the lookup and reload see the screen
     * list under that lock.
     */
    @Subscribe
    public void onFileChanged(FileChangeEvent event) {
        Path path = event.getPath();
        application.getAppLock().runLocked(
                new ScreenReloadTask(this, path));
    }

    /**
     * Returns null unless the path and module are non-null, the path lies under the module's
     * source path, and it ends in .xml or the Java or Groovy extension. The search then covers
     * every project screen, not only those of the given module. It returns the first screen whose
     * reference path or controller path equals the path exactly.
     */
    @Nullable
    Screen findScreenByPath(AbstractModule m, Path path) {
        if (path != null && m != null &&
                path.startsWith(m.getSrcPath()) &&
                (path.getFileName().toString().endsWith(".xml") ||
                        AstUtils.endsWithAny(path, Language.JAVA.getExt(), Language.GROOVY.getExt()))) {
            for (Screen s : application.getScreens()) {
                if (path.equals(s.getReferencePath()) || path.equals(s.getControllerPath())) {
                    return s;
                }
            }
        }
        return null;
    }
}
