/*
 * Keeps each module's in-memory menu tree and its menu XML files in step by reacting to event-bus
 * events. On app start, and again when the web module loads, it reads the files listed in the
 * module's cuba.menuConfig property, has the XML mapper build the tree, and stores the config on
 * the module. File changes go to the app lock as a MenuConfigReloader task. Screen renames and
 * removals edit the trees, the mapper rewrites the XML text, and a change event is posted that
 * this class itself handles by writing that text to storage.
 */
package com.telsaria.studio.backend.menu;

import com.google.common.base.Strings;
import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.FileStorage;
import com.telsaria.studio.backend.StudioEventBus;
import com.telsaria.studio.backend.config.CoreModuleConfig;
import com.telsaria.studio.backend.config.ModuleConfig;
import com.telsaria.studio.backend.config.WebModuleConfig;
import com.telsaria.studio.common.ConfigLoader;
import com.telsaria.studio.common.FileHelper;
import com.telsaria.studio.common.event.AppStateChangedEvent;
import com.telsaria.studio.common.event.FileChangedEvent;
import com.telsaria.studio.common.event.MenuConfigChangedEvent;
import com.telsaria.studio.common.event.MenuConfigLoadedEvent;
import com.telsaria.studio.common.event.PropertyChanges;
import com.telsaria.studio.common.event.ScreenChangedEvent;
import com.telsaria.studio.common.event.ScreenRemovedEvent;
import com.telsaria.studio.common.event.WebModuleLoadedEvent;
import com.telsaria.studio.common.model.AppModule;
import com.telsaria.studio.common.model.CoreModule;
import com.telsaria.studio.common.model.MenuConfig;
import com.telsaria.studio.common.model.MenuItem;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.common.model.SharedModule;
import com.telsaria.studio.common.model.StudioApp;
import com.telsaria.studio.common.model.WebModule;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;
import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides interaction with menu.xml files.
 * App loads menu config from file on changes in file`s content automatically.
 */
public class MenuConfigManager {

    private Logger log = LoggerFactory.getLogger(getClass());

    StudioApp app;

    private CoreModuleConfig coreConfig;
    private WebModuleConfig webConfig;

    private FileStorage fileStorage;

    private ConfigLoader configLoader;

    private MenuConfigXmlMapper xmlMapper;

    private StudioEventBus eventBus;

    public MenuConfigManager(StudioApp app,
                             StudioEventBus eventBus,
                             CoreModuleConfig coreConfig,
                             WebModuleConfig webConfig,
                             FileStorage fileStorage,
                             ConfigLoader configLoader,
                             MenuConfigXmlMapper xmlMapper) {
        this.app = app;
        this.coreConfig = coreConfig;
        this.webConfig = webConfig;
        this.fileStorage = fileStorage;
        this.configLoader = configLoader;
        this.xmlMapper = xmlMapper;
        this.eventBus = eventBus;

        // Registration comes after every field is assigned, so any handler the bus calls finds its
        // collaborators set.
        eventBus.register(this);
    }

    @PostConstruct
    public void init() {
    }

    @Subscribe
    public void onAppStarted(AppStateChangedEvent event) {
        // Only a started state loads menus; a stopped state and any other state do nothing.
        if (event.isStopped())
            return;

        if (event.isStarted()) {
            // Core and web each read their own config store; a module absent from the app arrives
            // as null and is skipped inside loadMenuConfig.
            loadMenuConfig(app.getModule(CoreModule.class), coreConfig);
            loadMenuConfig(app.getModule(WebModule.class), webConfig);
        }
    }

    void loadMenuConfig(@Nullable AppModule module, ModuleConfig configStore) {
        if (module == null)
            return;

        log.debug("Loading menu configuration of the {} module", module.getName());

        List<String> menuConfigRoot = configStore.getListProperty("cuba.menuConfig");

        if (menuConfigRoot.isEmpty()) {
            log.warn("cuba.menuConfig property is empty");
            return;
        }

        if (menuConfigRoot.size() > 1) {
            log.debug("Found several menu config files for {} module", module.getName());
        }

        // Each existing file replaces the module's menu config in turn and posts its own loaded
        // event, so after the loop the module holds the last existing file in the list; blank
        // entries and missing files are skipped silently.
        for (String path : menuConfigRoot) {
            if (Strings.isNullOrEmpty(path)) {
                continue;
            }

            Path menuPath = module.resolvePath(path);

            if (Files.exists(menuPath)) {

                Path realMenuPath;
                try {
                    // The reloader compares file-change paths against this real path; an I/O
                    // failure here is rethrown unchecked and stops the whole load.
                    realMenuPath = menuPath.toRealPath();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }

                String xml = FileHelper.readFile(realMenuPath);

                MenuConfig menuConfig = new MenuConfig(module, realMenuPath, path, xml, null);
                // The tree is built before the config is set on the module and the event posted,
                // so listeners never see a config without a root.
                xmlMapper.loadMenuTree(menuConfig);
                module.setMenuConfig(menuConfig);

                eventBus.post(new MenuConfigLoadedEvent(module));
            }
        }
    }

    /**
     * Reloads the menu config of the given module.
     */
    public void reloadMenuConfig(AppModule module) {
        // Throws IllegalArgumentException, via configFor, for any module that is neither core nor
        // web.
        loadMenuConfig(module, configFor(module));
    }

    @Subscribe
    public void onMenuFileChanged(FileChangedEvent event) {
        // Every file change is queued on the app lock rather than run on the posting thread; the
        // reloader itself ignores paths that belong to no loaded menu.
        app.getAppLock().execute(new MenuConfigReloader(this, event));
    }

    @Subscribe
    public void onWebModuleLoaded(WebModuleLoadedEvent event) {
        AppModule module = app.getModule(WebModule.class);
        if (module != null) {
            loadMenuConfig(module, webConfig);
        }
    }

    ModuleConfig configFor(AppModule module) {
        if (module instanceof CoreModule) {
            return coreConfig;
        } else if (module instanceof WebModule) {
            return webConfig;
        } else {
            throw new IllegalArgumentException("Unsupported module for editing menu config: " + module.getName());
        }
    }

    @Subscribe
    public void onMenuConfigSaved(MenuConfigChangedEvent event) {
        // Only changes flagged as XML are persisted, writing the config's current XML text back to
        // the real path it was read from.
        if (event.getChanges().contains("xml")) {
            MenuConfig menuConfig = event.getTarget();
            fileStorage.write(menuConfig.getRealPath(), menuConfig.getXml());
        }
    }

    @Subscribe
    public void onMenuItemUpdated(ScreenChangedEvent event) {
        PropertyChanges attributes = event.getChanges();
        // Other screen property changes leave menus untouched.
        if (attributes.contains("id")) {
            applyIdChange(event.getTarget(), attributes);
        }
    }

    @Subscribe
    public void onMenuItemRemoved(ScreenRemovedEvent event) {
        removeMenuItem(event.getScreen());
    }

    private void applyIdChange(Screen screen, PropertyChanges attributes) {
        for (AppModule module : getModulesFor(screen)) {
            MenuConfig menuConfig = module.getMenuConfig();
            if (menuConfig == null) {
                continue;
            }
            // The event is made before the tree changes but marked as an XML change only after the
            // mapper has rewritten the XML, so the save handler writes the updated text.
            MenuConfigChangedEvent savedEvent = new MenuConfigChangedEvent(menuConfig, this);

            // Every item in the tree with the old id is renamed, not just the first.
            renameMenuItem(menuConfig.getRoot(), (String) attributes.getOldValue("id"), (String) attributes.getNewValue("id"));
            xmlMapper.saveMenuTree(menuConfig);

            savedEvent.markXmlChanged();
            eventBus.post(savedEvent);
        }
    }

    /**
     * A screen in a shared module can appear in both core and web menus, so both are returned; any
     * other screen maps to its own module only.
     */
    private Set<AppModule> getModulesFor(Screen screen) {
        AppModule module = screen.getModule();
        Set<AppModule> set = new HashSet<>();

        if (module instanceof SharedModule) {
            for (AppModule appModule : app.getModules()) {
                if (appModule instanceof CoreModule || appModule instanceof WebModule) {
                    set.add(appModule);
                }
            }
        } else {
            set.add(module);
        }

        return set;
    }

    private void renameMenuItem(MenuItem menuItem, String oldId, String newId) {
        // Visits the item itself and then its whole subtree depth-first.
        if (oldId.equals(menuItem.getId())) {
            menuItem.setId(newId);
        }

        for (MenuItem submenu : menuItem.getSubmenus()) {
            renameMenuItem(submenu, oldId, newId);
        }
    }

    private void removeMenuItem(Screen screen) {
        // Only the first matching item per tree is removed; a tree without the id posts no event
        // and is not rewritten.
        for (AppModule module : getModulesFor(screen)) {
            MenuConfig menuConfig = module.getMenuConfig();
            MenuConfigChangedEvent savedEvent = new MenuConfigChangedEvent(menuConfig, this);

            MenuItem menuItem = findMenuItem(menuConfig.getRoot(), screen.getId());

            if (menuItem != null) {
                menuItem.getParent().getSubmenus().remove(menuItem);

                xmlMapper.saveMenuTree(menuConfig);
                savedEvent.markXmlChanged();
                eventBus.post(savedEvent);
            }
        }
    }

    private MenuItem findMenuItem(MenuItem root, String id) {
        // Depth-first pre-order search: returns the first item with the id, or null if the subtree
        // has none.
        if (root.getId().equals(id)) {
            return root;
        }

        for (MenuItem submenu : root.getSubmenus()) {
            MenuItem menuItem = findMenuItem(submenu, id);

            if (menuItem != null) {
                return menuItem;
            }
        }

        return null;
    }
}
