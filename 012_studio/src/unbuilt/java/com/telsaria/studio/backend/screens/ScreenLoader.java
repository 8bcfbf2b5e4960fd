/*
 * Keeps the project's screen list and the screen config XML files in step, in both directions. At
 * startup it reads the files named by the web and, for desktop clients, desktop cuba.windowConfig
 * properties. Base projects come first and are handed to tasks run under the project's app lock,
 * and then the project's own screens are rebuilt and processed. The loaders follow include
 * elements recursively and share one set of already seen file names, so each file's screens are
 * read once per pass. Event handlers for changed, removed and saved screens write the matching
 * screen elements back into the cached DOM, rewrite the config file and refresh the project info
 * cache.
 */
package com.telsaria.studio.backend.screens;

import com.google.common.base.Strings;
import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.ConfigWriter;
import com.telsaria.studio.backend.EventBus;
import com.telsaria.studio.backend.cache.ProjectInfo;
import com.telsaria.studio.backend.cache.SaveContext;
import com.telsaria.studio.backend.properties.DesktopProperties;
import com.telsaria.studio.backend.properties.WebProperties;
import com.telsaria.studio.common.LocalChange;
import com.telsaria.studio.common.ProjectXmlUtils;
import com.telsaria.studio.common.StudioLog;
import com.telsaria.studio.common.events.ChangeParams;
import com.telsaria.studio.common.events.EnumChangeSet;
import com.telsaria.studio.common.events.FileChangedEvent;
import com.telsaria.studio.common.events.ReloadRequestEvent;
import com.telsaria.studio.common.events.ScreenChangedEvent;
import com.telsaria.studio.common.events.ScreenRemovedEvent;
import com.telsaria.studio.common.events.ScreenSaveRequestEvent;
import com.telsaria.studio.common.events.ScreensLoadedEvent;
import com.telsaria.studio.common.events.StartupEvent;
import com.telsaria.studio.common.exceptions.ScreenParseException;
import com.telsaria.studio.common.model.DesktopModule;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.ProjectModule;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.common.model.ScreenAgent;
import com.telsaria.studio.common.model.ScreenConfig;
import com.telsaria.studio.common.model.ScreenModule;
import com.telsaria.studio.common.model.base.BaseDesktopModule;
import com.telsaria.studio.common.model.base.BaseModule;
import com.telsaria.studio.common.model.base.BaseModuleType;
import com.telsaria.studio.common.model.base.BaseProject;
import com.telsaria.studio.common.model.base.BaseScreen;
import com.telsaria.studio.common.model.base.BaseSharedModule;
import com.telsaria.studio.common.model.base.BaseWebModule;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nullable;
import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import net.sf.practicalxml.DomUtil;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ScreenLoader {

    /**
     * Created per instance from the runtime class, so a subclass logs under its own name.
     */
    private Logger log = LoggerFactory.getLogger(getClass());

    Project project;
    private EventBus eventBus;
    private ConfigWriter configWriter;
    private WebProperties webProperties;
    private DesktopProperties desktopProperties;
    private ScreenProcessor screenParser;
    private StudioLog notifier;
    private final ProjectInfo cache;

    public ScreenLoader(Project project, EventBus eventBus,
                        ConfigWriter configWriter, WebProperties webProperties,
                        DesktopProperties desktopProperties, ScreenProcessor screenParser, StudioLog notifier,
                        ProjectInfo cache) {
        this.project = project;
        this.eventBus = eventBus;
        this.configWriter = configWriter;
        this.webProperties = webProperties;
        this.desktopProperties = desktopProperties;
        this.screenParser = screenParser;
        this.notifier = notifier;
        this.cache = cache;

        // Registering in the constructor means events can arrive before the instance is fully
        // wired by any container; destroy undoes this registration.
        eventBus.register(this);
    }

    @PostConstruct
    public void init() {
    }

    @PreDestroy
    public void destroy() {
        eventBus.unregister(this);
    }

    /**
     * Also runs on reload requests. Screens are first collected into a fresh list and swapped in
     * only if the result differs from the current list. An unchanged result therefore processes
     * nothing and commits no change set.
     */
    public void loadProjectScreens() {
        log.debug("Loading screens");

        // Shared by the web and desktop passes, so a file already read for web is not scanned
        // again for desktop, though its screen config is still set on the desktop module.
        HashSet<String> resources = new HashSet<>();
        List<Screen> screens = new ArrayList<>();

        List<String> paths = webProperties.getValues("cuba.windowConfig");

        if (paths.isEmpty()) {
            log.warn("Web module cuba.windowConfig property is empty");
        } else {
            for (String path : paths) {
                if (Strings.isNullOrEmpty(path)) {
                    continue;
                }
                loadProjectScreenFile(project, project.getModule(ScreenModule.class), screens, path, resources);
            }
        }

        if (project.isDesktopClient()) {

            paths = desktopProperties.getValues("cuba.windowConfig");
            if (paths.isEmpty()) {
                log.warn("Desktop module cuba.windowConfig property is empty");
            } else {
                for (String path : paths) {
                    if (Strings.isNullOrEmpty(path)) {
                        continue;
                    }
                    loadProjectScreenFile(project, project.getModule(DesktopModule.class), screens, path, resources);
                }
            }
        }

        // List equality depends on order and on Screen.equals, so the same screens found in a
        // different order still count as a change.
        if (!Objects.equals(project.getScreens(), screens)) {
            EnumChangeSet changeSet = new EnumChangeSet(project, this);

            project.getScreens().clear();
            screens.forEach(screen -> project.addScreen(screen));

            // One failing screen is logged and shown to the user but does not stop processing of
            // the rest, and the change set is still committed.
            for (Screen screen : project.getScreens()) {
                try {
                    screenParser.process(screen);
                } catch (Exception ex) {
                    String message = "Error parsing screen " + screen.getReference() + ". Some functionality will not be available.";
                    // Only a ScreenParseException adds its own message to the text shown to the
                    // user; other exceptions only reach the log with their stack trace.
                    if (ex instanceof ScreenParseException) {
                        message = message + "\n" + ex.getMessage();
                    }

                    log.error(message, ex);
                    notifier.showError(message);
                }
            }

            changeSet.commit(eventBus);
        }
    }

    /**
     * Collects nothing itself. Each base project gets a load task on the app lock, and each screen
     * found is handed to a BaseScreenTask through loadBaseScreenFile.
     */
    private void loadBaseScreens() {
        log.debug("Loading base screens");

        HashSet<String> resources = new HashSet<>();

        for (BaseProject baseProject : project.getBaseProjects()) {
            project.getAppLock().execute(new BaseScreensLoadTask(this, baseProject));

            String webWindowConfig = baseProject.getAppProperty(BaseModuleType.WEB, "cuba.windowConfig");

            if (Strings.isNullOrEmpty(webWindowConfig)) {
                log.debug("Web module cuba.windowConfig property is empty for base project: " + baseProject);
            } else {
                // The property is split on runs of whitespace; a leading space yields an empty
                // first token, which the check below skips. For example, " a.xml b.xml" gives "",
                // "a.xml" and "b.xml".
                String[] files = webWindowConfig.split("\\s+");
                for (String file : files) {
                    if (Strings.isNullOrEmpty(file)) {
                        continue;
                    }
                    loadBaseScreenFile(baseProject, baseProject.getModule(BaseWebModule.class), file, resources);
                }
            }

            if (project.isDesktopClient()) {
                String desktopWindowConfig = baseProject.getAppProperty(BaseModuleType.DESKTOP, "cuba.windowConfig");

                if (Strings.isNullOrEmpty(desktopWindowConfig)) {
                    log.debug("Desktop module cuba.windowConfig property is empty for base project: " + baseProject);
                    // This continue moves on to the next base project, which is where the loop
                    // body ends anyway.
                    continue;
                }
                String[] files = desktopWindowConfig.split("\\s+");
                for (String file : files) {
                    if (Strings.isNullOrEmpty(file)) {
                        continue;
                    }
                    loadBaseScreenFile(baseProject, baseProject.getModule(BaseDesktopModule.class), file, resources);
                }
            }
        }
    }

    /**
     * Looks in the given module first and then falls back to the base project's shared module.
     * Includes inside a file are resolved against the module where that file was found.
     */
    private void loadBaseScreenFile(BaseProject baseProject, BaseModule appModule, String file, Set<String> resources) {
        Path path = appModule.resolvePath(file);

        if (!Files.exists(path)) {
            appModule = baseProject.getModule(BaseSharedModule.class);
            path = appModule.resolvePath(file);
            if (!Files.exists(path)) {
                log.warn("Resource {} not found", file);
                return;
            }
        }

        Path realPath;
        try {
            realPath = path.toRealPath();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        Document doc = ProjectXmlUtils.read(path);

        // The config is set before the duplicate check, so a file named again by another pass
        // still becomes the screen config of this module.
        appModule.setScreenConfig(new ScreenConfig(realPath, file, doc));

        // Duplicates are detected by the file string as written, not by the resolved path.
        if (resources.contains(file)) {
            return;
        }
        resources.add(file);

        Element rootElem = doc.getDocumentElement();

        // Includes are loaded before this file's own screens, so included screens are handed over
        // first.
        for (Element includeElem : DomUtil.getChildren(rootElem, "include")) {
            String includeFile = includeElem.getAttribute("file");
            if (!Strings.isNullOrEmpty(includeFile)) {
                loadBaseScreenFile(baseProject, appModule, includeFile, resources);
            }
        }

        for (Element screenElem : DomUtil.getChildren(rootElem, "screen")) {

            final BaseScreen screen = new BaseScreen();
            screen.setId(screenElem.getAttribute("id"));
            screen.setAgent(ScreenAgent.of(screenElem.getAttribute("agent")));
            final String template = screenElem.getAttribute("template");
            final String className = screenElem.getAttribute("class");
            // A non-blank template wins over class, and an element with neither is skipped.
            if (StringUtils.isNotBlank(template)) {
                screen.setReference(template);
                screen.setBasedOnTemplate(true);
            } else if (StringUtils.isNotBlank(className)) {
                screen.setReference(className);
                screen.setBasedOnTemplate(false);
            } else {
                continue;
            }

            screen.setBaseModule(appModule);

            // Each screen is processed by its own task on the app lock rather than inline.
            project.getAppLock().execute(new BaseScreenTask(this, baseProject, screen));
        }
    }

    /**
     * Mirrors loadBaseScreenFile for the project itself, falling back to the ProjectModule and
     * adding screens to the caller's collection instead of running tasks. A file that is not found
     * is only logged at debug level.
     */
    private void loadProjectScreenFile(Project project, Module srcModule, Collection<Screen> screens, String file, Set<String> resources) {
        Module module = srcModule;
        Path path = module.resolvePath(file);
        if (!Files.exists(path)) {
            module = project.getModule(ProjectModule.class);
            path = module.resolvePath(file);
            if (!Files.exists(path)) {
                log.debug("Resource {} not found in the project", file);
                return;
            }
        }

        Path realPath;
        try {
            realPath = path.toRealPath();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        Document doc = ProjectXmlUtils.read(path);

        module.setScreenConfig(new ScreenConfig(realPath, file, doc));

        if (resources.contains(file)) {
            return;
        }
        resources.add(file);

        Element rootElem = doc.getDocumentElement();

        for (Element includeElem : DomUtil.getChildren(rootElem, "include")) {
            String includeFile = includeElem.getAttribute("file");
            if (!Strings.isNullOrEmpty(includeFile)) {
                loadProjectScreenFile(project, module, screens, includeFile, resources);
            }
        }

        for (Element screenElem : DomUtil.getChildren(rootElem, "screen")) {

            String template = screenElem.getAttribute("template");
            String className = screenElem.getAttribute("class");

            // This existence check runs before the template or class choice, using the template
            // attribute for every screen element.
            Path srcPath = module.resolvePath(template);
            if (!Files.exists(srcPath)) {
                continue;
            }

            final Screen screen = new Screen();
            screen.setId(screenElem.getAttribute("id"));
            // Boolean.valueOf gives true only for "true" in any letter case; any other value,
            // including an absent attribute, gives false.
            screen.setMultipleOpen(Boolean.valueOf(screenElem.getAttribute("multipleOpen")));
            screen.setAgent(ScreenAgent.of(screenElem.getAttribute("agent")));
            if (StringUtils.isNotBlank(template)) {
                screen.setReference(template);
                screen.setBasedOnTemplate(true);
            } else if (StringUtils.isNotBlank(className)) {
                screen.setReference(className);
                screen.setBasedOnTemplate(false);
            } else {
                continue;
            }
            screen.setModule(module);

            // Keeps the first of any screens that Screen.equals treats as equal, so a screen from
            // an earlier or included file takes priority.
            if (!screens.contains(screen)) {
                screens.add(screen);
            }
        }
    }

    @Subscribe
    public void onResourceEvent(FileChangedEvent event) {
        // File changes are handled by a task run under the app lock.
        project.getAppLock().execute(new ProjectResourceTask(this, event));
    }

    @Subscribe
    public void onReloadRequest(ReloadRequestEvent event) {
        // Only project screens are reloaded here; base screens are read only at startup.
        loadProjectScreens();
    }

    @Subscribe
    public void onScreenChanged(ScreenChangedEvent event) {
        // Changes marked as LocalChange are skipped.
        if (event.getSource() instanceof LocalChange) {
            return;
        }
        Screen screen = event.getScreen();
        ChangeParams changes = event.getChanges();
        boolean idChanged = changes.has("id");

        if (changes.has("module")) {
            // ChangeParams holds the previous values, so this is the module the screen lived in
            // before; its old element is removed from that config and the file is rewritten.
            Module oldModule = (Module) changes.get("module");
            if (oldModule != null) {
                // The old element is located by the previous id and agent when those changed too,
                // since the config still stores it under them.
                String oldId = idChanged ? (String) changes.get("id") : screen.getId();
                ScreenAgent oldAgent = changes.has("agent") ? (ScreenAgent) changes.get("agent") : screen.getAgent();
                removeScreenElement(oldModule.getScreenConfig(), oldId, oldAgent);
            }
        }

        syncScreenElement(screen, event, changes);
    }

    @Subscribe
    public void onScreenSaveRequest(ScreenSaveRequestEvent event) {
        SaveContext ctx = event.getContext();
        ScreenChangedEvent changedEvent = event.getChangedEvent();
        ChangeParams changes = changedEvent.getChanges();
        Screen screen = changedEvent.getScreen();

        if (changes.has("module") || changes.has("reference")) {
            Module oldModule = changes.has("module") ? (Module) changes.get("module") : screen.getModule();
            // When the old module is null, the method returns before updating the cache entry for
            // the current module as well.
            if (oldModule == null) return;

            String reference = changes.has("reference") ? (String) changes.get("reference") : screen.getReference();
            // A null context clears the cache entry under the old module and reference before the
            // new one is stored below.
            cache.update(project, oldModule.getName(), reference, null);
        }
        cache.update(project, screen.getModule().getName(), screen.getReference(), ctx);
    }

    @Subscribe
    public void onScreenRemoved(ScreenRemovedEvent event) {
        if (event.getSource() instanceof LocalChange) {
            return;
        }
        Screen screen = event.getScreen();
        // The element is removed from the screen's current module config and the file is
        // rewritten, then the cache entry is cleared with a null context.
        removeScreenElement(screen.getModule().getScreenConfig(), screen.getId(), screen.getAgent());
        cache.update(project, screen.getModule().getName(), screen.getReference(), null);
    }

    @Subscribe
    public void onStartup(StartupEvent event) {
        long startTime = System.currentTimeMillis();
        // Base screens are loaded before project screens, and ScreensLoadedEvent is posted only
        // after both have finished.
        loadBaseScreens();
        log.debug("[perf] Base screens loaded in " + (System.currentTimeMillis() - startTime) + " ms");

        long startTime1 = System.currentTimeMillis();
        loadProjectScreens();
        log.debug("[perf] Project screens loaded in " + (System.currentTimeMillis() - startTime1) + " ms");

        eventBus.post(new ScreensLoadedEvent());
    }

    private void syncScreenElement(Screen screen, ScreenChangedEvent event, ChangeParams changes) {
        ScreenConfig config = screen.getModule().getScreenConfig();
        Element rootElement = config.getDocument().getDocumentElement();
        // removes the element stored under the old id and agent
        if (!event.isReload() && (changes.has("id") || changes.has("agent"))) {
            ScreenAgent oldAgent = changes.has("agent") ? (ScreenAgent) changes.get("agent") : screen.getAgent();
            Element element = findScreenElement(rootElement, changes.has("id") ? (String) changes.get("id") : screen.getId(), oldAgent);
            if (element != null) {
                element.getParentNode().removeChild(element);
            }
        }
        // A reload always rewrites the element, while a normal change rewrites it only when one of
        // the stored attributes or the module changed.
        if (event.isReload() ||
                changes.has("id") ||
                changes.has("reference") ||
                changes.has("multipleOpen") ||
                changes.has("module") ||
                changes.has("agent")) {
            writeScreenElement(screen.getId(), screen.getReference(), screen.isBasedOnTemplate(), screen.getMultipleOpen(), config, screen.getAgent());
        }
    }

    /**
     * Updates or creates the element matching both id and agent, then serializes the whole
     * document and writes it to the config's real path on every call.
     */
    public void writeScreenElement(String screenId, final String screenReference, boolean basedOnTemplate, Boolean multipleOpen, ScreenConfig config, ScreenAgent agent) {
        Element rootElement = config.getDocument().getDocumentElement();
        Element element = findScreenElement(rootElement, screenId, agent);

        if (element == null) {
            // A new element gets only its id here; the rest of its attributes are set below like
            // those of an existing element.
            element = DomUtil.appendChild(rootElement, "screen");
            element.setAttribute("id", screenId);
        }

        // A screen based on a controller class keeps its reference in "class".
        element.setAttribute(basedOnTemplate ? "template" : "class", screenReference);

        // multipleOpen is written only when it is true; false and null both remove the attribute.
        if (BooleanUtils.isTrue(multipleOpen)) {
            element.setAttribute("multipleOpen", multipleOpen.toString());
        } else {
            element.removeAttribute("multipleOpen");
        }

        if (agent == null) {
            element.removeAttribute("agent");
        } else {
            element.setAttribute("agent", agent.toString());
        }
        String modifiedDoc = ProjectXmlUtils.serialize(config.getDocument(), project);
        configWriter.write(config.getRealPath(), modifiedDoc);
    }

    /**
     * Matches any child element, not just screen elements, by id and agent. Agents are compared
     * with ==, so a null agent matches only elements whose agent attribute parses to null. Returns
     * the first match or null.
     */
    @Nullable
    private Element findScreenElement(Element rootElement, String id, @Nullable ScreenAgent agent) {
        for (Element frameElem : DomUtil.getChildren(rootElement)) {
            ScreenAgent screenAgent = ScreenAgent.of(frameElem.getAttribute("agent"));
            if (id.equals(frameElem.getAttribute("id"))
                    && agent == screenAgent) {
                return frameElem;
            }
        }
        return null;
    }

    /**
     * Removes the first element matching id and agent, then rewrites the file whether or not
     * anything was removed.
     */
    private void removeScreenElement(ScreenConfig config, String id, ScreenAgent agent) {
        Element rootElement = config.getDocument().getDocumentElement();
        Element found = null;
        for (Element frameElem : DomUtil.getChildren(rootElement)) {
            ScreenAgent screenAgent = ScreenAgent.of(frameElem.getAttribute("agent"));
            if (id.equals(frameElem.getAttribute("id"))
                    && agent == screenAgent) {
                found = frameElem;
                break;
            }
        }
        if (found != null) {
            rootElement.removeChild(found);
        }
        String modifiedDoc = ProjectXmlUtils.serialize(config.getDocument(), project);
        configWriter.write(config.getRealPath(), modifiedDoc);
    }
}
