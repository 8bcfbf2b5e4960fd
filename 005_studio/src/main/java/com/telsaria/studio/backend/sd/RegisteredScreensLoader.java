/*
 * Loads screen registrations from the XML files named by the "cuba.windowConfig" properties into
 * the project and its base projects, and writes screen edits back into those XML files. When
 * entities are loaded, it first fills the base projects through clear and add tasks run under the
 * project's app lock. It then rebuilds the project's own screen list, parses each screen, and
 * posts a change event followed by a ScreensLoadedEvent. Each XML file is followed recursively
 * through its include elements, and a set of file names stops a file from being read twice. Screen
 * change, settings and remove events keep the parsed config documents, the files on disk and the
 * studio settings in step; events sourced from a FileWatcher are skipped.
 */
package com.telsaria.studio.backend.sd;

import com.google.common.base.Strings;
import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.FileProc;
import com.telsaria.studio.backend.screen.AddScreenTask;
import com.telsaria.studio.backend.screen.ClearScreensTask;
import com.telsaria.studio.backend.screen.RefreshModuleScreensTask;
import com.telsaria.studio.backend.appprops.DesktopAppPropertiesLoader;
import com.telsaria.studio.backend.appprops.WebAppPropertiesLoader;
import com.telsaria.studio.backend.settings.ProjectStudioSettings;
import com.telsaria.studio.backend.settings.ScreenSettings;
import com.telsaria.studio.common.Console;
import com.telsaria.studio.common.FileWatcher;
import com.telsaria.studio.common.StudioXml;
import com.telsaria.studio.common.events.Changes;
import com.telsaria.studio.common.events.DesktopModuleSelectionEvent;
import com.telsaria.studio.common.events.EntitiesLoadedEvent;
import com.telsaria.studio.common.events.FileChangeEvent;
import com.telsaria.studio.common.events.ProjectChangeEvent;
import com.telsaria.studio.common.events.ScreenChangeEvent;
import com.telsaria.studio.common.events.ScreenRemoveEvent;
import com.telsaria.studio.common.events.ScreenSettingsEvent;
import com.telsaria.studio.common.events.ScreensLoadedEvent;
import com.telsaria.studio.common.exceptions.ParseException;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.common.model.ScreenConfig;
import com.telsaria.studio.common.model.base.BaseModule;
import com.telsaria.studio.common.model.base.BaseProject;
import com.telsaria.studio.common.model.base.BaseScreen;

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

public class RegisteredScreensLoader {
    private Logger log = LoggerFactory.getLogger(getClass());

    /**
     * The project whose screen list load() replaces and whose app lock runs the clear, add and
     * refresh tasks.
     */
    public Project project;
    private EventEngine eventEngine;
    private FileProc fileProc;
    private WebAppPropertiesLoader webAppPropertiesLoader;
    private DesktopAppPropertiesLoader desktopAppPropertiesLoader;
    private ScreenLoader screenLoader;
    private Console console;
    private final ProjectStudioSettings studioSettings;

    public RegisteredScreensLoader(Project project, EventEngine eventEngine, FileProc fileProc,
                                   WebAppPropertiesLoader webAppPropertiesLoader,
                                   DesktopAppPropertiesLoader desktopAppPropertiesLoader,
                                   ScreenLoader screenLoader,
                                   Console console,
                                   ProjectStudioSettings studioSettings) {
        this.project = project;
        this.eventEngine = eventEngine;
        this.fileProc = fileProc;
        this.webAppPropertiesLoader = webAppPropertiesLoader;
        this.desktopAppPropertiesLoader = desktopAppPropertiesLoader;
        this.screenLoader = screenLoader;
        this.console = console;
        this.studioSettings = studioSettings;

        // Registration happens here rather than in the empty init(), so events can arrive before
        // any post-construct callback runs.
        eventEngine.register(this);
    }

    @PostConstruct
    public void init() {
    }

    @PreDestroy
    public void stop() {
        eventEngine.unregister(this);
    }

