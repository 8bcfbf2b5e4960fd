/*
 * Keeps screen descriptor XML and controller source files on disk in step with in-memory Screen
 * models, and builds new and extension screens from templates. Once start has registered this
 * object with the event engine, screen change events write the current XML and controller and then
 * delete files left behind by a changed reference, module, controller name, controller language or
 * messages pack. Screen remove events delete the descriptor and controller unless another screen
 * still shares them. load fills a template-based screen from its XML file (or a generated one),
 * resolves XML inheritance through ancestor screens, parses attributes and finds or generates the
 * controller. The create methods give new screens ids and file names that do not clash with the
 * project's existing screens, and file change events are handed to a refresh task through the
 * project's app lock.
 */
package com.telsaria.studio.backend.sd;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.FileProc;
import com.telsaria.studio.backend.LocMessageLoader;
import com.telsaria.studio.backend.TemplateEngine;
import com.telsaria.studio.backend.ast.SourceParserHelper;
import com.telsaria.studio.common.ClassName;
import com.telsaria.studio.common.FileWatcher;
import com.telsaria.studio.common.StudioFiles;
import com.telsaria.studio.common.StudioXml;
import com.telsaria.studio.common.events.Changes;
import com.telsaria.studio.common.events.FileChangeEvent;
import com.telsaria.studio.common.events.ScreenChangeEvent;
import com.telsaria.studio.common.events.ScreenRemoveEvent;
import com.telsaria.studio.common.events.ScreenRemovedEvent;
import com.telsaria.studio.common.model.LocMessage;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.common.model.SourceType;
import com.telsaria.studio.common.model.base.BaseModule;
import com.telsaria.studio.common.model.base.BaseScreen;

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
import org.w3c.dom.Element;

/**
 * Stateless apart from its collaborators; every lookup of existing screens goes through
 * project.getScreens(), so uniqueness and "in use" checks reflect the project at the moment of the
 * call.
 */
public class ScreenLoader {

    /**
     * Source of the root package, the module set, the default source type and the screen list that
     * all "used" and uniqueness checks scan.
     */
    public Project project;
    private TemplateEngine templateEngine;
    private EventEngine eventEngine;
    private FileProc fileProc;
    private ScreenXmlParser screenXmlParser;
    private XmlInheritanceProcessor inheritanceProcessor;
    private AssignProcessor assignProcessor;
    private ThemeConstantsProcessor themeConstantsProcessor;
    private LocMessageLoader locMessageLoader;

    public ScreenLoader(Project project, TemplateEngine templateEngine, EventEngine eventEngine, FileProc fileProc,
                        ScreenXmlParser screenXmlParser, XmlInheritanceProcessor inheritanceProcessor,
                        AssignProcessor assignProcessor, ThemeConstantsProcessor themeConstantsProcessor,
                        LocMessageLoader locMessageLoader) {
        this.project = project;
        this.templateEngine = templateEngine;
        this.eventEngine = eventEngine;
        this.fileProc = fileProc;
        this.screenXmlParser = screenXmlParser;
        this.inheritanceProcessor = inheritanceProcessor;
        this.assignProcessor = assignProcessor;
        this.themeConstantsProcessor = themeConstantsProcessor;
        this.locMessageLoader = locMessageLoader;
    }

    /**
     * The target file is the controller name resolved as a class path in the given module, with
     * the extension of the screen's current controller language.
     */
    private void writeScreenController(Module module,
                                       Screen screen,
                                       @SuppressWarnings("unused") Changes changes) {
        Path classPath = module.getClassPath(screen.getControllerName(), screen.getControllerLang().getExt());
        fileProc.writeString(classPath, screen.getController());
    }

    @PostConstruct
    public void start() {
        // The @Subscribe handlers below receive events only between this call and stop.
        eventEngine.register(this);
    }

    @PreDestroy
    public void stop() {
        eventEngine.unregister(this);
    }

