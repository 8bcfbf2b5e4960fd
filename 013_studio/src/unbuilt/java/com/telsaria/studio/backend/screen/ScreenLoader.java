/*
 * Keeps the project's and base projects' screen lists in step with the XML window config files
 * named by each client module's cuba.windowConfig property, and writes screen edits back into
 * those files. The constructor registers the instance on the event bus; opening a project loads
 * base screens, then project screens, then posts a StateMarker. Loading follows include elements
 * recursively and shares one set of visited config paths per pass, so the screens of each config
 * path are read once. Base project lists are changed only through tasks run by the project's app
 * lock, while the project's own list is changed directly. Edit and remove events update the
 * module's cached DOM and rewrite the whole file.
 */
package com.telsaria.studio.backend.screen;

import com.google.common.base.Strings;
import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventHub;
import com.telsaria.studio.backend.ProjectFileManager;
import com.telsaria.studio.backend.config.AppMenuConfigStore;
import com.telsaria.studio.backend.config.GuiModuleConfig;
import com.telsaria.studio.common.IdeMarker;
import com.telsaria.studio.common.OutputSink;
import com.telsaria.studio.common.XmlUtils;
import com.telsaria.studio.common.exceptions.LocatedException;
import com.telsaria.studio.common.events.BeanChangeTracker;
import com.telsaria.studio.common.events.FileChangeEvent;
import com.telsaria.studio.common.events.NoOpSubscriber;
import com.telsaria.studio.common.events.ObjectHolder;
import com.telsaria.studio.common.events.SessionEvent;
import com.telsaria.studio.common.events.StateMarker;
import com.telsaria.studio.common.events.ViewEntry;
import com.telsaria.studio.common.events.ViewToggleEvent;
import com.telsaria.studio.common.model.DeviceType;
import com.telsaria.studio.common.model.DesktopModule;
import com.telsaria.studio.common.model.GuiModule;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.common.model.WebModule;
import com.telsaria.studio.common.model.XmlFile;
import com.telsaria.studio.common.model.project.BaseDesktopModule;
import com.telsaria.studio.common.model.project.BaseGuiModule;
import com.telsaria.studio.common.model.project.BaseModule;
import com.telsaria.studio.common.model.project.BaseProject;
import com.telsaria.studio.common.model.project.BaseWebModule;
import com.telsaria.studio.common.model.project.ModuleProject;
import com.telsaria.studio.common.model.project.Platform;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;
import javax.annotation.PostConstruct;