    /**
     * Rebuilds the project's screen list from the web module's config files and, for a desktop
     * client, also from the desktop module's files.
     */
    public void load() {
        log.debug("Loading screens");

        // Keyed by the file name as written in the property or include, not by resolved path, and
        // shared by the web and desktop passes: a file already read for web still sets the desktop
        // module's screen config but adds no screens there.
        Set<String> processedFiles = new HashSet<>();
        // Filled in order: web before desktop, and within a file its includes (depth-first) before
        // its own screens.
        List<Screen> loadedScreens = new ArrayList<>();

        List<String> configProps = webAppPropertiesLoader.getProperties("cuba.windowConfig");
        if (configProps.isEmpty())
            log.warn("Web module cuba.windowConfig property is empty");
        else {
            for (String fileName : configProps) {
                if (Strings.isNullOrEmpty(fileName))
                    continue;
                loadScreens(project, project.getModule(Module.Web.class), loadedScreens, fileName, processedFiles);
            }
        }

        if (project.isDesktopClient()) {
            configProps = desktopAppPropertiesLoader.getProperties("cuba.windowConfig");
            if (configProps.isEmpty())
                log.warn("Desktop module cuba.windowConfig property is empty");
            else {
                for (String fileName : configProps) {
                    if (Strings.isNullOrEmpty(fileName))
                        continue;
                    loadScreens(project, project.getModule(Module.Desktop.class), loadedScreens, fileName, processedFiles);
                }
            }
        }

        // The list is replaced only when it differs by equals, so a rescan that finds the same
        // screens parses nothing and posts nothing. The event is built before the list is cleared
        // and posted only after every screen has been parsed.
        if (!Objects.equals(project.getScreens(), loadedScreens)) {
            ProjectChangeEvent event = new ProjectChangeEvent(project, this);

            project.getScreens().clear();
            loadedScreens.forEach(s -> project.addScreen(s));

            // Each screen is parsed on its own; a failure is logged and printed to the console,
            // and the loop goes on, so one broken screen does not stop the rest. For a
            // ParseException, the exception message is appended to the text.
            for (Screen curScreen : project.getScreens()) {
                try {
                    screenLoader.load(curScreen);
                } catch (Exception e) {
                    String errorMsg = "Error parsing screen " + curScreen.getReference() + ". Some functionality will not be available.";
                    if (e instanceof ParseException) {
                        errorMsg += "\n" + e.getMessage();
                    }
                    log.error(errorMsg, e);
                    console.println(errorMsg);
                }
            }

            event.postIfChanged(eventEngine);
        }
    }

    /**
     * Fills each base project's screens from its WEB and, for a desktop client, DESKTOP
     * "cuba.windowConfig" property. The property is one string split on whitespace.
     */
    private void loadBaseScreens() {
        log.debug("Loading base screens");

        // Shared by all base projects, so a file name met in one base project adds no screens when
        // a later base project names it again.
        Set<String> processedFiles = new HashSet<>();

        for (BaseProject baseProject : project.allBaseProjects()) {
            // Clearing first, under the app lock, means a repeated call starts each base project
            // from an empty screen list instead of adding duplicates.
            project.getAppLock().execute(new ClearScreensTask(this, baseProject));

            String configProp = baseProject.getProperty(BaseProject.PropertyScope.WEB, "cuba.windowConfig");
            if (Strings.isNullOrEmpty(configProp))
                log.debug("Web module cuba.windowConfig property is empty for base project: " + baseProject);
            else {
                // For example, " a.xml  b.xml".split("\\s+") gives ["", "a.xml", "b.xml"]; the
                // empty first element is skipped by the check below.
                String[] strings = configProp.split("\\s+");
                for (String fileName : strings) {
                    if (Strings.isNullOrEmpty(fileName))
                        continue;
                    loadBaseScreens(baseProject, baseProject.getModule(BaseModule.Web.class), fileName, processedFiles);
                }
            }

            if (project.isDesktopClient()) {
                configProp = baseProject.getProperty(BaseProject.PropertyScope.DESKTOP, "cuba.windowConfig");
                if (Strings.isNullOrEmpty(configProp))
                    log.debug("Desktop module cuba.windowConfig property is empty for base project: " + baseProject);
                else {
                    String[] strings = configProp.split("\\s+");
                    for (String fileName : strings) {
                        if (Strings.isNullOrEmpty(fileName))
                            continue;
                        loadBaseScreens(baseProject, baseProject.getModule(BaseModule.Desktop.class), fileName, processedFiles);
                    }
                }
            }

        }
    }

