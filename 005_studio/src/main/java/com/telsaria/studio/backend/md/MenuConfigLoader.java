/*
 * Keeps the menu configuration of each Web and Desktop module in step with its XML files and with
 * screen edits, acting on events delivered by the event engine. After base sources load or a
 * module is selected, it reads the menu file names from that module's app properties, parses each
 * file into a MenuConfig item tree and attaches it to the module. When a screen's id, module or
 * existence changes, it edits the matching trees, regenerates their XML and posts a
 * MenuConfigChangeEvent, which this class also receives and writes to disk when the XML changed.
 * File changes are handed to a reload task run through the project's app lock.
 */
package com.telsaria.studio.backend.md;

import com.google.common.base.Strings;
import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.FileProc;
import com.telsaria.studio.backend.menu.MenuFileReloadTask;
import com.telsaria.studio.backend.appprops.AbstractAppPropertiesLoader;
import com.telsaria.studio.backend.appprops.DesktopAppPropertiesLoader;
import com.telsaria.studio.backend.appprops.WebAppPropertiesLoader;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.StudioFiles;
import com.telsaria.studio.common.events.BaseSourcesLoadingEvent;
import com.telsaria.studio.common.events.Changes;
import com.telsaria.studio.common.events.DesktopModuleSelectionEvent;
import com.telsaria.studio.common.events.FileChangeEvent;
import com.telsaria.studio.common.events.MenuConfigChangeEvent;
import com.telsaria.studio.common.events.MenuConfigLoadedEvent;
import com.telsaria.studio.common.events.ProjectChangeEvent;
import com.telsaria.studio.common.events.ScreenChangeEvent;
import com.telsaria.studio.common.events.ScreenRemoveEvent;
import com.telsaria.studio.common.events.WebModuleSelectionEvent;
import com.telsaria.studio.common.model.MenuConfig;
import com.telsaria.studio.common.model.MenuItem;
import com.telsaria.studio.common.model.MenuScreenItem;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Screen;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;
import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Menu configs are stored on the modules, not here; this class holds only its collaborators and is
 * subscribed to the event engine from construction until stop.
 */
public class MenuConfigLoader {
    private Logger log = LoggerFactory.getLogger(getClass());

    public Project project;
    private WebAppPropertiesLoader webAppPropertiesLoader;
    private DesktopAppPropertiesLoader desktopAppPropertiesLoader;
    private FileProc fileProc;
    private Messages msg;
    private MenuXmlParser xmlParser;
    private EventEngine eventEngine;

    public MenuConfigLoader(Project project, EventEngine eventEngine,
                            WebAppPropertiesLoader webAppPropertiesLoader,
                            DesktopAppPropertiesLoader desktopAppPropertiesLoader,
                            FileProc fileProc,
                            Messages msg,
                            MenuXmlParser xmlParser) {
        this.project = project;
        this.webAppPropertiesLoader = webAppPropertiesLoader;
        this.desktopAppPropertiesLoader = desktopAppPropertiesLoader;
        this.fileProc = fileProc;
        this.msg = msg;
        this.xmlParser = xmlParser;
        this.eventEngine = eventEngine;
        // Registering in the constructor lets the subscriber methods receive events as soon as the
        // object exists, before init runs.
        eventEngine.register(this);
    }

    @PostConstruct
    public void init() {
    }

    @PreDestroy
    public void stop() {
        eventEngine.unregister(this);
    }

    @Subscribe
    public void onLoadedBaseSrc(BaseSourcesLoadingEvent event) {
        // Only the finishing event of a successful load is acted on; the start event and failed
        // loads are ignored.
        if (event.isStart() || !event.isSuccess())
            return;

        // Each call returns at once when the project has no module of that kind.
        load(project.getModuleOrNull(Module.Web.class), webAppPropertiesLoader);
        load(project.getModuleOrNull(Module.Desktop.class), desktopAppPropertiesLoader);
    }