    @com.google.common.eventbus.Subscribe
    public void onScreenChange(ScreenChangeEvent event) {
        // Changes that came from the file watcher already match the disk, so writing them back is
        // skipped.
        if (event.getSource() instanceof FileWatcher) {
            return;
        }

        Screen screen = event.getObject();
        Path xmlPath = screen.getModule().getReferencePath(screen.getReference());
        // The new descriptor is written before anything stale is removed, so the current file
        // exists even if a later removal step fails.
        fileProc.writeString(xmlPath, screen.getXml());

        Changes changes = event.getChanges();

        // Screens without a controller name get no controller file at all.
        if (StringUtils.isNotEmpty(screen.getControllerName())) {
            // findModule returns Object because the owner may be a project Module or a BaseModule
            // from a base project.
            Object module = ScreenDesignHelper.findModule(screen.getModule(), screen.getControllerName());
            // controllers of base project modules are not written
            if (!(module instanceof BaseModule)) {
                // When the controller's owner is found and the screen's module did not change, the
                // file is written only if that owner is a module named gui, web or desktop. When
                // no owner is found, or the module changed, the controller goes into the screen's
                // own current module.
                if (module != null && !changes.isChanged("module")) {
                    if (module instanceof Module) {
                        Module projectModule = (Module) module;
                        if ("gui".equals(projectModule.getName()) || "web".equals(projectModule.getName()) ||
                                "desktop".equals(projectModule.getName())) {
                            writeScreenController(projectModule, screen, changes);
                        }
                    }
                } else {
                    writeScreenController(screen.getModule(), screen, changes);
                }
            }
        }

        // New screens have nothing on disk to clean up; for existing screens the old locations are
        // derived from the previous values recorded in Changes.
        if (!event.isNewScreen()) {
            removeDescriptorAndController(screen, changes);
            removeMsgPack(screen, changes);
        }
    }

    /**
     * Merges messages from the previous pack into the current one and may delete the previous
     * pack's per-locale files. Without a pack change, only a move between gui and web/desktop
     * modules is treated as a change of pack.
     */
    protected void removeMsgPack(Screen screen, Changes changes) {
        String oldMessagesPack = changes.isChanged("messagesPack") ?
                (String) changes.getPrev("messagesPack") : null;
        Module oldModule = changes.isChanged("module") ?
                (Module) changes.getPrev("module") : screen.getModule();
        Module newModule = screen.getModule();

        boolean removeOldMsgPackWithForce = false;

        // messages pack itself is unchanged, but the screen may have been moved to another module
        if (oldMessagesPack == null) {
            String screenMsgPack = screen.getMessagesPack();

            // when screen moved from gui module to web or desktop module and its pack is not used by others
            if (((newModule instanceof Module.Web) || (newModule instanceof Module.Desktop))
                    && (oldModule instanceof Module.Gui)
                    && StringUtils.isNotBlank(screenMsgPack) && !isMsgPackUsed(screen, oldModule, screenMsgPack)) {
                // Example: a screen moved from the gui module to web, whose pack no other screen
                // uses, has its gui copy of the pack merged into web and then deleted.
                oldMessagesPack = screenMsgPack;
            }

            // when screen moved from web or desktop module into gui module
            if (((oldModule instanceof Module.Web) || (oldModule instanceof Module.Desktop))
                    && (newModule instanceof Module.Gui)) {
                // A move into gui always deletes the old web/desktop copy, because
                // removeOldMsgPackWithForce skips the usage check at the delete step.
                oldMessagesPack = screenMsgPack;
                removeOldMsgPackWithForce = true;
            }
        }

        if (oldMessagesPack != null) {
            Map<String, String> availableLocales = locMessageLoader.getAvailableLocales();

            // If the screen now has no messages pack, nothing is merged and nothing is deleted,
            // even when an old pack was found.
            if (StringUtils.isNotEmpty(screen.getMessagesPack())) {
                TreeMap<String, LocMessage> oldMessages =
                        locMessageLoader.loadMessages(oldModule, oldMessagesPack);
                TreeMap<String, LocMessage> newMessages =
                        locMessageLoader.loadMessages(newModule, screen.getMessagesPack());
                // TreeMap.putAll overwrites equal keys, so an entry from the old pack replaces a
                // new-pack entry with the same key before saving.
                newMessages.putAll(oldMessages);
                locMessageLoader.saveMessages(newModule, screen.getMessagesPack(), newMessages.values());

                if (removeOldMsgPackWithForce || !isMsgPackUsed(screen, oldModule, oldMessagesPack)) {
                    // Each available locale maps to one properties file through buildPath; only
                    // files that exist are removed.
                    for (String locale : availableLocales.keySet()) {
                        Path oldPath = buildPath(oldMessagesPack, locale, oldModule);
                        if (Files.exists(oldPath)) {
                            fileProc.removeFile(oldPath);
                        }
                    }
                }
            }
        }
    }