    /**
     * Resolves the file in the given module and falls back to the base project's Gui module. If
     * the file is in neither, it only logs a warning.
     */
    private void loadBaseScreens(BaseProject baseProject, BaseModule module, String fileName, Set<String> processedFiles) {
        Path path = module.getReferencePath(fileName);
        if (!Files.exists(path)) {
            // trying to find in the gui module
            module = baseProject.getModule(BaseModule.Gui.class);
            path = module.getReferencePath(fileName);
            if (!Files.exists(path)) {
                log.warn("Resource {} not found", fileName);
                return;
            }
        }
        Path realPath;
        try {
            // Resolving to the real path follows symbolic links. An IOException is rethrown
            // unchecked, which ends the whole base-screen load.
            realPath = path.toRealPath();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        Document document = StudioXml.parse(path);
        ScreenConfig screenConfig = new ScreenConfig(realPath, fileName, document);
        // The module's screen config is replaced before the processed check, so a file seen again
        // still becomes that module's config, with a freshly parsed document.
        module.setScreenConfig(screenConfig);

        if (processedFiles.contains(fileName))
            return;

        processedFiles.add(fileName);

        Element rootEl = document.getDocumentElement();

        // Includes are resolved against the same module as their parent, which may be the Gui
        // module after the fallback above. They are loaded before this file's own screens.
        for (Element includeEl : DomUtil.getChildren(rootEl, "include")) {
            String includeFileName = includeEl.getAttribute("file");
            if (Strings.isNullOrEmpty(includeFileName))
                continue;
            loadBaseScreens(baseProject, module, includeFileName, processedFiles);
        }

        for (Element screenEl : DomUtil.getChildren(rootEl, "screen")) {
            final BaseScreen screen = new BaseScreen();
            screen.setId(screenEl.getAttribute("id"));
            screen.setAgent(Screen.Agent.fromId(screenEl.getAttribute("agent")));

            String template = screenEl.getAttribute("template");
            String classValue = screenEl.getAttribute("class");

            // A non-blank template wins over class when both are present; an element with neither
            // is skipped.
            if (StringUtils.isNotBlank(template)) {
                screen.setReference(template);
                screen.setBasedOnTemplate(true);
            } else if (StringUtils.isNotBlank(classValue)) {
                screen.setReference(classValue);
                screen.setBasedOnTemplate(false);
            } else {
                continue;
            }

            screen.setBaseModule(module);

            // Each screen is added by a separate task under the app lock, not in one batch.
            project.getAppLock().execute(new AddScreenTask(this, baseProject, screen));
        }
    }

    /**
     * Same walk as the base-project variant, but it collects screens into loadedScreens. A missing
     * Gui module is handled here by logging at debug level and returning.
     */
    private void loadScreens(Project project, Module module, Collection<Screen> loadedScreens, String fileName, Set<String> processedFiles) {
        Path path = module.getReferencePath(fileName);
        if (!Files.exists(path)) {
            // trying to find in the gui module
            module = project.getModuleOrNull(Module.Gui.class);
            path = module == null ? null : module.getReferencePath(fileName);
            if (path == null || !Files.exists(path)) {
                log.debug("Resource {} not found in the project", fileName);
                return;
            }
        }
        Path realPath;
        try {
            realPath = path.toRealPath();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        Document document = StudioXml.parse(path);
        ScreenConfig screenConfig = new ScreenConfig(realPath, fileName, document);
        module.setScreenConfig(screenConfig);

        if (processedFiles.contains(fileName))
            return;

        processedFiles.add(fileName);

        Element rootEl = document.getDocumentElement();

        for (Element includeEl : DomUtil.getChildren(rootEl, "include")) {
            String includeFileName = includeEl.getAttribute("file");
            if (Strings.isNullOrEmpty(includeFileName))
                continue;
            loadScreens(project, module, loadedScreens, includeFileName, processedFiles);
        }

        for (Element screenEl : DomUtil.getChildren(rootEl, "screen")) {
            String template = screenEl.getAttribute("template");
            String classValue = screenEl.getAttribute("class");

            // An element is skipped unless its template attribute resolves to an existing file
            // under this module. This check runs before id, agent or class are read.
            Path referencePath = module.getReferencePath(template);
            if (!Files.exists(referencePath))
                continue;

            final Screen screen = new Screen();
            screen.setId(screenEl.getAttribute("id"));
            // Boolean.valueOf yields true only for "true" in any case; a missing attribute (empty
            // string) gives false.
            screen.setMultipleOpen(Boolean.valueOf(screenEl.getAttribute("multipleOpen")));
            screen.setAgent(Screen.Agent.fromId(screenEl.getAttribute("agent")));

            if (StringUtils.isNotBlank(template)) {
                screen.setReference(template);
                screen.setBasedOnTemplate(true);
            } else if (StringUtils.isNotBlank(classValue)) {
                screen.setReference(classValue);
                screen.setBasedOnTemplate(false);
            } else {
                continue;
            }

            screen.setModule(module);

            // Duplicates by Screen.equals are dropped, and the first one found is kept.
            if (!loadedScreens.contains(screen)) {
                loadedScreens.add(screen);
            }
        }
    }

    @Subscribe
    public void onFileChange(final FileChangeEvent event) {
        // Module screen refresh after a file change is handed to a task run under the app lock.
        project.getAppLock().execute(new RefreshModuleScreensTask(this, event));
    }

    @Subscribe
    public void onDesktopModuleSelection(DesktopModuleSelectionEvent event) {
        // Selecting a desktop module reruns the full project load, without reloading base screens.
        load();
    }

    @Subscribe
    public void onScreenChange(ScreenChangeEvent event) {
        if (event.getSource() instanceof FileWatcher)
            return;

        Screen screen = event.getObject();
        Changes changes = event.getChanges();
        // When the screen moved to another module, its element is removed from the previous
        // module's config. The key used is the id and agent it had before this change. For
        // example, if id "a" became "b" and the module changed from web to desktop, "a" is removed
        // from the web config file.
        if (changes.isChanged("module")) {
            Module module = (Module) changes.getPrev("module");
            if (module != null) {
                String id = changes.isChanged("id") ? (String) changes.getPrev("id") : screen.getId();
                Screen.Agent agent = changes.isChanged("agent") ? (Screen.Agent) changes.getPrev("agent") : screen.getAgent();
                removeFromScreenConfig(module.getScreenConfig(), id, agent);
            }
        }

        // Writing into the current module's config happens after the old module's entry is
        // removed.
        updateScreenConfig(screen, event, changes);
    }

    @Subscribe
    public void onScreenSettings(ScreenSettingsEvent screenSettingsEvent) {
        ScreenSettings screenSettings = screenSettingsEvent.getScreenSettings();
        ScreenChangeEvent screenChangeEvent = screenSettingsEvent.getScreenChangeEvent();

        Changes changes = screenChangeEvent.getChanges();
        Screen screen = screenChangeEvent.getObject();

        // Settings are stored by module name and reference. When either changes, the settings
        // stored under the old key are cleared by saving null, and the new settings are then saved
        // under the current key.
        if (changes.isChanged("module") || changes.isChanged("reference")) {
            Module prevModule = changes.isChanged("module") ? (Module) changes.getPrev("module") : screen.getModule();
            if (prevModule != null) {
                String prevReference = changes.isChanged("reference") ? (String) changes.getPrev("reference") : screen.getReference();
                studioSettings.saveScreenSettings(project, prevModule.getName(), prevReference, null);
            }
        }
        studioSettings.saveScreenSettings(project, screen.getModule().getName(), screen.getReference(), screenSettings);
    }

    @Subscribe
    public void onScreenRemove(ScreenRemoveEvent event) {
        if (event.getSource() instanceof FileWatcher)
            return;

        Screen screen = event.getScreen();

        // Both the XML element and the stored settings are dropped, keyed by the screen's current
        // module, id, agent and reference.
        removeFromScreenConfig(screen.getModule().getScreenConfig(), screen.getId(), screen.getAgent());
        studioSettings.saveScreenSettings(project, screen.getModule().getName(), screen.getReference(), null);
    }

    @Subscribe
    public void onEntitiesLoaded(EntitiesLoadedEvent event) {
        // Base screens are loaded before project screens. ScreensLoadedEvent is posted only after
        // both have finished.
        long start = System.currentTimeMillis();
        loadBaseScreens();
        log.debug("[perf] Base screens loaded in " + (System.currentTimeMillis() - start) + " ms");

        start = System.currentTimeMillis();
        load();
        log.debug("[perf] Project screens loaded in " + (System.currentTimeMillis() - start) + " ms");

        eventEngine.post(new ScreensLoadedEvent());
    }

    /**
     * Only the current module's document is edited here; an entry left in a previous module is
     * removed by onScreenChange before this call.
     */
    private void updateScreenConfig(Screen screen, ScreenChangeEvent event, Changes changes) {
        ScreenConfig screenConfig = screen.getModule().getScreenConfig();
        Element rootEl = screenConfig.getDocument().getDocumentElement();

        // For an existing screen whose id or agent changed, the element stored under the old id
        // and agent is removed from the document. This edit reaches the file only through
        // registerScreen's write below.
        if (!event.isNewScreen() && (changes.isChanged("id") || changes.isChanged("agent"))) {
            Screen.Agent agent = changes.isChanged("agent") ? (Screen.Agent) changes.getPrev("agent") : screen.getAgent();
            String id = changes.isChanged("id") ? (String) changes.getPrev("id") : screen.getId();
            Element screenEl = findScreenElement(rootEl, id, agent);
            if (screenEl != null) {
                screenEl.getParentNode().removeChild(screenEl);
            }
        }

        // A change limited to other properties leaves the document and the file untouched.
        if (event.isNewScreen() || changes.isChanged("id") || changes.isChanged("reference") ||
                changes.isChanged("multipleOpen") || changes.isChanged("module") || changes.isChanged("agent")) {
            registerScreen(screen.getId(), screen.getReference(), screen.isBasedOnTemplate(), screen.getMultipleOpen(), screenConfig, screen.getAgent());
        }
    }

    /**
     * Creates or updates the element matching screenId and agent, then rewrites the whole config
     * file. The reference is stored as "template", or as "class" for a screen not based on a
     * template. multipleOpen is written only when true, and a null agent removes the attribute.
     */
    public void registerScreen(String screenId, String screenReference, boolean basedOnTemplate, Boolean multipleOpen,
                               ScreenConfig screenConfig, Screen.Agent agent) {
        Element rootEl = screenConfig.getDocument().getDocumentElement();
        // Elements are matched by both id and agent, so one id can be registered once per agent.
        Element screenEl = findScreenElement(rootEl, screenId, agent);
        if (screenEl == null) {
            screenEl = DomUtil.appendChild(rootEl, "screen");
            screenEl.setAttribute("id", screenId);
        }
        screenEl.setAttribute(basedOnTemplate ? "template" : "class", screenReference);
        if (BooleanUtils.isTrue(multipleOpen)) {
            screenEl.setAttribute("multipleOpen", multipleOpen.toString());
        } else {
            screenEl.removeAttribute("multipleOpen");
        }
        if (agent == null) {
            screenEl.removeAttribute("agent");
        } else {
            screenEl.setAttribute("agent", agent.toString());
        }

        // The whole document is printed and written back to the config's real path, including any
        // earlier unsaved edits to the same document.
        String xml = StudioXml.print(screenConfig.getDocument(), project);
        fileProc.writeString(screenConfig.getRealPath(), xml);
    }

    @Nullable
    private Element findScreenElement(Element rootEl, String id, @Nullable Screen.Agent agent) {
        for (Element el : DomUtil.getChildren(rootEl)) {
            Screen.Agent currAgent = Screen.Agent.fromId(el.getAttribute("agent"));
            if (id.equals(el.getAttribute("id")) && agent == currAgent) {
                return el;
            }
        }
        return null;
    }

    /**
     * Matches like findScreenElement, removing only the first matching element. The file is
     * rewritten even when nothing matched.
     */
    private void removeFromScreenConfig(ScreenConfig screenConfig, String id, Screen.Agent agent) {
        Element rootEl = screenConfig.getDocument().getDocumentElement();
        Element screenEl = null;
        for (Element el : DomUtil.getChildren(rootEl)) {
            Screen.Agent currAgent = Screen.Agent.fromId(el.getAttribute("agent"));
            if (id.equals(el.getAttribute("id")) && agent == currAgent) {
                screenEl = el;
                break;
            }
        }
        if (screenEl != null) {
            rootEl.removeChild(screenEl);
        }

        String xml = StudioXml.print(screenConfig.getDocument(), project);
        fileProc.writeString(screenConfig.getRealPath(), xml);
    }
}
