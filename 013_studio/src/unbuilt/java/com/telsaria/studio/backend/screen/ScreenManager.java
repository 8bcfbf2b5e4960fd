/*
 * Keeps screen descriptors and controller sources on disk in step with the screen model. Save
 * events write the XML and controller; when the enabled flag is false, they also delete files left
 * at old locations and move message packs between modules. Delete events remove both files.
 * Creation methods build plain, extended, login and main-window screens by rendering templates for
 * the XML and controller, then run ancestor loading and the XML preparer. initScreen fills a
 * template-based screen from its file or from a fresh template, and recurses into its ancestor
 * through initAncestor. File change events are passed to a ScreenFileRefresher that runs under the
 * project's lock.
 */
package com.telsaria.studio.backend.screen;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.ConfigResolver;
import com.telsaria.studio.backend.EventHub;
import com.telsaria.studio.backend.ProjectFileManager;
import com.telsaria.studio.backend.TemplateProcessor;
import com.telsaria.studio.backend.ast.SourceLanguages;
import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.IdeMarker;
import com.telsaria.studio.common.QualifiedName;
import com.telsaria.studio.common.XmlUtils;
import com.telsaria.studio.common.events.BeanChangeTracker;
import com.telsaria.studio.common.events.FileChangeEvent;
import com.telsaria.studio.common.events.SourceViewPair;
import com.telsaria.studio.common.events.ViewEntry;
import com.telsaria.studio.common.events.ViewToggleEvent;
import com.telsaria.studio.common.model.DesktopModule;
import com.telsaria.studio.common.model.GuiModule;
import com.telsaria.studio.common.model.Language;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.common.model.WebModule;
import com.telsaria.studio.common.model.project.BaseModule;
import com.telsaria.studio.common.model.project.DesktopBaseModule;
import com.telsaria.studio.common.model.project.GuiBaseModule;
import com.telsaria.studio.common.model.project.ModuleProject;
import com.telsaria.studio.common.model.project.WebBaseModule;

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

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ScreenManager {

    /**
     * Project whose root package, modules, screens and settings drive the paths, ids and template
     * values built here; it also supplies the lock used for file refreshes.
     */
    Project app;

    private TemplateProcessor templateEngine;

    private EventHub eventBus;

    private ProjectFileManager fileWriter;

    private ScreenXmlProcessor screenPreparer;

    private AncestorLoader ancestorLoader;

    private XmlProcessor xmlProcessor;

    private XmlSerializer xmlSerializer;

    /**
     * Lists locales and loads and saves message packs when a screen's pack or module changes.
     */
    private ConfigResolver messageStore;

    public ScreenManager(
        Project app, TemplateProcessor templateEngine,
        EventHub eventBus, ProjectFileManager fileWriter, ScreenXmlProcessor screenPreparer,
        AncestorLoader ancestorLoader, XmlProcessor xmlProcessor, XmlSerializer xmlSerializer,
        ConfigResolver messageStore) {
        this.app = app;
        this.templateEngine = templateEngine;
        this.eventBus = eventBus;
        this.fileWriter = fileWriter;
        this.screenPreparer = screenPreparer;
        this.ancestorLoader = ancestorLoader;
        this.xmlProcessor = xmlProcessor;
        this.xmlSerializer = xmlSerializer;
        this.messageStore = messageStore;
    }

    /**
     * Builds the controller file path in the given module from the controller's qualified name
     * plus its language's extension, then writes the screen's controller text there.
     */
    private void writeController(Module module, Screen screen, BeanChangeTracker changes) {
        Path controllerPath = module.resolveSrcPathWithExtension(screen.getControllerName(), screen.getControllerLang().getExt());
        fileWriter.writeFile(controllerPath, screen.getController());
    }

    @PostConstruct
    public void registerListeners() {
        eventBus.register(this);
    }

    @Subscribe
    public void onScreenSaved(ViewToggleEvent event) {
        if (event.getSource() instanceof IdeMarker) {
            // ignore events fired by our own components
            return;
        }

        // The descriptor XML is written first, to the screen's reference resolved in its current
        // module.
        Screen screen = event.getObject();
        Path xmlPath = screen.getModule().resolveSrcPath(screen.getReference());
        fileWriter.writeFile(xmlPath, screen.getXml());

        BeanChangeTracker changes = event.getChanges();
        // A blank controller name skips controller writing. A base-module owner gets no write. A
        // project module owner is written only when the module did not change and the owner is
        // named gui, web or desktop. If no owner is found, or the module changed, the controller
        // goes into the screen's own module.
        if (StringUtils.isNotEmpty(screen.getControllerName())) {
            Object screenController = ScreenLookup.findOwningModule(screen.getModule(), screen.getControllerName());
            if (!(screenController instanceof BaseModule)) {
                if (screenController != null && !changes.isChanged("module")) {
                    if (screenController instanceof Module) {
                        Module controllerModule = (Module) screenController;
                        if ("gui".equals(controllerModule.getName())
                                || "web".equals(controllerModule.getName())
                                || "desktop".equals(controllerModule.getName())) {
                            writeController(controllerModule, screen, changes);
                        }
                    }
                } else {
                    writeController(screen.getModule(), screen, changes);
                }
            }
        }
        // Only when the event's enabled flag is false are files at old locations removed and
        // message packs migrated, with deleteStaleFiles running before updateMessages.
        if (!event.getEnabled()) {
            deleteStaleFiles(screen, changes);
            updateMessages(screen, changes);
        }
    }

    /**
     * Takes the old pack and old module from the change tracker, using the current module when the
     * module is unchanged. The old pack's messages are merged over the new pack's and saved in the
     * new module. The old pack's locale files are then deleted unless the pack is still shared or
     * force is set.
     */
    protected void updateMessages(Screen screen, BeanChangeTracker changes) {
        String oldMessagesPack = changes.isChanged("messagesPack") ? (String) changes.getPrevValue("messagesPack") : null;
        Module oldModule = changes.isChanged("module") ? (Module) changes.getPrevValue("module") : screen.getModule();
        Module newModule = screen.getModule();

        // in the next code get a previous messages pack and a module reference
        boolean force = false;
        // Even with no pack change, a pack may still need moving when the screen crosses between a
        // gui module and a web or desktop module, since the same pack name then lives in a
        // different module.
        if (oldMessagesPack == null) {

            String newMessagesPack = screen.getMessagesPack();

            // if we are moving screen from project of other type
            if ((newModule instanceof WebModule || newModule instanceof DesktopModule)
                    && oldModule instanceof GuiModule
                    && StringUtils.isNotBlank(newMessagesPack)) {

                // check whether the target messages pack  is shared
                if (!isMessagesPackShared(screen, oldModule, newMessagesPack)) {
                    // For a move from gui to web or desktop, the unchanged pack is treated as the
                    // old pack only if isMessagesPackShared finds no other user, so a pack other
                    // screens rely on stays in place.
                    oldMessagesPack = newMessagesPack;
                }
            }

            // if we are moving screen to other project type
            if ((oldModule instanceof WebModule || oldModule instanceof DesktopModule)
                    && newModule instanceof GuiModule) {
                // For a move from web or desktop to gui, the pack is always migrated; force makes
                // the deletion below skip the sharing check. A null pack leaves oldMessagesPack
                // null, so nothing below runs.
                oldMessagesPack = newMessagesPack;
                // ignore shared packs
                force = true;
            }
        }
        if (oldMessagesPack != null) {
            Map<String, ?> locales = messageStore.getLocales();
            // If the screen has no messages pack now, nothing is merged or deleted.
            if (StringUtils.isNotEmpty(screen.getMessagesPack())) {
                // ensure that caption messages is not lost
                TreeMap<String, String> oldMessages = messageStore.loadMessages(oldModule, oldMessagesPack);
                TreeMap<String, String> newMessages = messageStore.loadMessages(newModule, screen.getMessagesPack());
                // putAll lets old entries overwrite new ones with the same key: new {caption=A}
                // plus old {caption=B, title=C} gives {caption=B, title=C}. Only the values are
                // saved, in the TreeMap's sorted key order.
                newMessages.putAll(oldMessages);

                messageStore.saveMessages(newModule, screen.getMessagesPack(), newMessages.values());

                // delete old messages if they are no longer shared
                if (force || !isMessagesPackShared(screen, oldModule, oldMessagesPack)) {
                    // Each locale key from getLocales maps to one file in the old module, which is
                    // deleted only if it exists.
                    for (String locale : locales.keySet()) {
                        Path messagesPath = messagesPath(oldMessagesPack, locale, oldModule);
                        if (Files.exists(messagesPath))
                            fileWriter.deleteFile(messagesPath);
                    }
                }
            }
        }
    }

    /**
     * Paths are resolved in the previous module when the module changed, otherwise in the current
     * one. A changed reference deletes the file at the old reference. An unchanged reference in a
     * moved module deletes that same reference under the old module.
     */
    protected void deleteStaleFiles(Screen screen, BeanChangeTracker changes) {
        Module oldModule = changes.isChanged("module") ? (Module) changes.getPrevValue("module") : screen.getModule();

        String oldRef = changes.isChanged("reference") ? (String) changes.getPrevValue("reference") : null;
        if (oldRef != null) {
            Path path = oldModule.resolveSrcPath(oldRef);
            fileWriter.deleteFile(path);
        } else if (changes.isChanged("module")) {
            Path path = oldModule.resolveSrcPath(screen.getReference());
            fileWriter.deleteFile(path);
        }

        // A renamed controller deletes the file for the old name. Otherwise a module or language
        // change deletes the current name's file in the old module, using the old language's
        // extension, so a switch from JAVA to GROOVY removes the file with the JAVA extension.
        String oldControllerName = changes.isChanged("controllerName") ? (String) changes.getPrevValue("controllerName") : null;
        Language oldControllerLang = changes.isChanged("controllerLang") ? (Language) changes.getPrevValue("controllerLang") : screen.getControllerLang();
        // A missing previous language is treated as JAVA so an extension can always be built.
        if (oldControllerLang == null) {
            oldControllerLang = Language.JAVA;
        }
        if (oldControllerName != null) {
            Path path = oldModule.resolveSrcPathWithExtension(oldControllerName, oldControllerLang.getExt());
            fileWriter.deleteFile(path);
        } else if (changes.isChanged("module") || changes.isChanged("controllerLang")) {
            Path path = oldModule.resolveSrcPathWithExtension(screen.getControllerName(), oldControllerLang.getExt());
            fileWriter.deleteFile(path);
        }
    }

    /**
     * A pack counts as shared if it is the root package plus gui, web or desktop, or if another
     * screen uses it. For a non-gui old module, that other screen must also be in the old module.
     * With root com.acme, the pack com.acme.web returns true at once.
     */
    private boolean isMessagesPackShared(Screen screen, Module oldModule, String messagesPack) {
        String rootPackage = app.getRootPackage();
        if (messagesPack.equals(rootPackage + "." + "gui")
                || messagesPack.equals(rootPackage + "." + "web")
                || messagesPack.equals(rootPackage + "." + "desktop")) {
            return true;
        }
        for (Screen otherScreen : app.getScreens()) {
            if (messagesPack.equals(otherScreen.getMessagesPack())
                    && !screen.equals(otherScreen)) {
                // for shared gui messages we need only ensure that packs are equal,
                // for web module we need a more restrictive test (screen must be in same module)
                if (oldModule instanceof GuiModule || oldModule.equals(otherScreen.getModule())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Example: pack "com.example.app.web", locale "ru" gives
     * "com/example/app/web/messages_ru.properties". The locale "default" gives
     * "messages.properties" with no suffix.
     */
    private Path messagesPath(String messagesPack, String locale, Module oldModule) {
        StringBuilder fileName = new StringBuilder();
        fileName.append(StringUtils.replace(messagesPack, ".", "/"))
                .append("/")
                .append("messages")
                .append(locale.equals("default") ? "" : "_" + locale)
                .append(".properties");

        // Resolved against the given module's source root, so callers pass the old module to reach
        // files left behind by a move.
        return oldModule.resolveSrcPath(fileName.toString());
    }

    @Subscribe
    public void onScreenDeleted(ViewEntry event) {
        if (event.getSource() instanceof IdeMarker) {
            // ignore events fired by our own components
            return;
        }

        Screen screen = event.getView();
        Path xmlPath = screen.getModule().resolveSrcPath(screen.getReference());
        // The controller is looked up through findSourceFile and deleted first. The finally makes
        // the XML deletion run even if that lookup or delete throws, and the exception still
        // propagates, so no SourceViewPair is posted in that case.
        try {
            Path controllerPath = screen.getModule().findSourceFile(screen.getControllerName()).getPath();
            fileWriter.deleteFile(controllerPath);
        } finally {
            fileWriter.deleteFile(xmlPath);
        }

        // Posted only after both deletions finish, with this manager as the source.
        eventBus.post(new SourceViewPair(this, screen));
    }

    /**
     * Screens not based on a template are returned untouched. The XML comes from the reference
     * file, processed and formatted, or, when that file is missing, from the new-screen template
     * with pack root plus module name.
     */
    public void initScreen(Screen screen) {
        if (!screen.isBasedOnTemplate()) {
            return;
        }

        Path xmlPath = screen.getReferencePath();

        // Editable by default; if a controller file is found below, its inProject flag replaces
        // this.
        screen.setControllerEditable(true);
        if (Files.exists(xmlPath)) {
            String screenXml = FileUtils2.readFile(xmlPath);

            screenXml = xmlProcessor.process(screenXml, app);

            screen.setXml(xmlSerializer.format(screenXml));
        } else {
            String packName = app.getRootPackage() + "." + screen.getModule().getName();
            screen.setXml(newScreenXml(screen.getControllerName(), packName));
        }

        // Processed XML starts as a copy of the raw XML; initAncestor replaces it if the ancestor
        // loader returns a merged document.
        screen.setProcessedXml(screen.getXml());

        initAncestor(screen);

        screenPreparer.prepare(screen);

        // A found controller file supplies the text, the editability and the language detected
        // from its path. Otherwise a controller is generated in the project's default language,
        // and a blank name falls back to AbstractFrame.
        ScreenFile controller = ScreenLookup.findDescriptorFile(screen.getModule(), screen.getControllerName());
        if (controller != null) {
            screen.setController(controller.content);
            screen.setControllerEditable(controller.inProject);
            screen.setControllerLang(SourceLanguages.detectLanguage(controller.path));
        } else {
            if (StringUtils.isBlank(screen.getControllerName())) {
                screen.setControllerName("com.telsaria.cuba.gui.components.AbstractFrame");
            }

            String controllerText = generateController(screen.getControllerName(), false,
                    app.getDefaultSourceType(),
                    Collections.emptyMap());

            screen.setController(controllerText);
        }
    }

    /**
     * The ancestor reference is reread from the root element's extends attribute, which overrides
     * any value set earlier by the caller. A document from the ancestor loader becomes the
     * processed XML. An ancestor screen found by ScreenLookup is first passed through initScreen,
     * which recurses up the extends chain, and is then linked. An ancestor not based on a template
     * is linked without being filled.
     */
    private void initAncestor(Screen screen) {
        Document document = XmlUtils.parseXmlStrict(screen.getXml());
        Element root = document.getDocumentElement();

        String ancestorRef = XmlUtils.getAttributeOrNull(root, "extends");
        screen.setAncestorRef(ancestorRef);
        if (screen.getAncestorRef() != null) {
           Document ext = ancestorLoader.load(screen);
            if (ext != null) {
                screen.setProcessedXml(XmlUtils.documentToString(ext, app));
            }
        }

        Screen ancestor = ScreenLookup.findAncestorScreen(screen);
        if (ancestor != null) {
            initScreen(ancestor);
            screen.setAncestorScreen(ancestor);
        }
    }

    /**
     * The default pack is root plus module name, which createScreenInPackage extends with
     * .screens.
     */
    public Screen createScreen(Module module) {
        String defaultPack = app.getRootPackage() + "." + module.getName();
        return createScreenInPackage(module, defaultPack);
    }

    /**
     * Extends the last screen with id loginWindow into the web module. Root com.acme, a web module
     * named web, parent reference a/b/login.xml and controller x.LoginWindow give reference
     * com/acme/web/loginwindow/ext-login.xml and controller
     * com.acme.web.loginwindow.ExtLoginWindow.
     */
    public Screen createLoginWindow() {
        List<Screen> screens = ScreenLookup.findScreensById(app, "loginWindow");

        if (screens.isEmpty()) {
            throw new IllegalArgumentException("Screen with id 'loginWindow' not found in application components");
        }

        // When several screens share the id, the last one in the returned list becomes the parent.
        Screen parent = screens.get(screens.size() - 1);

        // The parent is initialised before the extension is built. The defaults loginwindow.xml
        // and AppLoginWindow apply only when the parent's reference or controller name is null.
        initScreen(parent);

        Module module = app.getModule(WebModule.class);

        String pack = app.getRootPackage() + "." + module.getName() + ".loginwindow";
        String name = "loginwindow.xml";
        if (parent.getReference() != null) {
            name = Paths.get(parent.getReference()).getFileName().toString();
        }
        String className = "AppLoginWindow";
        if (parent.getControllerName() != null) {
            className = QualifiedName.ofQualified(parent.getControllerName()).getSimpleName();
        }

        String refName = pack.replace('.', '/') + "/ext-" + name;
        String controllerName = pack + ".Ext" + className;

        Screen screen = new Screen();

        screen.setModule(module);
        screen.setId("loginWindow");
        screen.setReference(refName);
        screen.setAncestorScreen(parent);
        screen.setAncestorRef(parent.getReference());

        String xml = newExtScreenXml(controllerName, parent.getReference(), pack);
        screen.setXml(xml);

        // initAncestor rereads ancestorRef from the generated XML's extends attribute, and may
        // replace the ancestor screen set above with the one ScreenLookup finds.
        initAncestor(screen);

        screenPreparer.prepare(screen);

        // The ancestor controller's qualified and simple names reach the ext template as
        // ancestorControllerPack and ancestorControllerName.
        Map<String, Object> velocityParams = new HashMap<>();
        velocityParams.put("ancestorControllerPack", parent.getControllerName());
        velocityParams.put("ancestorControllerName", className);

        Language defaultLang = app.getDefaultSourceType();
        screen.setControllerLang(defaultLang);

        String controllerText = generateController(controllerName, true, defaultLang, velocityParams);

        screen.setController(controllerText);

        return screen;
    }

    /**
     * Follows the same steps as createLoginWindow, but uses the last screen with id mainWindow,
     * the package suffix mainwindow, and the defaults mainwindow.xml and AppMainWindow.
     */
    public Screen createMainWindow() {
        List<Screen> screens = ScreenLookup.findScreensById(app, "mainWindow");

        if (screens.isEmpty()) {
            throw new IllegalArgumentException("Screen with id 'mainWindow' not found in application components");
        }

        Screen parent = screens.get(screens.size() - 1);

        initScreen(parent);

        Module module = app.getModule(WebModule.class);
        String pack = app.getRootPackage() + "." + module.getName() + ".mainwindow";
        String name = "mainwindow.xml";
        if (parent.getReference() != null) {
            name = Paths.get(parent.getReference()).getFileName().toString();
        }
        String className = "AppMainWindow";
        if (parent.getControllerName() != null) {
            className = QualifiedName.ofQualified(parent.getControllerName()).getSimpleName();
        }

        String refName = pack.replace('.', '/') + "/ext-" + name;
        String controllerName = pack + ".Ext" + className;

        Screen screen = new Screen();

        screen.setModule(module);
        screen.setId("mainWindow");
        screen.setReference(refName);
        screen.setAncestorScreen(parent);
        screen.setAncestorRef(parent.getReference());

        String xml = newExtScreenXml(controllerName, parent.getReference(), pack);
        screen.setXml(xml);

        initAncestor(screen);

        screenPreparer.prepare(screen);

        Map<String, Object> velocityParams = new HashMap<>();
        velocityParams.put("ancestorControllerPack", parent.getControllerName());
        velocityParams.put("ancestorControllerName", className);

        Language defaultLang = app.getDefaultSourceType();
        screen.setControllerLang(defaultLang);

        String controllerText = generateController(controllerName, true, defaultLang, velocityParams);

        screen.setController(controllerText);

        return screen;
    }

    /**
     * The target module depends on the parent's base module type. Gui parents use the given module
     * or the project's gui module, web and desktop parents always use the project's web or desktop
     * module, and any other type throws. The parent is cast to ModuleProject, and it is
     * initialised only when its XML is still null.
     */
    public Screen createExtendedScreen(Screen parent, String pack, @Nullable Module module) {
        if (parent.getXml() == null) {
            initScreen(parent);
        }
        BaseModule parentModule = ((ModuleProject) parent).getBaseModule();
        if (parentModule instanceof GuiBaseModule) {
            module = (module != null) ? module : app.getModule(GuiModule.class);
        } else if (parentModule instanceof WebBaseModule) {
            module = app.getModule(WebModule.class);
        } else if (parentModule instanceof DesktopBaseModule) {
            module = app.getModule(DesktopModule.class);
        } else {
            throw new IllegalArgumentException("Illegal module for parent screen");
        }

        // The given pack is relative: root com.acme, module web and pack orders give
        // com.acme.web.orders. A parent reference without a slash yields an empty name, so the
        // reference ends in ext-.
        pack = app.getRootPackage() + "." + module.getName() + "." + pack;
        String name = StringUtils.substringAfterLast(parent.getReference(), "/");
        String refName = pack.replace('.', '/') + "/ext-" + name;

        Language lang = app.getDefaultSourceType();

        String ancestorControllerName = parent.getControllerName();
        // A controller name without a dot gives an empty short name, so the new controller is just
        // pack.Ext.
        String ancestorControllerShortName = StringUtils.substringAfterLast(ancestorControllerName, ".");

        String controllerName = pack + ".Ext" + ancestorControllerShortName;

        Map<String, Object> velocityParams = new HashMap<>();
        velocityParams.put("ancestorControllerPack", ancestorControllerName);
        velocityParams.put("ancestorControllerName", ancestorControllerShortName);

        Screen screen = new Screen();
        screen.setModule(module);
        screen.setId(parent.getId());
        screen.setReference(refName);
        screen.setAncestorScreen(parent);
        screen.setAncestorRef(parent.getReference());

        String xml = newExtScreenXml(controllerName, parent.getReference(), pack);
        screen.setXml(xml);
        screen.setAgent(parent.getAgent());

        initAncestor(screen);

        screenPreparer.prepare(screen);

        screen.setControllerLang(lang);
        String controllerText = generateController(controllerName, true, lang, velocityParams);
        screen.setController(controllerText);

        return screen;
    }

    /**
     * The default package root plus module name gets .screens appended. The id is the first free
     * one from nextScreenId, the reference is the pack path plus id.xml, and the controller name
     * is derived from that path.
     */
    public Screen createScreenInPackage(Module module, String packName) {
        if (Objects.equals(packName, app.getRootPackage() + "." + module.getName())) {
            packName += ".screens";
        }
        String id = nextScreenId();
        String name = id + ".xml";
        String refName = packName.replace('.', '/') + "/" + name;
        String controllerName = QualifiedName.fromFilePath(refName).getQualifiedName();

        Screen screen = new Screen();

        screen.setModule(module);
        screen.setId(id);
        screen.setReference(refName);

        String xml = newScreenXml(controllerName, packName);
        screen.setXml(xml);
        // A plain screen has no ancestor, so the processed XML equals the raw XML and initAncestor
        // is not called.
        screen.setProcessedXml(xml);

        screenPreparer.prepare(screen);

        Language defaultLang = app.getDefaultSourceType();
        screen.setControllerLang(defaultLang);

        String controllerText = generateController(controllerName, false, defaultLang,
                Collections.emptyMap());

        screen.setController(controllerText);

        return screen;
    }

    private String newScreenXml(String controllerName, String packName) {
        Map<String, Object> velocityParams = new HashMap<>();
        velocityParams.put("xmlNamespace_window", XmlUtils.platformSchemaUrl(app, "window"));
        velocityParams.put("className", controllerName);
        velocityParams.put("messagesPack", packName);
        velocityParams.put("caption", "msg://caption");
        return templateEngine.renderResource("sd/newScreen.xml", velocityParams);
    }

    /**
     * Same as newScreenXml, but adds ancestorRef and has no caption key.
     */
    private String newExtScreenXml(String controllerName, String ancestorRef, String packName) {
        Map<String, Object> velocityParams = new HashMap<>();
        velocityParams.put("xmlNamespace_window", XmlUtils.platformSchemaUrl(app, "window"));
        velocityParams.put("className", controllerName);
        velocityParams.put("ancestorRef", ancestorRef);
        velocityParams.put("messagesPack", packName);
        return templateEngine.renderResource("sd/newExtScreen.xml", velocityParams);
    }

    /**
     * Splits the name at its last dot: com.acme.Foo gives class Foo in package com.acme. A name
     * with no dot, or whose only dot is its first character, is used whole as the class name with
     * an empty package.
     */
    public String generateController(String controllerName, boolean ext, Language lang, Map<String, Object> velocityParams) {
        String className;
        String packageName;
        int lastDotPos = controllerName.lastIndexOf('.');

        className = lastDotPos > 0 ? controllerName.substring(lastDotPos + 1) : controllerName;
        packageName = lastDotPos > 0 ? controllerName.substring(0, lastDotPos) : "";

        Map<String, Object> params = new HashMap<>();
        params.put("className", className);
        params.put("packageName", packageName);
        params.put("copyright", templateEngine.renderSource(app.getCopyright(), packageName, app.getName()));
        params.put("classComment", templateEngine.renderSource(app.getClassComment(), packageName, app.getName()));
        params.putAll(velocityParams);

        String templateName = templateName(ext, lang);
        return templateEngine.renderResource(templateName, params);
    }

    /**
     * GROOVY picks the .groovy templates; any other language, null included, picks the .java ones.
     */
    private String templateName(boolean ext, Language lang) {
        if (lang == Language.GROOVY) {
            return ext ? "sd/newExtScreen.groovy" : "sd/newScreen.groovy";
        } else {
            return ext ? "sd/newExtScreen.java" : "sd/newScreen.java";
        }
    }

    /**
     * Returns screen if it is free, otherwise the first free screen_N counting from 1; with screen
     * and screen_1 taken, it returns screen_2. Each probe scans all project screens.
     */
    private String nextScreenId() {
        String screenId = "screen";
        int diff = 1;

        while (screenIdExists(screenId)) {
            screenId = "screen_" + diff++;
        }

        return screenId;
    }

    private boolean screenIdExists(String screenId) {
        for (Screen screen : app.getScreens()) {
            if (screenId.equals(screen.getId()))
                return true;
        }
        return false;
    }

    @Subscribe
    public void onFileChanged(FileChangeEvent event) {
        Path path = event.getPath();
        // Every file change is wrapped in a ScreenFileRefresher and run through the project's
        // lock, whatever kind of file changed.
        app.getAppLock().runLocked(new ScreenFileRefresher(this, path));
    }

    /**
     * Returns null for a null argument, for a path outside the module's source root, or for a file
     * that is neither .xml nor a Java or Groovy source. Otherwise it returns the first project
     * screen, from any module, whose descriptor or controller path equals the path.
     */
    @Nullable
    Screen findScreenByPath(Module module, Path path) {
        if (path == null || module == null)
            return null;

        if (!path.startsWith(module.getSrcPath()))
            return null;

        String fileName = path.getFileName().toString();

        if (!fileName.endsWith(".xml")
                && !SourceLanguages.endsWithAny(path, Language.JAVA.getExt(), Language.GROOVY.getExt()))
            return null;

        for (Screen screen : app.getScreens()) {
            if (path.equals(screen.getReferencePath()) || path.equals(screen.getControllerPath())) {
                return screen;
            }
        }

        return null;
    }
}