    /**
     * Paths are resolved in the previous module when the module changed, since that is where the
     * old files live.
     */
    protected void removeDescriptorAndController(Screen screen, Changes changes) {
        Module module = changes.isChanged("module")
                ? ((Module) changes.getPrev("module")) : screen.getModule();

        String oldRef = changes.isChanged("reference") ? ((String) changes.getPrev("reference")) : null;
        // The old descriptor is kept if any other screen still references it; isRefUsed compares
        // references only, whatever their module.
        if (oldRef != null && !isRefUsed(screen, oldRef)) {
            Path p = module.getReferencePath(oldRef);
            fileProc.removeFile(p);
        } else if (changes.isChanged("module") && !isRefUsed(screen, screen.getReference())) {
            Path p = module.getReferencePath(screen.getReference());
            fileProc.removeFile(p);
        }

        String oldClass = changes.isChanged("controllerName")
                ? ((String) changes.getPrev("controllerName")) : null;
        SourceType prevControllerLang = changes.isChanged("controllerLang")
                ? ((SourceType) changes.getPrev("controllerLang")) : screen.getControllerLang();
        // A screen with no recorded language is treated as Java, so a path with an extension can
        // still be built.
        if (prevControllerLang == null) {
            prevControllerLang = SourceType.JAVA;
        }

        // A renamed controller loses its old file. Otherwise a module move or language change
        // deletes the current name under the old module or with the old extension. Example: JAVA
        // to GROOVY with the same name removes the Java file in the same module.
        if (oldClass != null) {
            Path p = module.getClassPath(oldClass, prevControllerLang.getExt());
            fileProc.removeFile(p);
        } else if (changes.isChanged("module") || changes.isChanged("controllerLang")) {
            Path p = module.getClassPath(screen.getControllerName(), prevControllerLang.getExt());
            fileProc.removeFile(p);
        }
    }