    /**
     * Reads the cuba.menuConfig list and loads each named file in order; every file that exists
     * replaces the module's menu config, so with several files the last existing one stays
     * attached, and one MenuConfigLoadedEvent is posted per file loaded.
     */
    public void load(@Nullable Module module, AbstractAppPropertiesLoader appPropertiesLoader) {
        if (module == null) return;
        log.debug("Loading menu configuration of the {} module", module.getName());

        List<String> configProps = appPropertiesLoader.getProperties("cuba.menuConfig");
        if (configProps.isEmpty()) {
            log.warn("cuba.menuConfig property is empty");
            return;
        }
        if (configProps.size() > 1) {
            log.debug("Found several menu config files for {} module", module.getName());
        }

        for (String fileName : configProps) {
            // Null or empty entries and names whose resolved path does not exist are skipped
            // without error.
            if (Strings.isNullOrEmpty(fileName)) continue;
            Path path = module.getReferencePath(fileName);
            if (!Files.exists(path)) continue;
            Path realPath;
            try {
                // The real path is kept so later writes from onMenuConfigChange go to the resolved
                // file; a failure here aborts the remaining files with an unchecked exception.
                realPath = path.toRealPath();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            String xml = StudioFiles.readString(realPath);
            MenuConfig menuConfig = new MenuConfig(module, realPath, fileName, xml, null);
            // The item tree is built from the XML before the config is attached, so listeners of
            // the loaded event see a parsed tree.
            xmlParser.xmlToTree(menuConfig);
            module.setMenuConfig(menuConfig);

            eventEngine.post(new MenuConfigLoadedEvent(module));
        }
    }

    /**
     * Picks the loader from the module type; a module that is neither Web nor Desktop makes
     * getAppPropertiesLoader throw IllegalArgumentException.
     */
    public void load(Module module) {
        load(module, getAppPropertiesLoader(module));
    }

    @Subscribe
    public void onFileChange(FileChangeEvent event) {
        // The reload is not done on this call; it is wrapped in a MenuFileReloadTask and executed
        // through the project's app lock.
        project.getAppLock().execute(new MenuFileReloadTask(this, event));
    }

    @Subscribe
    public void onWebModuleSelection(WebModuleSelectionEvent event) {
        Module module = project.getModuleOrNull(Module.Web.class);
        if (module != null) {
            load(module, webAppPropertiesLoader);
        }
    }

    @Subscribe
    public void onDesktopModuleSelection(DesktopModuleSelectionEvent event) {
        Module module = project.getModuleOrNull(Module.Desktop.class);
        if (module != null) {
            load(module, desktopAppPropertiesLoader);
            // load already posts one event per file it loaded; this posts one more even when no
            // file was found.
            eventEngine.post(new MenuConfigLoadedEvent(module));
        }
    }

    public AbstractAppPropertiesLoader getAppPropertiesLoader(Module module) {
        if (module instanceof Module.Web) {
            return webAppPropertiesLoader;
        } else if (module instanceof Module.Desktop) {
            return desktopAppPropertiesLoader;
        } else {
            throw new IllegalArgumentException("Unsupported module for editing menu config: " + module.getName());
        }
    }

    @Subscribe
    public void onProjectChange(ProjectChangeEvent event) {
        // When the gui flag is switched off, every screen of a Gui module is taken out of both the
        // Web and Desktop menus; a module the project lacks is skipped inside
        // removeScreenFromMenuConfig.
        if (event.getChanges().isChanged("gui")
                && !project.isGui()) {
            project.getScreens().stream()
                    .filter(scr -> scr.getModule() instanceof Module.Gui)
                    .forEach(scr -> {
                        removeScreenFromMenuConfig(scr, project.getModuleOrNull(Module.Web.class));
                        removeScreenFromMenuConfig(scr, project.getModuleOrNull(Module.Desktop.class));
                    });
        }
    }

    @Subscribe
    public void onMenuConfigChange(MenuConfigChangeEvent event) {
        // Only XML changes are written, to the real path resolved at load time.
        if (event.getChanges().isChanged("xml")) {
            MenuConfig menuConfig = event.getObject();
            fileProc.writeString(menuConfig.getRealPath(), menuConfig.getXml());
        }
    }

    @Subscribe
    public void onScreenChange(ScreenChangeEvent event) {
        Changes changes = event.getChanges();
        // The rename runs before the module check so the tree already holds the new id when
        // removal searches it by the screen's current id.
        if (changes.isChanged("id")) {
            updateScreenInMenuConfig(event.getObject(), changes);
        }
        if (changes.isChanged("module")) {
            removeScreenFromMenuConfigOnModuleChange(event.getObject(), changes);
        }
    }

    @Subscribe
    public void onScreenRemove(ScreenRemoveEvent event) {
        removeScreenFromMenuConfig(event.getScreen());
    }

    @SuppressWarnings("unchecked")
    private void updateScreenInMenuConfig(Screen screen, Changes changes) {
        Set<Module> screenMenuModules = getScreenMenuModules(screen);

        for (Module screenMenuModule : screenMenuModules) {
            MenuConfig menuConfig = screenMenuModule.getMenuConfig();
            // modules without a loaded menu config have nothing to update
            if (menuConfig == null) continue;
            MenuConfigChangeEvent menuConfigChangeEvent = new MenuConfigChangeEvent(menuConfig, this);

            replaceMenuItemId(menuConfig.getRoot(),
                    (String) changes.getPrev("id"),
                    (String) changes.getCurr("id"));
            xmlParser.treeToXml(menuConfig);

            menuConfigChangeEvent.collectChanges();
            eventEngine.post(menuConfigChangeEvent);
        }
    }

    /**
     * Web to Desktop or back removes the item from the old module's menu; Gui to Web removes it
     * from the Desktop menu because the screen still belongs in Web, and Gui to Desktop removes it
     * from Web; any other move, such as Web to Gui, removes nothing.
     */
    private void removeScreenFromMenuConfigOnModuleChange(Screen screen, Changes changes) {
        Module prev = (Module) changes.getPrev("module");
        Module curr = (Module) changes.getCurr("module");
        if ((prev instanceof Module.Web && curr instanceof Module.Desktop)
                || (prev instanceof Module.Desktop && curr instanceof Module.Web)) {
            removeScreenFromMenuConfig(screen, prev);
        } else if (prev instanceof Module.Gui) {
            if (curr instanceof Module.Web) {
                removeScreenFromMenuConfig(screen, project.getModuleOrNull(Module.Desktop.class));
            } else if (curr instanceof Module.Desktop) {
                removeScreenFromMenuConfig(screen, project.getModuleOrNull(Module.Web.class));
            }
        }
    }

    /**
     * A Gui screen belongs in the menu of every Web and Desktop module of the project; any other
     * screen only in its own module's menu.
     */
    private Set<Module> getScreenMenuModules(Screen screen) {
        Module module = screen.getModule();
        Set<Module> screenMenuModules = new HashSet<>();
        if (module instanceof Module.Gui) {
            for (Module projectModule : project.getModules()) {
                if (projectModule instanceof Module.Web
                        || projectModule instanceof Module.Desktop) {
                    screenMenuModules.add(projectModule);
                }
            }
        } else {
            screenMenuModules.add(module);
        }
        return screenMenuModules;
    }

    /**
     * Walks the whole tree, root included; with prev "a" and new "b", an item whose id is "a" gets
     * id "b", and a screen item whose screen is "a" also has its screen set to "b", each field
     * checked on its own.
     */
    private void replaceMenuItemId(MenuItem menuItem, String prevScreenId, String newScreenId) {
        if (prevScreenId.equals(menuItem.getId())) {
            menuItem.setId(newScreenId);
        }
        if (menuItem instanceof MenuScreenItem
                && prevScreenId.equals(((MenuScreenItem) menuItem).getScreen())) {
            ((MenuScreenItem) menuItem).setScreen(newScreenId);
        }
        for (MenuItem item : menuItem.getSubmenus()) {
            replaceMenuItemId(item, prevScreenId, newScreenId);
        }
    }

    private void removeScreenFromMenuConfig(Screen screen) {
        Set<Module> screenMenuModules = getScreenMenuModules(screen);

        for (Module screenMenuModule : screenMenuModules) {
            removeScreenFromMenuConfig(screen, screenMenuModule);
        }
    }

    private void removeScreenFromMenuConfig(Screen screen, @Nullable Module screenMenuModule) {
        if (screenMenuModule == null) return;
        MenuConfig menuConfig = screenMenuModule.getMenuConfig();
        if (menuConfig == null) return;
        MenuConfigChangeEvent menuConfigChangeEvent = new MenuConfigChangeEvent(menuConfig, this);

        // Items are matched by item identifier and only the first match is removed, so a screen
        // listed twice in one menu loses just one entry per call.
        MenuItem menuItem = findMenuItem(menuConfig.getRoot(), screen.getId());
        if (menuItem != null) {
            menuItem.getParent().getSubmenus().remove(menuItem);
            // XML is regenerated and an event posted only when an item was actually removed.
            xmlParser.treeToXml(menuConfig);
            menuConfigChangeEvent.collectChanges();
            eventEngine.post(menuConfigChangeEvent);
        }
    }

    /**
     * Pre-order depth-first search returning the first node whose identifier equals searchedId, or
     * null when no node in the subtree matches.
     */
    private MenuItem findMenuItem(MenuItem menuItem, String searchedId) {
        if (menuItem.getItemIdentifier().equals(searchedId)) {
            return menuItem;
        }

        for (MenuItem subItem : menuItem.getSubmenus()) {
            MenuItem result = findMenuItem(subItem, searchedId);
            if (result != null) {
                return result;
            }
        }
        return null;
    }
}