import net.sf.practicalxml.DomUtil;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ScreenLoader {

    private Logger log = LoggerFactory.getLogger(getClass());

    Project project;
    private EventHub eventBus;
    private ProjectFileManager configWriter;
    /**
     * webModule and desktopModule supply the cuba.windowConfig lists for the web and desktop
     * modules; screenParser initialises each loaded screen and notifier receives parse error
     * messages.
     */
    private AppMenuConfigStore webModule;
    private GuiModuleConfig desktopModule;
    private ScreenManager screenParser;
    private OutputSink notifier;

    public ScreenLoader(Project project, EventHub eventBus,
                        ProjectFileManager configWriter, AppMenuConfigStore webModule,
                        GuiModuleConfig desktopModule, ScreenManager screenParser,
                        OutputSink notifier) {
        this.project = project;
        this.eventBus = eventBus;
        this.configWriter = configWriter;
        this.webModule = webModule;
        this.desktopModule = desktopModule;
        this.screenParser = screenParser;
        this.notifier = notifier;

        // Registering here makes the @Subscribe handlers below live from construction on.
        eventBus.register(this);
    }

    @PostConstruct
    public void init() {
    }

    /**
     * Rebuilds the project screen list from scratch: clears it, reads the web configs, then the
     * desktop configs for a desktop client, then initialises every loaded screen.
     */
    public void loadScreens(boolean notifyListeners) {
        log.debug("Loading screens");

        // Created before the list is cleared; computeChanges runs only after reloading, and only
        // when notifyListeners is set.
        SessionEvent sessionEvent = new SessionEvent(project, this);

        project.getScreens().clear();
        // Shared by web and desktop, so a config path listed for both has its screens read only
        // under the web module, though the desktop module still gets the file as its screen
        // config.
        Set<String> loadedConfigs = new HashSet<>();

        List<String> webScreenConfigs = webModule.getListProperty("cuba.windowConfig");
        if (webScreenConfigs.isEmpty()) {
            log.warn("Web module cuba.windowConfig property is empty");
        } else {
            for (String path : webScreenConfigs) {
                // Empty entries are skipped rather than resolved against the module.
                if (Strings.isNullOrEmpty(path))
                    continue;
                loadProjectScreenFile(project, project.getModule(WebModule.class), path, loadedConfigs);
            }
        }

        if (project.isDesktopClient()) {
            List<String> desktopScreenConfigs = desktopModule.getListProperty("cuba.windowConfig");
            if (desktopScreenConfigs.isEmpty()) {
                log.warn("Desktop module cuba.windowConfig property is empty");
            } else {
                for (String path : desktopScreenConfigs) {
                    if (Strings.isNullOrEmpty(path))
                        continue;
                    loadProjectScreenFile(project, project.getModule(DesktopModule.class), path, loadedConfigs);
                }
            }
        }

        // A failing screen is logged and reported but stays in the list, and the loop moves on;
        // for a LocatedException its message is appended.
        for (Screen screen : project.getScreens()) {
            try {
                screenParser.initScreen(screen);
            } catch (Exception ex) {
                String message = "Error parsing screen " + screen.getReference() + ". " +
                        "Some functionality will not be available.";
                if (ex instanceof LocatedException) {
                    message += "\n" + ex.getMessage();
                }
                log.error(message, ex);
                notifier.writeInfo(message);
            }
        }

        if (notifyListeners) {
            sessionEvent.computeChanges();
            if (sessionEvent.hasChanges()) {
                eventBus.post(sessionEvent);
            }
        }
    }

    /**
     * Each base project is cleared and refilled in turn; here the property is one
     * whitespace-separated string, not a list.
     */
    private void loadBaseScreens() {
        log.debug("Loading base screens");

        // One set for all base projects, so a config path already read for one base project is not
        // parsed for screens again for another.
        Set<String> loadedScreens = new HashSet<>();

        for (BaseProject baseProject : project.getAllBaseProjects()) {
            // Clearing goes through the app lock like the AddScreenTask calls that follow.
            project.getAppLock().execute(new ClearScreensTask(this, baseProject));

            String webWindowConfigProp = baseProject.getPlatformProperty(Platform.WEB, "cuba.windowConfig");
            if (!Strings.isNullOrEmpty(webWindowConfigProp)) {
                // Example: " a.xml b.xml" splits into an empty first entry, a.xml and b.xml; the
                // empty one is skipped below.
                String[] webWindowConfigs = webWindowConfigProp.split("\\s+");
                for (String path : webWindowConfigs) {
                    if (Strings.isNullOrEmpty(path))
                        continue;

                    loadBaseScreenFile(baseProject, baseProject.findModule(BaseWebModule.class), path, loadedScreens);
                }
            } else {
                log.debug("Web module cuba.windowConfig property is empty for base project: " + baseProject);
            }

            if (project.isDesktopClient()) {
                String desktopWindowConfigProp = baseProject.getPlatformProperty(Platform.DESKTOP, "cuba.windowConfig");
                if (!Strings.isNullOrEmpty(desktopWindowConfigProp)) {
                    String[] desktopWindowConfigs = desktopWindowConfigProp.split("\\s+");
                    for (String path : desktopWindowConfigs) {
                        if (Strings.isNullOrEmpty(path))
                            continue;

                        loadBaseScreenFile(baseProject, baseProject.findModule(BaseDesktopModule.class), path, loadedScreens);
                    }
                } else {
                    log.debug("Desktop module cuba.windowConfig property is empty for base project: " + baseProject);
                }
            }
        }
    }

    /**
     * Resolves the path in the given module and falls back to the base project's GUI module; if
     * neither has the file a warning is logged and nothing is loaded.
     */
    private void loadBaseScreenFile(BaseProject baseProject, BaseModule module, String screenConfigPath, Set<String> loadedScreenConfigs) {
        Path srcPath = module.resolveSrcPath(screenConfigPath);
        if (!Files.exists(srcPath)) {
            module = baseProject.findModule(BaseGuiModule.class);
            srcPath = module.resolveSrcPath(screenConfigPath);
            if (!Files.exists(srcPath)) {
                log.warn("Resource {} not found", screenConfigPath);
                return;
            }
        }

        Path realPath;
        try {
            // An IOException from resolving the real path is rethrown unchecked and ends the whole
            // load.
            realPath = srcPath.toRealPath();
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
        Document screenDoc = XmlUtils.parseXmlFile(srcPath);

        XmlFile screenFile = new XmlFile(realPath, screenConfigPath, screenDoc);
        // The module's screen config is set even for an already visited path, before the duplicate
        // check returns.
        module.setScreenConfig(screenFile);

        if (loadedScreenConfigs.contains(screenConfigPath)) {
            return;
        }

        loadedScreenConfigs.add(screenConfigPath);

        Element rootElement = screenDoc.getDocumentElement();
        // Includes are resolved against the module where this file was found, and are loaded
        // before this file's own screens.
        for (Element subFileElement : DomUtil.getChildren(rootElement, "include")) {
            String innerConfigPath = subFileElement.getAttribute("file");
            if (Strings.isNullOrEmpty(innerConfigPath))
                continue;

            loadBaseScreenFile(baseProject, module, innerConfigPath, loadedScreenConfigs);
        }

        for (Element screenElement : DomUtil.getChildren(rootElement, "screen")) {
            ModuleProject screen = new ModuleProject();
            screen.setId(screenElement.getAttribute("id"));
            screen.setAgent(DeviceType.fromValue(screenElement.getAttribute("agent")));
            String template = screenElement.getAttribute("template");
            String screenClass = screenElement.getAttribute("class");

            // template wins over class, and an element with neither is skipped; basedOnTemplate
            // records which attribute supplied the reference.
            if (StringUtils.isNotBlank(template)) {
                screen.setReference(template);
                screen.setBasedOnTemplate(true);
            } else if (StringUtils.isNotBlank(screenClass)) {
                screen.setReference(screenClass);
                screen.setBasedOnTemplate(false);
            } else {
                continue;
            }

            screen.setBaseModule(module);
            // Unlike loadProjectScreenFile, which adds directly, base screens are added through
            // the app lock.
            project.getAppLock().execute(new AddScreenTask(this, baseProject, screen));
        }
    }

    /**
     * Same flow as loadBaseScreenFile for the project's own modules, with a GuiModule fallback and
     * a debug-level message when the file is missing; screens go straight into the project list.
     */
    private void loadProjectScreenFile(Project project, Module module, String screenConfigPath, Set<String> loadedScreenConfigs) {
        Path srcPath = module.resolveSrcPath(screenConfigPath);
        if (!Files.exists(srcPath)) {
            module = project.getModule(GuiModule.class);
            srcPath = module.resolveSrcPath(screenConfigPath);
            if (!Files.exists(srcPath)) {
                log.debug("Resource {} not found in the project", screenConfigPath);
                return;
            }
        }

        Path realPath;
        try {
            realPath = srcPath.toRealPath();
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
        Document screenDoc = XmlUtils.parseXmlFile(srcPath);

        XmlFile screenFile = new XmlFile(realPath, screenConfigPath, screenDoc);
        module.setScreenConfig(screenFile);

        if (loadedScreenConfigs.contains(screenConfigPath)) {
            return;
        }

        loadedScreenConfigs.add(screenConfigPath);

        Element rootElement = screenDoc.getDocumentElement();
        for (Element subFileElement : DomUtil.getChildren(rootElement, "include")) {
            String innerConfigPath = subFileElement.getAttribute("file");
            if (Strings.isNullOrEmpty(innerConfigPath)) {
                continue;
            }

            loadProjectScreenFile(project, module, innerConfigPath, loadedScreenConfigs);
        }

        for (Element screenElement : DomUtil.getChildren(rootElement, "screen")) {

            String template = screenElement.getAttribute("template");
            String screenClass = screenElement.getAttribute("class");

            // A screen element is kept only when module.resolveSrcPath(template) points to an
            // existing file; this check runs before template and class are compared.
            if (!Files.exists(module.resolveSrcPath(template))) {
                continue;
            }

            Screen screen = new Screen();
            screen.setId(screenElement.getAttribute("id"));
            // Boolean.valueOf gives true only for "true" in any letter case; a missing attribute
            // reads as an empty string and gives false.
            screen.setMultipleOpen(Boolean.valueOf(screenElement.getAttribute("multipleOpen")));
            screen.setAgent(DeviceType.fromValue(screenElement.getAttribute("agent")));

            if (StringUtils.isNotBlank(template)) {
                screen.setReference(template);
                screen.setBasedOnTemplate(true);
            } else if (StringUtils.isNotBlank(screenClass)) {
                screen.setReference(screenClass);
                screen.setBasedOnTemplate(false);
            } else {
                continue;
            }

            // The screen keeps the module where its config was found, which may be the GUI
            // fallback; later edits and removals write to that module's config.
            screen.setModule(module);

            project.getScreens().add(screen);
        }
    }

    @Subscribe
    public void onProjectChanged(FileChangeEvent event) {
        // The check runs later on the app lock; the task reloads only when the changed path is a
        // module's screen config.
        project.getAppLock().execute(new RefreshModuleScreensTask(this, event));
    }

    @Subscribe
    public void onReloadRequested(ObjectHolder objectHolder) {
        // Any ObjectHolder event triggers a full reload that may post a SessionEvent.
        loadScreens(true);
    }

    @Subscribe
    public void onScreenEdited(ViewToggleEvent event) {
        // Events whose source is an IdeMarker are ignored, as in onScreenRemoved.
        if (event.getSource() instanceof IdeMarker) {
            return;
        }

        Screen screen = event.getScreen();
        BeanChangeTracker changeTracker = event.getChangeTracker();

        // When the module changed, the element is first removed from the previous module's file,
        // looked up under the previous id if the id changed too; applyScreenChanges then updates
        // the new module's file.
        if (changeTracker.isChanged("module")) {
            // if changed module
            Module prevModule = (Module) changeTracker.getPrevValue("module");
            if (prevModule != null) {
                String id;
                if (changeTracker.isChanged("id")) {
                    id = (String) changeTracker.getPrevValue("id");
                } else {
                    id = screen.getId();
                }
                removeScreenElement(prevModule.getScreenConfig(), id);
            }
        }
        applyScreenChanges(screen, changeTracker);
    }

    @Subscribe
    public void onScreenRemoved(ViewEntry event) {
        if (event.getSource() instanceof IdeMarker)
            return;

        // Removes the first element with the screen's id from its module's config, whatever its
        // agent.
        Screen screen = event.getView();
        removeScreenElement(screen.getModule().getScreenConfig(), screen.getId());
    }

    @Subscribe
    public void onProjectOpened(NoOpSubscriber noOpSubscriber) {
        // Base screens load before project screens, and StateMarker is posted only after both.
        long start1 = System.currentTimeMillis();
        loadBaseScreens();
        log.debug("[perf] Base screens loaded in " + (System.currentTimeMillis() - start1) + " ms");

        long start2 = System.currentTimeMillis();
        loadScreens(true);
        log.debug("[perf] Project screens loaded in " + (System.currentTimeMillis() - start2) + " ms");

        eventBus.post(new StateMarker());
    }

    /**
     * Works on the current module's cached document. If id or agent changed, the element under the
     * old id and agent is removed so that saveScreenElement appends a fresh one; for example,
     * renaming a to b drops the a element and adds b. The removal is persisted by the write in
     * saveScreenElement.
     */
    private void applyScreenChanges(Screen screen, BeanChangeTracker changeTracker) {
        XmlFile screenFile = screen.getModule().getScreenConfig();
        Element screensElement = screenFile.getDocument().getDocumentElement();

        if (changeTracker.isChanged("id") || changeTracker.isChanged("agent")) {
            DeviceType agent = changeTracker.isChanged("agent") ? (DeviceType) changeTracker.getPrevValue("agent") :
                    screen.getAgent();
            Element screenElement = findScreenElement(
                    screensElement,
                    changeTracker.isChanged("id") ? (String) changeTracker.getPrevValue("id") : screen.getId(),
                    agent);
            if (screenElement != null)
                screenElement.getParentNode().removeChild(screenElement);
        }

        saveScreenElement(screen.getId(), screen.getReference(), screen.isBasedOnTemplate(), screen.getMultipleOpen(),
                screenFile, screen.getAgent());
    }

    /**
     * Looks up the element by id and agent and appends one if none exists. The reference goes into
     * "template", or into "class" for a screen not based on a template. multipleOpen is written
     * only when true, and a null agent removes the attribute. The whole document is rewritten to
     * the real path.
     */
    public void saveScreenElement(String id, String template, boolean basedOnTemplate, Boolean multipleOpen, XmlFile screenFile, DeviceType agent) {
        Element screensElement = screenFile.getDocument().getDocumentElement();
        Element screenElement = findScreenElement(screensElement, id, agent);

        // With no match, a new screen element is appended at the end of the root.
        if (screenElement == null) {
            screenElement = DomUtil.appendChild(screensElement, "screen");
            screenElement.setAttribute("id", id);
        }

        screenElement.setAttribute(basedOnTemplate ? "template" : "class", template);

        if (BooleanUtils.isTrue(multipleOpen)) {
            screenElement.setAttribute("multipleOpen", multipleOpen.toString());
        } else {
            screenElement.removeAttribute("multipleOpen");
        }

        if (agent == null) {
            screenElement.removeAttribute("agent");
        } else {
            screenElement.setAttribute("agent", agent.toString());
        }

        String newContent = XmlUtils.documentToString(screenFile.getDocument(), project);
        configWriter.writeFile(screenFile.getRealPath(), newContent);
    }

    /**
     * Checks every child element of the root, whatever its tag. The agent is compared by identity,
     * so a null agent matches only elements whose agent attribute DeviceType.fromValue maps to
     * null.
     */
    @Nullable
    private Element findScreenElement(Element screensElement, String id, @Nullable DeviceType agent) {
        for (Element el : DomUtil.getChildren(screensElement)) {
            DeviceType elementAgent = DeviceType.fromValue(el.getAttribute("agent"));
            if (id.equals(el.getAttribute("id")) && agent == elementAgent)
                return el;
        }
        return null;
    }

    /**
     * Unlike findScreenElement, this ignores the agent and removes only the first element with a
     * matching id; the file is rewritten even when no element matched.
     */
    private void removeScreenElement(XmlFile screenFile, String id) {
        Element screensElement = screenFile.getDocument().getDocumentElement();
        Element screenElement = null;
        for (Element el : DomUtil.getChildren(screensElement)) {
            if (id.equals(el.getAttribute("id"))) {
                screenElement = el;
                break;
            }
        }

        if (screenElement != null)
            screensElement.removeChild(screenElement);

        String newContent = XmlUtils.documentToString(screenFile.getDocument(), project);
        configWriter.writeFile(screenFile.getRealPath(), newContent);
    }
}