    /**
     * Answers whether a pack should survive removal from oldModule.
     */
    private boolean isMsgPackUsed(Screen screen, Module oldModule, String oldMsgPack) {
        String rootPack = project.getRootPackage();

        // Packs named root package plus ".gui", ".web" or ".desktop" always count as used.
        // Example: root "com.acme" makes "com.acme.web" used.
        if (oldMsgPack.equals(rootPack + "." + "gui")
                || oldMsgPack.equals(rootPack + "." + "web")
                || oldMsgPack.equals(rootPack + "." + "desktop")) {

            return true;
        }

        for (Screen projectScreen : project.getScreens()) {
            if (oldMsgPack.equals(projectScreen.getMessagesPack()) && !screen.equals(projectScreen)) {

                // if gui module is selected it should process all screens in all modules,
                // but if another module is selected it should look only for messages of this module
                if ((oldModule instanceof Module.Gui) || oldModule.equals(projectScreen.getModule())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Uses slash separators. Pack "com.example.app.web" with locale "ru" gives
     * "com/example/app/web/messages_ru.properties". Locale "default" gives "messages.properties".
     */
    private Path buildPath(String messagesPack, String locale, Module module) {
        StringBuilder sb = new StringBuilder();
        sb.append(StringUtils.replace(messagesPack, ".", "/"))
                .append("/").append("messages")
                .append(locale.equals("default") ? "" : "_" + locale).append(".properties");
        // The relative file name is resolved through the module's getReferencePath, so the same
        // pack maps to a separate file in each module.
        return module.getReferencePath(sb.toString());
    }

    @com.google.common.eventbus.Subscribe
    public void onScreenRemove(ScreenRemoveEvent event) {
        // File watcher removals are ignored, so the file deletions below only follow removals made
        // inside the model.
        if (event.getSource() instanceof FileWatcher) {
            return;
        }

        Screen screen = event.getScreen();

        Path xmlPath = screen.getModule().getReferencePath(screen.getReference());

        // check if other descriptors point to the same xml
        for (Screen projectScreen : project.getScreens()) {
            if (!Objects.equals(projectScreen, screen)
                    && Objects.equals(projectScreen.getReference(), screen.getReference())
                    && Objects.equals(projectScreen.getModule(), screen.getModule())) {
                return;
            }
        }

        boolean controllerInUse = false;
        // The controller is shared if any other screen in any module has the same controller name.
        // Objects.equals also makes two screens with null controller names count as sharing.
        for (Screen projectScreen : project.getScreens()) {
            if (!Objects.equals(projectScreen, screen)
                    && Objects.equals(projectScreen.getControllerName(), screen.getControllerName())) {
                controllerInUse = true;
                break;
            }
        }

        // The finally block deletes the descriptor XML even when removing the controller throws.
        try {
            if (!controllerInUse) {
                Path classPath = screen.getModule().getJavaOrGroovyClassPath(screen.getControllerName()).getClassPath();
                fileProc.removeFile(classPath);
            }
        } finally {
            fileProc.removeFile(xmlPath);
        }

        // Message pack cleanup is left to subscribers of ScreenRemovedEvent, and only when the
        // event asks for it.
        if (event.isRemoveMsgPack()) {
            eventEngine.post(new ScreenRemovedEvent(this, screen));
        }
    }

    public void load(Screen screen) {
        // Screens not based on a template are left untouched.
        if (!screen.isBasedOnTemplate()) {
            return;
        }

        Path xmlPath = screen.getReferencePath();
        // Editable by default; a found controller may override this below.
        screen.setControllerEditable(true);

        if (Files.exists(xmlPath)) {
            // XML read from disk first has assignments processed and then theme constants, before
            // it is stored as the screen's XML.
            String xml = assignProcessor.processAssign(StudioFiles.readString(xmlPath), project);
            xml = themeConstantsProcessor.process(xml, project);
            screen.setXml(xml);
        } else {
            // A missing file yields fresh template XML whose messages pack is root package plus
            // module name, e.g. "com.acme.web".
            String packageName = project.getRootPackage() + "." + screen.getModule().getName();
            screen.setXml(createNewXml(screen.getControllerName(), packageName));
        }

        // processedXml starts equal to the raw XML and is replaced only if inheritance produces a
        // merged document, so attributes are always parsed from some processed XML.
        screen.setProcessedXml(screen.getXml());
        processXmlInheritance(screen);

        screenXmlParser.xmlToAttributes(screen);

        ScreenDesignHelper.ControllerContent controllerContent =
                ScreenDesignHelper.findController(screen.getModule(), screen.getControllerName());
        // A found controller supplies text, editability and the language inferred from its file
        // path.
        if (controllerContent != null) {
            screen.setController(controllerContent.controller);
            screen.setControllerEditable(controllerContent.editable);
            Path path = controllerContent.path;
            screen.setControllerLang(SourceParserHelper.getSourceType(path));
        } else {
            if (StringUtils.isBlank(screen.getControllerName())) {
                screen.setControllerName("com.telsaria.cuba.gui.components.AbstractFrame");
            }
            // A generated controller is not an extension, and the screen's controller language is
            // not changed here.
            screen.setController(createNewController(screen.getControllerName(), false, project.getDefaultSourceType(), Collections.emptyMap()));
        }
    }

    /**
     * Reads the root element's "extends" attribute into ancestorRef, overwriting any value already
     * set. When it is present and an inherited document is produced, processedXml becomes that
     * merged document printed back to text.
     */
    public void processXmlInheritance(Screen screen) {
        // process inheritance
        Document document = StudioXml.parse(screen.getXml());
        Element rootEl = document.getDocumentElement();

        screen.setAncestorRef(StudioXml.getAttribute(rootEl, "extends"));

        if (screen.getAncestorRef() != null) {
            Document inheritanceDocument = inheritanceProcessor.getInheritedDocument(screen);
            if (inheritanceDocument != null) {
                screen.setProcessedXml(StudioXml.print(inheritanceDocument, project));
            }
        }

        // The parent is loaded again on every call, and load calls back into this method, so the
        // recursion climbs the whole ancestor chain.
        Screen parentScreen = ScreenDesignHelper.findParentScreen(screen);
        if (parentScreen != null) {
            load(parentScreen);
            screen.setAncestorScreen(parentScreen);
        }
    }

    public Screen create(Module module) {
        // Passing the module's default package lets the two-argument create swap it for the
        // default parent package.
        return create(module, project.getRootPackage() + "." + module.getName());
    }

    public Screen createExtLoginWindow() {
        // When several components define loginWindow, the last screen in the returned list is
        // extended.
        List<Screen> loginWindowScreens =
                ScreenDesignHelper.getExtensionScreens(project, "loginWindow");
        if (loginWindowScreens.isEmpty()) {
            throw new IllegalArgumentException("Screen with id 'loginWindow' not found in application components");
        }
        Screen productLoginWindowScreen = loginWindowScreens.get(loginWindowScreens.size() - 1);
        load(productLoginWindowScreen);

        Module webModule = project.getModule(Module.Web.class);
        // Example: root "com.acme" and web module "web" give package "com.acme.web.loginwindow".
        String packageName = project.getRootPackage() + "." + webModule.getName() + ".loginwindow";

        // Default names apply when the product screen has no reference or controller. With
        // reference ".../loginwindow.xml" and controller "x.AppLoginWindow", the results are
        // "com/acme/web/loginwindow/ext-loginwindow.xml" and
        // "com.acme.web.loginwindow.ExtAppLoginWindow".
        String productLoginWindowFileName = "loginwindow.xml";
        if (productLoginWindowScreen.getReference() != null) {
            productLoginWindowFileName = Paths.get(productLoginWindowScreen.getReference())
                    .getFileName().toString();
        }
        String productLoginWindowControllerName = "AppLoginWindow";
        if (productLoginWindowScreen.getControllerName() != null) {
            productLoginWindowControllerName = ClassName.from(productLoginWindowScreen.getControllerName())
                    .getSimple();
        }

        String reference = packageName.replace('.', '/') + "/ext-" + productLoginWindowFileName;
        String controllerName = packageName + ".Ext" + productLoginWindowControllerName;

        Screen screen = new Screen();
        screen.setModule(webModule);
        screen.setId("loginWindow");
        screen.setReference(reference);
        screen.setAncestorScreen(productLoginWindowScreen);
        screen.setAncestorRef(productLoginWindowScreen.getReference());

        String xml = createNewExtXml(controllerName, productLoginWindowScreen.getReference(), packageName);
        screen.setXml(xml);
        // Runs after the XML is set, because inheritance resolution parses that XML and re-reads
        // its "extends" attribute.
        processXmlInheritance(screen);

        screenXmlParser.xmlToAttributes(screen);

        Map<String, Object> binding = new HashMap<>();
        // The extension controller template receives the ancestor's full and simple class names so
        // it can extend that class.
        binding.put("ancestorControllerPack", productLoginWindowScreen.getControllerName());
        binding.put("ancestorControllerName", productLoginWindowControllerName);
        SourceType defaultSourceType = project.getDefaultSourceType();
        screen.setControllerLang(defaultSourceType);
        screen.setController(createNewController(controllerName, true, defaultSourceType, binding));

        return screen;
    }

    /**
     * Builds the web-module extension of the last mainWindow screen in the same way as
     * createExtLoginWindow, using "mainwindow" names and the default controller name
     * "AppMainWindow".
     */
    public Screen createExtMainWindow() {
        List<Screen> mainWindowScreens =
                ScreenDesignHelper.getExtensionScreens(project, "mainWindow");
        if (mainWindowScreens.isEmpty()) {
            throw new IllegalArgumentException("Screen with id 'mainWindow' not found in application components");
        }

        // Throws when no mainWindow screen exists; otherwise the last one found is loaded before
        // its names are used.
        Screen productMainWindowScreen = mainWindowScreens.get(mainWindowScreens.size() - 1);
        load(productMainWindowScreen);

        Module webModule = project.getModule(Module.Web.class);
        String packageName = project.getRootPackage() + "." + webModule.getName() + ".mainwindow";

        String productMainWindowFileName = "mainwindow.xml";
        if (productMainWindowScreen.getReference() != null) {
            productMainWindowFileName = Paths.get(productMainWindowScreen.getReference())
                    .getFileName().toString();
        }
        String productMainWindowControllerName = "AppMainWindow";
        if (productMainWindowScreen.getControllerName() != null) {
            productMainWindowControllerName = ClassName.from(productMainWindowScreen.getControllerName())
                    .getSimple();
        }

        String reference = packageName.replace('.', '/') + "/ext-" + productMainWindowFileName;
        String controllerName = packageName + ".Ext" + productMainWindowControllerName;

        Screen screen = new Screen();
        screen.setModule(webModule);
        screen.setId("mainWindow");
        screen.setReference(reference);
        screen.setAncestorScreen(productMainWindowScreen);
        screen.setAncestorRef(productMainWindowScreen.getReference());

        String xml = createNewExtXml(controllerName, productMainWindowScreen.getReference(), packageName);
        screen.setXml(xml);
        processXmlInheritance(screen);

        screenXmlParser.xmlToAttributes(screen);

        Map<String, Object> binding = new HashMap<>();
        binding.put("ancestorControllerPack", productMainWindowScreen.getControllerName());
        binding.put("ancestorControllerName", productMainWindowControllerName);
        SourceType defaultSourceType = project.getDefaultSourceType();
        screen.setControllerLang(defaultSourceType);
        screen.setController(createNewController(controllerName, true, defaultSourceType, binding));

        return screen;
    }

    public Screen createExtScreen(Screen parentScreen, String leafPack, @Nullable Module selectedModule) {
        // A parent whose XML is still null has not been loaded yet and is loaded first.
        if (parentScreen.getXml() == null) {
            load(parentScreen);
        }

        Module module = getExtScreenModule(parentScreen, selectedModule);

        String packageName = project.getRootPackage() + "." + module.getName() + "." + leafPack;

        // substringAfterLast returns an empty string when the reference has no "/", and likewise
        // the class name below is empty when the controller name has no ".".
        String parentScreenFileName = StringUtils.substringAfterLast(parentScreen.getReference(), "/");

        String reference = packageName.replace('.', '/') + "/ext-" + parentScreenFileName;

        SourceType defaultSourceType = project.getDefaultSourceType();

        String parentControllerName = parentScreen.getControllerName();
        String parentControllerClassName = StringUtils.substringAfterLast(parentControllerName, ".");
        String extControllerName = packageName + ".Ext" + parentControllerClassName;

        Map<String, Object> binding = new HashMap<>();
        binding.put("ancestorControllerPack", parentControllerName);
        binding.put("ancestorControllerName", parentControllerClassName);

        Screen extScreen = new Screen();
        extScreen.setModule(module);

        // Extending a base project screen keeps its id so the extension takes its place. A project
        // screen gets a fresh id, e.g. "orders_1" or "orders_2" when "orders_1" is taken.
        String screenId = (parentScreen instanceof BaseScreen) ?
                parentScreen.getId() : generateUniqueScreenId(parentScreen.getId());
        extScreen.setId(screenId);

        extScreen.setReference(reference);
        extScreen.setAncestorScreen(parentScreen);
        extScreen.setAncestorRef(parentScreen.getReference());

        String xml = createNewExtXml(extControllerName, parentScreen.getReference(), packageName);
        extScreen.setXml(xml);
        // The agent is copied before inheritance processing, which may rely on it.
        extScreen.setAgent(parentScreen.getAgent());
        processXmlInheritance(extScreen);

        screenXmlParser.xmlToAttributes(extScreen);

        extScreen.setControllerLang(defaultSourceType);
        extScreen.setController(createNewController(extControllerName, true, defaultSourceType, binding));

        return extScreen;
    }

    /**
     * Picks the module that will hold an extension screen.
     */
    private Module getExtScreenModule(Screen parentScreen, @Nullable Module selectedModule) {
        if (parentScreen instanceof BaseScreen) {
            BaseModule baseModule = ((BaseScreen) parentScreen).getBaseModule();
            Module module;
            // A gui base screen goes to the selected module if one is given, otherwise to the
            // first of the project's gui, web or desktop modules that exists; if none exist, an
            // exception is thrown.
            if (baseModule instanceof BaseModule.Gui) {
                if (selectedModule != null) {
                    module = selectedModule;
                } else if (project.isGui()) {
                    module = project.getModule(Module.Gui.class);
                } else if (project.isWebClient()) {
                    module = project.getModule(Module.Web.class);
                } else if (project.isDesktopClient()) {
                    module = project.getModule(Module.Desktop.class);
                } else {
                    throw new IllegalArgumentException("No UI modules in the project");
                }
            } else if (baseModule instanceof BaseModule.Web) {
                module = project.getModule(Module.Web.class);
            } else if (baseModule instanceof BaseModule.Desktop) {
                module = project.getModule(Module.Desktop.class);
            } else {
                throw new IllegalArgumentException("Illegal module for parent screen");
            }
            return module;
        } else {
            Module module = parentScreen.getModule();
            // A project screen's extension stays in its module unless that module is gui and
            // another module was chosen.
            if ((module instanceof Module.Gui) && (selectedModule != null)) {
                return selectedModule;
            } else {
                return module;
            }
        }
    }

    public Screen create(Module module, String packageName) {
        // Only the module's default package is replaced; any explicit package is used as given.
        if (Objects.equals(packageName, project.getRootPackage() + "." + module.getName())) {
            packageName = ScreenDesignHelper.addDefaultParentPackage(project, packageName);
        }
        // The unique file name doubles as the screen id, and the controller name is derived from
        // the resulting reference.
        String fileName = generateFileName();

        String reference = packageName.replace('.', '/') + "/" + fileName + ".xml";
        String controllerName = ClassName.fromFile(reference).getFull();

        Screen screen = new Screen();
        screen.setModule(module);
        screen.setId(fileName);
        screen.setReference(reference);
        String xml = createNewXml(controllerName, packageName);
        screen.setXml(xml);
        // New screens have no ancestor, so processedXml is simply the raw XML.
        screen.setProcessedXml(xml);

        screenXmlParser.xmlToAttributes(screen);

        SourceType defaultSourceType = project.getDefaultSourceType();
        screen.setControllerLang(defaultSourceType);
        screen.setController(createNewController(controllerName, false, defaultSourceType, Collections.emptyMap()));

        return screen;
    }

    private String createNewXml(String className, String messagesPack) {
        Map<String, Object> binding = new HashMap<>();
        binding.put("xmlNamespace_window", StudioXml.getCubaNamespace(project, "window"));
        binding.put("className", className);
        binding.put("messagesPack", messagesPack);
        // The caption is a message key rather than literal text, resolved against the messages
        // pack bound above.
        binding.put("caption", "msg://caption");
        return templateEngine.processFile("sd/newScreen.xml", binding);
    }

    private String createNewExtXml(String className, String ancestorRef, String messagesPack) {
        Map<String, Object> binding = new HashMap<>();
        binding.put("xmlNamespace_window", StudioXml.getCubaNamespace(project, "window"));
        binding.put("className", className);
        binding.put("ancestorRef", ancestorRef);
        binding.put("messagesPack", messagesPack);
        return templateEngine.processFile("sd/newExtScreen.xml", binding);
    }

    /**
     * Splits the name at the last dot: "com.acme.web.Foo" gives class "Foo" and package
     * "com.acme.web". A name without a dot, or with a dot only at index 0, is used whole with an
     * empty package.
     */
    public String createNewController(String controllerName, boolean extendsController, SourceType sourceType, Map<String, Object> additionalBinding) {
        int dotIdx = controllerName.lastIndexOf('.');
        String className = dotIdx > 0 ? controllerName.substring(dotIdx+1) : controllerName;
        String packageName = dotIdx > 0 ?  controllerName.substring(0, dotIdx) : "";

        Map<String, Object> binding = new HashMap<>();
        binding.put("className", className);
        binding.put("packageName", packageName);
        binding.put("copyright", templateEngine.processCommentString(project.getCopyright(), packageName, project.getName()));
        binding.put("classComment", templateEngine.processCommentString(project.getClassComment(), packageName, project.getName()));
        // Added last, so caller entries replace the defaults for any shared key.
        binding.putAll(additionalBinding);

        String templatePath = getTemplatePath(extendsController, sourceType);
        return templateEngine.processFile(templatePath, binding);
    }

    private String getTemplatePath(boolean extendsController, SourceType sourceType) {
        // Only GROOVY selects Groovy templates; every other value, null included, falls through to
        // the Java ones.
        if (sourceType == SourceType.GROOVY) {
            return extendsController ? "sd/newExtScreen.groovy" : "sd/newScreen.groovy";
        } else {
            return extendsController ? "sd/newExtScreen.java" : "sd/newScreen.java";
        }
    }

    /**
     * Suffixes start at _1 and count up until isIdUsed finds no screen with that id.
     */
    private String generateUniqueScreenId(String parentScreenId) {
        int i = 1;
        String screenId = parentScreenId + "_" +i;
        while (isIdUsed(screenId)) {
            screenId = parentScreenId + "_" +(++i);
        }
        return screenId;
    }

    private boolean isRefUsed(Screen screen, String ref) {
        for (Screen prjScreen : project.getScreens()) {
            if (prjScreen.equals(screen)) {
                continue;
            }
            // Slashes at both ends are stripped before comparing, so "/a/b.xml" and "a/b.xml"
            // match, and the screen itself is skipped.
            String prjRef = StringUtils.strip(prjScreen.getReference(), "/");
            if (Objects.equals(prjRef, StringUtils.strip(ref, "/"))) {
                return true;
            }
        }

        return false;
    }

    private boolean isIdUsed(String screenId) {
        for (Screen screen : project.getScreens()) {
            if (screenId.equals(screen.getId())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Tries "screen", then "screen_1", "screen_2" and so on, checked against screen ids rather
     * than files on disk.
     */
    private String generateFileName() {
        String name = "screen";
        int i = 1;
        while(nameIsUsed(name)) {
            name = "screen_" + (i++);
        }
        return name;
    }

    private boolean nameIsUsed(String name) {
        for (Screen screen : project.getScreens()) {
            if (name.equals(screen.getId())) {
                return true;
            }
        }

        return false;
    }

    @Subscribe
    public void onFileChange(final FileChangeEvent event) {
        final Path path = event.getPath();
        // Unlike the screen handlers, this one does not filter by event source; each changed path
        // becomes a ScreenRefreshTask run through the project's app lock.
        project.getAppLock().execute(new ScreenRefreshTask(this, path));
    }

    @Nullable
    public Screen getScreen(Module module, Path path) {
        // Null when either argument is null, when the path lies outside the module's source path,
        // or when it is not an XML, Java or Groovy file.
        if (path != null && module != null && path.startsWith(module.getSrcPath())) {
            final String fileName = path.getFileName().toString();
            if (fileName.endsWith(".xml") || SourceParserHelper.pathEndsWith(path, SourceType.JAVA.getExt(), SourceType.GROOVY.getExt())) {
                for (Screen s : project.getScreens()) {
                    // The first screen whose descriptor or controller path equals the path wins,
                    // in project screen order.
                    if (path.equals(s.getReferencePath()) || path.equals(s.getControllerPath())) {
                        return s;
                    }
                }
            }
        }

        return null;
    }
}
