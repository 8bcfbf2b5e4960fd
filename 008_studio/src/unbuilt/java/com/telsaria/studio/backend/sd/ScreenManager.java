/*
 * Keeps screen descriptor XML, controller source and message bundles on disk in step with the
 * project model, and builds new screen descriptors from templates. Between register and unregister
 * it listens on the project event bus: a save writes the XML and controller, then, unless the
 * request is resolved, deletes files and migrates messages left at the old location; a delete
 * removes files no other screen shares; a file change runs a refresh task under the project lock.
 * The factory methods fill a descriptor's XML, processed XML (merged with any ancestor) and
 * generated controller source, in that order, because ancestor resolution parses the XML already
 * set.
 */
package com.telsaria.studio.backend.sd;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.LocaleUtils;
import com.telsaria.studio.backend.ManagedFileOperations;
import com.telsaria.studio.backend.ProjectEventBus;
import com.telsaria.studio.backend.TemplateEngine;
import com.telsaria.studio.backend.ast.SourceEditUtils;
import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.TypeName;
import com.telsaria.studio.common.UserSource;
import com.telsaria.studio.common.XmlUtils;
import com.telsaria.studio.common.events.ChangeSet;
import com.telsaria.studio.common.events.EntityRequest;
import com.telsaria.studio.common.events.EntitySourceHolder;
import com.telsaria.studio.common.events.EntityValidationHolder;
import com.telsaria.studio.common.events.FileChangeEvent;
import com.telsaria.studio.common.model.AppModule;
import com.telsaria.studio.common.model.DesktopModule;
import com.telsaria.studio.common.model.GuiModule;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.ScreenDescriptor;
import com.telsaria.studio.common.model.SourceLanguage;
import com.telsaria.studio.common.model.WebModule;
import com.telsaria.studio.common.model.module.BaseDesktopModule;
import com.telsaria.studio.common.model.module.BaseGuiModule;
import com.telsaria.studio.common.model.module.BaseModule;
import com.telsaria.studio.common.model.module.BaseWebModule;
import com.telsaria.studio.common.model.module.ModuleProject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import javax.annotation.Nullable;
import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ScreenManager {

    /**
     * Project model; its screen list is scanned for the id, reference, message pack and
     * controller-name checks made below.
     */
    Project app;
    private TemplateEngine templates;
    private ProjectEventBus eventBus;
    private ManagedFileOperations fileManager;
    private ScreenPreparer screenPreparer;
    private AncestorDocumentLoader ancestorDocumentLoader;
    private XmlAssignProcessor xmlTransformer;
    private XmlPreprocessor xmlPreprocessor;
    private LocaleUtils messagesStore;

    public ScreenManager(Project app, TemplateEngine templates, ProjectEventBus eventBus,
                         ManagedFileOperations fileManager, ScreenPreparer screenPreparer,
                         AncestorDocumentLoader ancestorDocumentLoader, XmlAssignProcessor xmlTransformer,
                         XmlPreprocessor xmlPreprocessor, LocaleUtils messagesStore) {
        this.app = app;
        this.templates = templates;
        this.eventBus = eventBus;
        this.fileManager = fileManager;
        this.screenPreparer = screenPreparer;
        this.ancestorDocumentLoader = ancestorDocumentLoader;
        this.xmlTransformer = xmlTransformer;
        this.xmlPreprocessor = xmlPreprocessor;
        this.messagesStore = messagesStore;
    }

    /**
     * Resolves the file from the controller's qualified name plus the extension of the screen's
     * current controller language, inside the given module, and writes the descriptor's controller
     * text there.
     */
    private void writeController(AppModule module, ScreenDescriptor screen, ChangeSet changes) {
        SourceLanguage controllerLang = screen.getControllerLang();
        Path controllerPath = module.resolvePath(screen.getControllerName(), controllerLang.getExt());
        fileManager.writeFile(controllerPath, screen.getController());
    }

    @PostConstruct
    public void register() {
        eventBus.register(this);
    }

    @PreDestroy
    public void unregister() {
        eventBus.unregister(this);
    }

    /**
     * Handles a save that did not come from a UserSource. The new files are written before
     * deleteScreenFiles removes the old ones, so a screen that keeps its location is rewritten,
     * not deleted.
     */
    @Subscribe
    public void onScreenSaved(EntityRequest request) {
        if (request.getSource() instanceof UserSource) {
            return;
        }
        ScreenDescriptor screen = request.getScreen();
        // The XML is written on every non-user save, whether or not anything changed.
        Path referencePath = screen.getModule().resolveSrcPath(screen.getReference());
        fileManager.writeFile(referencePath, screen.getXml());

        ChangeSet changes = request.getChanges();
        String controllerName = screen.getControllerName();
        // No controller name means there is nothing to write.
        if (StringUtils.isNotEmpty(controllerName)) {
            Object srcFile = ScreenLookup.findByName(screen.getModule(), controllerName);
            // A BaseModule result skips the controller write entirely.
            if (!(srcFile instanceof BaseModule)) {
                // When the lookup finds something and the module did not change, the controller is
                // written only if that result is an AppModule named gui, web or desktop, into that
                // module. Example: a controller located in the web module is rewritten there even
                // if the screen lives elsewhere.
                if (srcFile != null && !changes.hasChange("module")) {
                    if (srcFile instanceof AppModule) {
                        AppModule path = (AppModule) srcFile;
                        if ("gui".equals(path.getName()) || "web".equals(path.getName()) || "desktop".equals(path.getName())) {
                            writeController(path, screen, changes);
                        }
                    }
                } else {
                    // Reached when the lookup found nothing or the module changed, so the
                    // controller goes into the screen's current module.
                    writeController(screen.getModule(), screen, changes);
                }
            }
        }
        // Old files and message bundles are only cleaned up for requests that are not resolved.
        if (!request.isResolved()) {
            deleteScreenFiles(screen, changes);
            updateMessages(screen, changes);
        }
    }

    /**
     * Works out which old message pack should feed the screen's current pack, merges it in, and
     * deletes the old files when nothing else needs them.
     */
    protected void updateMessages(ScreenDescriptor screen, ChangeSet changes) {
        String oldMessagesPack = null;
        // An explicit messagesPack change names the old pack directly, and the module checks below
        // are skipped.
        if (changes.hasChange("messagesPack")) {
            oldMessagesPack = (String) changes.getPrevious("messagesPack");
        }

        AppModule oldModule = changes.hasChange("module") ? (AppModule) changes.getPrevious("module") : screen.getModule();
        AppModule newModule = screen.getModule();
        boolean allLocales = false;
        if (oldMessagesPack == null) {
            String messagesPack = screen.getMessagesPack();
            // Moving from a GuiModule to a web or desktop module keeps the pack name but changes
            // the module, so the same pack in the old module is treated as old unless another
            // screen still uses it.
            if ((newModule instanceof WebModule || newModule instanceof DesktopModule)
                    && oldModule instanceof GuiModule
                    && StringUtils.isNotBlank(messagesPack)) {
                boolean shared = isMessagesPackShared(screen, oldModule, messagesPack);
                if (!shared) {
                    oldMessagesPack = messagesPack;
                }
            }
            // Moving from web or desktop back to a GuiModule always treats the pack as old and
            // sets allLocales, so its files are deleted even when shared.
            if ((oldModule instanceof WebModule || oldModule instanceof DesktopModule)
                    && newModule instanceof GuiModule) {
                oldMessagesPack = messagesPack;
                allLocales = true;
            }
        }

        if (oldMessagesPack != null) {
            Map<String, String> locales = messagesStore.getLocales();
            String messagesPack = screen.getMessagesPack();
            // With an empty current pack nothing is merged or deleted, even if an old pack was
            // found.
            if (StringUtils.isNotEmpty(messagesPack)) {
                TreeMap<String, String> oldMessages = messagesStore.loadMessages(oldModule, oldMessagesPack);
                TreeMap<String, String> messages = messagesStore.loadMessages(newModule, screen.getMessagesPack());
                // Old entries are added last, so on a key clash the old text wins: new caption=A
                // and old caption=B gives caption=B.
                messages.putAll(oldMessages);

                messagesStore.saveMessages(newModule, screen.getMessagesPack(), messages.values());

                // Deletion covers every locale the store lists; files that do not exist for a
                // locale are skipped.
                if (allLocales || !isMessagesPackShared(screen, oldModule, oldMessagesPack)) {
                    Set<String> toDelete = locales.keySet();
                    for (String l : toDelete) {
                        Path path = messagesPath(oldMessagesPack, l, oldModule);
                        if (Files.exists(path)) {
                            fileManager.deleteFile(path);
                        }
                    }
                }
            }
        }
    }

    /**
     * Deletes XML and controller files left at the screen's previous location, taking module,
     * reference, controller name and language from the change set when they changed, and the
     * current values otherwise.
     */
    protected void deleteScreenFiles(ScreenDescriptor screen, ChangeSet changes) {
        AppModule oldModule = changes.hasChange("module") ? (AppModule) changes.getPrevious("module") : screen.getModule();
        String oldReference = changes.hasChange("reference") ? (String) changes.getPrevious("reference") : null;
        // A renamed reference is deleted in the old module only when no other screen uses that
        // reference; isReferenceTaken ignores modules.
        if (oldReference != null && !isReferenceTaken(screen, oldReference)) {
            Path referencePath = oldModule.resolveSrcPath(oldReference);
            fileManager.deleteFile(referencePath);
        } else if (changes.hasChange("module") && !isReferenceTaken(screen, screen.getReference())) {
            Path referencePath = oldModule.resolveSrcPath(screen.getReference());
            fileManager.deleteFile(referencePath);
        }

        String oldControllerName = changes.hasChange("controllerName") ? (String) changes.getPrevious("controllerName") : null;
        SourceLanguage oldControllerLang = changes.hasChange("controllerLang") ? (SourceLanguage) changes.getPrevious("controllerLang")
                : screen.getControllerLang();
        // A screen with no recorded language is treated as Java for the old file's extension.
        if (oldControllerLang == null) {
            oldControllerLang = SourceLanguage.JAVA;
        }
        // A renamed controller is deleted under its old name and old extension in the old module.
        if (oldControllerName != null) {
            Path controllerPath = oldModule.resolvePath(oldControllerName, oldControllerLang.getExt());
            fileManager.deleteFile(controllerPath);
        } else if (changes.hasChange("module") || changes.hasChange("controllerLang")) {
            Path controllerPath = oldModule.resolvePath(screen.getControllerName(), oldControllerLang.getExt());
            fileManager.deleteFile(controllerPath);
        }
    }

    /**
     * Decides whether other screens still rely on a message pack.
     */
    private boolean isMessagesPackShared(ScreenDescriptor screen, AppModule oldModule, String oldMessagesPack) {
        String rPack = app.getRootPackage();
        boolean shared = false;
        // The module-wide packs are always shared: with root package com.acme, com.acme.gui,
        // com.acme.web and com.acme.desktop all return true without scanning screens.
        if (oldMessagesPack.equals(rPack + "." + "gui") ||
                oldMessagesPack.equals(rPack + "." + "web") ||
                oldMessagesPack.equals(rPack + "." + "desktop")) {
            shared = true;
        } else {
            List<ScreenDescriptor> screens = app.getScreens();
            for (ScreenDescriptor sd : screens) {
                // Another screen with the same pack counts if the old module is a GuiModule (any
                // module then matches) or if that screen is in the same old module.
                if (oldMessagesPack.equals(sd.getMessagesPack()) && !screen.equals(sd) &&
                        (oldModule instanceof GuiModule || oldModule.equals(sd.getModule()))) {
                    shared = true;
                    break;
                }
            }
        }
        return shared;
    }

    /**
     * Builds the properties file path from the pack, with no suffix for "default". Pack "a.b" with
     * locale "ru" gives a/b/messages_ru.properties; with "default" it gives
     * a/b/messages.properties.
     */
    private Path messagesPath(String messagesPack, String locale, AppModule module) {
        StringBuilder sb = new StringBuilder();
        sb.append(StringUtils.replace(messagesPack, ".", "/"))
                .append("/")
                .append("messages")
                .append(locale.equals("default") ? "" : "_" + locale)
                .append(".properties");

        // Resolved under the module's source root, so one pack name gives different files in
        // different modules.
        return module.resolveSrcPath(sb.toString());
    }

    /**
     * Handles a screen removal not started by a UserSource: deletes the controller unless another
     * screen names it, deletes the XML, then posts a source event if the holder is valid.
     */
    @Subscribe
    public void onScreenDeleted(EntityValidationHolder holder) {
        if (holder.getSource() instanceof UserSource) {
            return;
        }
        ScreenDescriptor screenDescriptor = holder.getEntity();
        Path referencePath = screenDescriptor.getModule().resolveSrcPath(screenDescriptor.getReference());

        // ensure that no other screen with the same reference exists in the same module
        for (ScreenDescriptor other : app.getScreens()) {
            if (!Objects.equals(other, screenDescriptor)
                    && Objects.equals(other.getReference(), screenDescriptor.getReference())
                    && Objects.equals(other.getModule(), screenDescriptor.getModule())) {
                return;
            }
        }

        boolean controllerUsedByOtherScreen = false;
        for (ScreenDescriptor other : app.getScreens()) {
            if (!Objects.equals(other, screenDescriptor)) {
                // Screens are compared by controller name, not by controller source text.
                if (Objects.equals(other.getControllerName(), screenDescriptor.getControllerName())) {
                    controllerUsedByOtherScreen = true;
                    break;
                }
            }
        }

        // The finally block deletes the XML even when finding or deleting the controller throws;
        // the exception still propagates and the event below is not posted.
        try {
            if (!controllerUsedByOtherScreen) {
                Path controllerPath = screenDescriptor.getModule().findSourceFile(screenDescriptor.getControllerName()).toPath();
                fileManager.deleteFile(controllerPath);
            }
        } finally {
            fileManager.deleteFile(referencePath);
        }

        if (holder.isValid()) {
            eventBus.post(new EntitySourceHolder(this, screenDescriptor));
        }
    }

    /**
     * Loads a template-based screen from disk, or generates fresh XML when its file is absent;
     * screens not based on a template are left untouched.
     */
    public void initScreen(ScreenDescriptor screen) {
        if (!screen.isBasedOnTemplate()) {
            return;
        }
        Path referencePath = screen.getReferencePath();

        // Editable by default; replaced below when an existing controller is found.
        screen.setControllerEditable(true);
        String source;
        if (Files.exists(referencePath)) {
            source = FileUtils2.readFile(referencePath);
            // Assigns are resolved before preprocessing, so the preprocessor sees the substituted
            // text.
            source = xmlTransformer.resolveAssigns(source, app);
            source = xmlPreprocessor.process(source, app);
        } else {
            // A new screen's message pack is the root package plus the module name.
            String controllerPkg = app.getRootPackage() + "." + screen.getModule().getName();
            source = newScreenXml(screen.getControllerName(), controllerPkg);
        }
        screen.setXml(source);

        // Processed XML starts equal to the raw XML; resolveAncestor replaces it only when an
        // ancestor document loads.
        screen.setProcessedXml(screen.getXml());

        resolveAncestor(screen);

        screenPreparer.prepare(screen);

        ControllerInfo controllerInfo = ScreenLookup.findController(screen.getModule(), screen.getControllerName());
        // An existing controller supplies the source, the editable flag and the language detected
        // from its file.
        if (controllerInfo != null) {
            screen.setController(controllerInfo.controller);
            screen.setControllerEditable(controllerInfo.editable);
            screen.setControllerLang(SourceEditUtils.detectLanguage(controllerInfo.file));
        } else {
            // A blank controller name is replaced by the AbstractFrame class name before a plain
            // (non-extension) controller is generated in the project's default language.
            if (StringUtils.isBlank(screen.getControllerName())) {
                screen.setControllerName("com.telsaria.cuba.gui.components.AbstractFrame");
            }
            screen.setController(generateController(screen.getControllerName(),
                    false, app.getDefaultSourceType(), Collections.emptyMap()));
        }
    }

    /**
     * Reads the root element's extends attribute into the ancestor reference, swaps in merged XML
     * when the ancestor document loads, then separately looks up an ancestor descriptor.
     */
    public void resolveAncestor(ScreenDescriptor screen) {
        Document xmlDocument = XmlUtils.parseXml(screen.getXml());
        Element root = xmlDocument.getDocumentElement();
        // Overwrites any ancestor reference set earlier, so callers that set one first get the
        // value from the XML instead.
        String extendsReference = XmlUtils.getAttribute(root, "extends");
        screen.setAncestorRef(extendsReference);
        if (screen.getAncestorRef() != null) {
            Document xmlDocument1 = ancestorDocumentLoader.load(screen);
            if (xmlDocument1 != null) {
                String mergedDescriptor = XmlUtils.toXmlString(xmlDocument1, app);

                screen.setProcessedXml(mergedDescriptor);
            }
        }

        ScreenDescriptor ancestorDescriptor = ScreenLookup.findAncestor(screen);
        if (ancestorDescriptor != null) {
            // initScreen calls resolveAncestor again, so an ancestor chain is initialised from the
            // nearest ancestor outward before each link is attached.
            initScreen(ancestorDescriptor);

            screen.setAncestorScreen(ancestorDescriptor);
        }
    }

    /**
     * The default package root.moduleName is swapped by createScreenInModule for a unique package.
     */
    public ScreenDescriptor createScreen(AppModule module) {
        String parentPackage = app.getRootPackage() + "." + module.getName();
        return createScreenInModule(module, parentPackage);
    }

    /**
     * Builds an extension of the last screen found with id loginWindow in the web module; throws
     * when no such screen exists.
     */
    public ScreenDescriptor createLoginWindow() {
        String id = "loginWindow";
        List<ScreenDescriptor> list = ScreenLookup.findScreens(app, id);
        if (list.isEmpty()) {
            throw new IllegalArgumentException("Screen with id '" + id + "' not found in application components");
        }
        // The last list entry is taken as the base, so the lookup's ordering decides which
        // definition is extended.
        ScreenDescriptor baseScreen = list.get(list.size() - 1);
        initScreen(baseScreen);

        AppModule webModule = app.findModule(WebModule.class);

        // Example: root com.acme, web module named web, base reference com/foo/loginwindow.xml and
        // controller com.foo.AppLoginWindow give reference
        // com/acme/web/loginwindow/ext-loginwindow.xml and controller
        // com.acme.web.loginwindow.ExtAppLoginWindow.
        String extPackage = app.getRootPackage() + "." + webModule.getName() + ".loginwindow";

        // Fallback names apply only when the base has no reference or controller name.
        String baseRef = "loginwindow.xml";
        if (baseScreen.getReference() != null) {
            Path path = Paths.get(baseScreen.getReference());
            baseRef = path.getFileName().toString();
        }

        String extDescPath = "ext-" + baseRef;

        String baseClassname = "AppLoginWindow";
        if (baseScreen.getControllerName() != null) {
            baseClassname = TypeName.fromQualifiedName(baseScreen.getControllerName()).simpleName();
        }

        String reference = extPackage.replace('.', '/') + "/" + extDescPath;
        String controllerClassname = extPackage + ".Ext" + baseClassname;
        ScreenDescriptor screen = new ScreenDescriptor();
        screen.setModule(webModule);
        screen.setId(id);

        screen.setReference(reference);

        // resolveAncestor below may replace both the ancestor screen and the ancestor reference
        // set here.
        screen.setAncestorScreen(baseScreen);
        String extendsPath = baseScreen.getReference();
        screen.setAncestorRef(extendsPath);

        String xml = newExtScreenXml(controllerClassname, baseScreen.getReference(), extPackage);

        screen.setXml(xml);

        // No processed XML is set beforehand, so it stays as before unless the ancestor document
        // loads.
        resolveAncestor(screen);

        screenPreparer.prepare(screen);

        // The ancestor pack is the full qualified controller name, the ancestor name its simple
        // name; both go into the template model after the defaults.
        Map<String, Object> params = new HashMap<>();
        params.put("ancestorControllerPack", baseScreen.getControllerName());
        params.put("ancestorControllerName", baseClassname);

        SourceLanguage controllerLang = app.getDefaultSourceType();
        screen.setControllerLang(controllerLang);

        String controller = generateController(controllerClassname, true, controllerLang, params);
        screen.setController(controller);
        return screen;
    }

    /**
     * Same steps as createLoginWindow for the mainWindow screen, placed in the mainwindow package
     * of the web module.
     */
    public ScreenDescriptor createMainWindow() {
        String id = "mainWindow";
        List<ScreenDescriptor> list = ScreenLookup.findScreens(app, id);
        if (list.isEmpty()) {
            throw new IllegalArgumentException("Screen with id '" + id + "' not found in application components");
        }
        // The last list entry is taken as the base screen.
        ScreenDescriptor baseScreen = list.get(list.size() - 1);
        initScreen(baseScreen);

        AppModule webModule = app.findModule(WebModule.class);

        String extPackage = app.getRootPackage() + "." + webModule.getName() + ".mainwindow";

        String baseRef = "mainwindow.xml";
        if (baseScreen.getReference() != null) {
            Path path = Paths.get(baseScreen.getReference());
            baseRef = path.getFileName().toString();
        }

        String extDescPath = "ext-" + baseRef;

        String baseClassname = "AppMainWindow";
        if (baseScreen.getControllerName() != null) {
            baseClassname = TypeName.fromQualifiedName(baseScreen.getControllerName()).simpleName();
        }

        String reference = extPackage.replace('.', '/') + "/" + extDescPath;
        String controllerClassname = extPackage + ".Ext" + baseClassname;
        ScreenDescriptor screen = new ScreenDescriptor();
        screen.setModule(webModule);
        screen.setId(id);

        screen.setReference(reference);

        screen.setAncestorScreen(baseScreen);
        String extendsPath = baseScreen.getReference();
        screen.setAncestorRef(extendsPath);

        String xml = newExtScreenXml(controllerClassname, baseScreen.getReference(), extPackage);

        screen.setXml(xml);

        resolveAncestor(screen);

        screenPreparer.prepare(screen);

        Map<String, Object> params = new HashMap<>();
        params.put("ancestorControllerPack", baseScreen.getControllerName());
        params.put("ancestorControllerName", baseClassname);

        SourceLanguage controllerLang = app.getDefaultSourceType();
        screen.setControllerLang(controllerLang);

        String controller = generateController(controllerClassname, true, controllerLang, params);
        screen.setController(controller);
        return screen;
    }

    /**
     * Builds an extension of any screen in package root.module.name, reusing the base's file and
     * class names with ext- and Ext prefixes.
     */
    public ScreenDescriptor createExtScreen(ScreenDescriptor baseScreen, String name, @Nullable AppModule appModule) {
        // The base is initialised only if its XML has not been loaded yet.
        if (baseScreen.getXml() == null) {
            initScreen(baseScreen);
        }
        appModule = resolveModule(baseScreen, appModule);
        String packageNamePart = name;

        String extPackage = app.getRootPackage() + "." + appModule.getName() + "." + packageNamePart;

        // Example: base reference com/foo/user-browse.xml, name user, module web, root com.acme
        // gives com/acme/web/user/ext-user-browse.xml. A reference without a slash leaves an empty
        // part, giving just ext-.
        String lastPathPart = StringUtils.substringAfterLast(baseScreen.getReference(), "/");
        String reference = extPackage.replace('.', '/') + "/" + "ext-" + lastPathPart;

        SourceLanguage controllerLang = app.getDefaultSourceType();
        String baseControllerName = baseScreen.getControllerName();
        // lastPathPart is reused for the controller's simple name: com.foo.UserBrowse gives
        // com.acme.web.user.ExtUserBrowse.
        lastPathPart = StringUtils.substringAfterLast(baseControllerName, ".");
        String controllerClassname = extPackage + ".Ext" + lastPathPart;

        Map<String, Object> params = new HashMap<>();
        params.put("ancestorControllerPack", baseControllerName);
        params.put("ancestorControllerName", lastPathPart);

        ScreenDescriptor screen = new ScreenDescriptor();
        screen.setModule(appModule);
        // A base that is a ModuleProject keeps its id; any other base gets the first free id with
        // a numeric suffix, such as user-browse_1.
        String screenId = baseScreen instanceof ModuleProject ? baseScreen.getId() : uniqueScreenId(baseScreen.getId());
        screen.setId(screenId);

        screen.setReference(reference);

        screen.setAncestorScreen(baseScreen);
        String extendsPath = baseScreen.getReference();
        screen.setAncestorRef(extendsPath);

        String xml = newExtScreenXml(controllerClassname, baseScreen.getReference(), extPackage);
        screen.setXml(xml);

        screen.setAgent(baseScreen.getAgent());

        resolveAncestor(screen);

        screenPreparer.prepare(screen);
        // The language is set after prepare, so preparation sees the descriptor without it.
        screen.setControllerLang(controllerLang);
        String controller = generateController(controllerClassname, true, controllerLang, params);
        screen.setController(controller);

        return screen;
    }

    /**
     * Picks the module for an extension screen; a ModuleProject base maps by its base module's
     * kind, and other kinds throw.
     */
    private AppModule resolveModule(ScreenDescriptor descriptor, @Nullable AppModule suggestedModule) {
        if (descriptor instanceof ModuleProject) {
            BaseModule baseModule = ((ModuleProject) descriptor).getBaseModule();
            AppModule appModule;
            if (baseModule instanceof BaseGuiModule) {
                // Only the GUI case honours the suggested module; web and desktop always use the
                // project's module of that type.
                appModule = suggestedModule != null ? suggestedModule : app.findModule(com.telsaria.studio.common.model.GuiModule.class);
            } else if (baseModule instanceof BaseWebModule) {
                appModule = app.findModule(com.telsaria.studio.common.model.WebModule.class);
            } else if (baseModule instanceof BaseDesktopModule) {
                appModule = app.findModule(com.telsaria.studio.common.model.DesktopModule.class);
            } else {
                throw new IllegalArgumentException("Illegal module for parent screen");
            }
            return appModule;
        } else {
            // A screen from the project itself stays in its own module unless that is a GuiModule
            // and a suggestion was given.
            AppModule appModule = descriptor.getModule();
            if (appModule instanceof GuiModule && suggestedModule != null) {
                appModule = suggestedModule;
            }
            return appModule;
        }
    }

    /**
     * Creates a blank screen: unique id, XML and processed XML from the new-screen template, and a
     * non-extension controller in the project's default language.
     */
    public ScreenDescriptor createScreenInModule(AppModule appModule, String parentPackage) {
        // Only the module's default package is replaced by a unique one; any other package is used
        // as given.
        if (Objects.equals(parentPackage, app.getRootPackage() + "." + appModule.getName())) {
            parentPackage = ScreenLookup.uniquePackage(app, parentPackage);
        }

        String id = generateScreenId();

        // Example: package com.acme.web.foo and id screen_1 give reference
        // com/acme/web/foo/screen_1.xml, from which the controller type name is derived.
        String reference = parentPackage.replace('.', '/') + "/" + id + ".xml";
        TypeName typeName = TypeName.fromPath(reference);

        ScreenDescriptor screenDescriptor = new ScreenDescriptor();
        screenDescriptor.setModule(appModule);
        screenDescriptor.setId(id);
        screenDescriptor.setReference(reference);

        String source = newScreenXml(typeName.qualifiedName(), parentPackage);
        screenDescriptor.setXml(source);
        // There is no ancestor, so processed XML is simply the raw XML.
        screenDescriptor.setProcessedXml(source);

        screenPreparer.prepare(screenDescriptor);

        SourceLanguage controllerLang = app.getDefaultSourceType();
        screenDescriptor.setControllerLang(controllerLang);
        String controller = generateController(typeName.qualifiedName(),  false,
                controllerLang, Collections.emptyMap());
        screenDescriptor.setController(controller);

        return screenDescriptor;
    }

    private String newScreenXml(String controllerPack, String packageName) {
        Map<String, Object> model = new HashMap<>();
        String namespace = XmlUtils.getNamespace(app, "window");
        model.put("xmlNamespace_window", namespace);
        model.put("className", controllerPack);
        model.put("messagesPack", packageName);
        model.put("caption", "msg://caption");
        return templates.render("sd/newScreen.xml", model);
    }

    /**
     * The extension template gets the ancestor reference, and its message pack is the extension
     * package.
     */
    private String newExtScreenXml(String extControllerName, String ancestorRef, String messagesPack) {
        Map<String, Object> model = new HashMap<>();
        String namespace = XmlUtils.getNamespace(app, "window");
        model.put("xmlNamespace_window", namespace);
        model.put("className", extControllerName);
        model.put("ancestorRef", ancestorRef);
        model.put("messagesPack", messagesPack);
        return templates.render("sd/newExtScreen.xml", model);
    }

    /**
     * Splits the qualified name at its last '.': com.acme.Foo gives package com.acme and class
     * Foo; a name with no dot, or a dot only at index 0, gives an empty package and the whole name
     * as class.
     */
    public String generateController(String qualifiedName, boolean ext,
                                     SourceLanguage controllerLang, Map<String, Object> params) {
        String className = qualifiedName;
        String packageName = "";
        int pkgIdx = qualifiedName.lastIndexOf(46);
        if (pkgIdx > 0) {
            packageName = qualifiedName.substring(0, pkgIdx);
            className = qualifiedName.substring(pkgIdx + 1);
        }
        Map<String, Object> model = new HashMap<>();
        model.put("className", className);
        model.put("packageName", packageName);

        model.put("copyright", templates.renderComment(app.getCopyright(), packageName, app.getName()));
        model.put("classComment", templates.renderComment(app.getClassComment(), packageName, app.getName()));
        // Caller params are added last, so they override any default key of the same name.
        model.putAll(params);

        String templatePath = templatePath(ext, controllerLang);
        return templates.render(templatePath, model);
    }

    private String templatePath(boolean ext, SourceLanguage controllerLang) {
        String templatePath;
        // Only GROOVY selects Groovy templates; every other language, including null, gets the
        // Java ones.
        if (controllerLang == SourceLanguage.GROOVY) {
            templatePath = ext ? "sd/newExtScreen.groovy" : "sd/newScreen.groovy";
        } else {
            templatePath = ext ? "sd/newExtScreen.java" : "sd/newScreen.java";
        }
        return templatePath;
    }

    /**
     * Suffixes start at _1, so the result always has one: with user-browse_1 taken, the result is
     * user-browse_2.
     */
    private String uniqueScreenId(String baseId) {
        int counter = 1;
        String result = baseId + '_' + counter;
        while (isIdTaken(result)) {
            result = baseId + '_' + (++counter);
        }
        return result;
    }

    /**
     * Compares references with leading and trailing slashes stripped, so /a/b.xml matches a/b.xml;
     * modules are not compared.
     */
    private boolean isReferenceTaken(ScreenDescriptor screenDescriptor, String reference) {

        for (ScreenDescriptor d : app.getScreens()) {
            if (!d.equals(screenDescriptor)) {
                String otherReference = StringUtils.strip(d.getReference(), "/");
                if (Objects.equals(otherReference, StringUtils.strip(reference, "/"))) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Checks the id against every screen in the project, including the given base.
     */
    private boolean isIdTaken(String id) {
        for (ScreenDescriptor s : app.getScreens()) {
            if (id.equals(s.getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tries screen, then screen_1, screen_2 and so on; post-increment makes the first suffix 1.
     */
    private String generateScreenId() {
        String baseId = "screen";
        String id = baseId;
        int counter = 1;
        while (isScreenIdUsed(id)) {
            id = baseId + "_" + counter++;
        }
        return id;
    }

    /**
     * Matches the id against every project screen, whatever its module.
     */
    private boolean isScreenIdUsed(String id) {
        for (ScreenDescriptor s : app.getScreens()) {
            if (id.equals(s.getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The refresh runs through the project's lock so that lookup and reload happen under it.
     */
    @Subscribe
    public void onResourceChanged(FileChangeEvent event) {
        Path path = event.getPath();
        app.getAppLock().runLocked(new ScreenRefreshTask(this, path));
    }

    /**
     * Returns null for a null path or module, for paths outside the module's source root, and for
     * files that are not XML, Java or Groovy.
     */
    @Nullable
    ScreenDescriptor findScreenByPath(AppModule module, Path path) {
        if (path != null && module != null) {
            if (path.startsWith(module.getSrcPath())) {
                if (path.getFileName().toString().endsWith(".xml")
                        || SourceEditUtils.endsWithAny(path, SourceLanguage.JAVA.getExt(), SourceLanguage.GROOVY.getExt())) {
                    // Searches all project screens, not just this module's, and returns the first
                    // whose reference path or controller path equals the given path.
                    for (ScreenDescriptor screen : app.getScreens()) {
                        if (path.equals(screen.getReferencePath()) || path.equals(screen.getControllerPath())) {
                            return screen;
                        }
                    }
                }
            }
        }
        return null;
    }

}
