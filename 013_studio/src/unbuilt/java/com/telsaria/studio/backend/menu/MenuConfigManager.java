/*
 * Loads the menu configurations of the web and desktop modules and keeps them in step with events
 * on the event bus, having registered itself in the constructor. After a successful base-source
 * load, it reads each file listed under cuba.menuConfig in the module's store, parses it into a
 * ModuleFile tree through the converter and posts a ContextRef. Screen rename and removal events
 * edit the affected modules' trees, regenerate the XML through the converter and post a ZoneEvent.
 * A ZoneEvent whose xml changed is written to disk, and file change events are wrapped in a reload
 * task and passed to the application lock.
 */
package com.telsaria.studio.backend.menu;

import com.google.common.base.Strings;
import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.config.AppMenuConfigStore;
import com.telsaria.studio.backend.config.ConfigSource;
import com.telsaria.studio.backend.config.GuiModuleConfig;
import com.telsaria.studio.backend.EventHub;
import com.telsaria.studio.backend.ProjectFileManager;
import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.LocalizationManager;
import com.telsaria.studio.common.events.ZoneEvent;
import com.telsaria.studio.common.events.ContextRef;
import com.telsaria.studio.common.events.ViewToggleEvent;
import com.telsaria.studio.common.events.ViewEntry;
import com.telsaria.studio.common.events.LoadBaseSourcesEvent;
import com.telsaria.studio.common.events.BeanChangeTracker;
import com.telsaria.studio.common.events.ObjectHolder;
import com.telsaria.studio.common.events.FileChangeEvent;
import com.telsaria.studio.common.model.ModuleFile;
import com.telsaria.studio.common.model.MenuItem;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.DesktopModule;
import com.telsaria.studio.common.model.GuiModule;
import com.telsaria.studio.common.model.WebModule;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MenuConfigManager {

    private Logger log = LoggerFactory.getLogger(getClass());

    Project appContext;
    private AppMenuConfigStore projectMenuStore;
    private GuiModuleConfig moduleMenuStore;
    private ProjectFileManager fileStorage;
    private LocalizationManager settings;
    private MenuXmlConverter converter;
    private EventHub eventBus;

    public MenuConfigManager(
            Project appContext,
            EventHub eventBus,
            AppMenuConfigStore projectMenuStore,
            GuiModuleConfig moduleMenuStore,
            ProjectFileManager fileStorage,
            LocalizationManager settings,
            MenuXmlConverter converter) {
        this.appContext = appContext;
        this.projectMenuStore = projectMenuStore;
        this.moduleMenuStore = moduleMenuStore;
        this.fileStorage = fileStorage;
        this.settings = settings;
        this.converter = converter;
        this.eventBus = eventBus;

        // Registering in the constructor means the @Subscribe methods receive events as soon as
        // the object exists, before init runs.
        eventBus.register(this);
    }

    @PostConstruct
    public void init() {
    }

    // Used for initial loading.
    @Subscribe
    public void onAppReady(final LoadBaseSourcesEvent event) {
        if (event.isFailed() || !event.getSuccess()) return;

        // Web modules read from projectMenuStore and desktop modules from moduleMenuStore, the
        // same mapping that getMenuConfigStore applies.
        loadMenuConfig(appContext.findModule(WebModule.class), projectMenuStore);
        loadMenuConfig(appContext.findModule(DesktopModule.class), moduleMenuStore);
    }

    /**
     * A null module is a no-op. Each listed path is resolved against the module's sources, and
     * missing files are skipped. Every existing file replaces the module's menu config, so with
     * several files the last existing one stays set, while a ContextRef is posted for each file.
     */
    private void loadMenuConfig(@Nullable final Module module, ConfigSource configSource) {
        if (module == null) return;

        log.debug("Loading menu configuration of the {} module", module.getName());

        final List<String> menuConfigs = configSource.getValues("cuba.menuConfig");

        if (menuConfigs.isEmpty()) {
            log.warn("cuba.menuConfig property is empty");
            return;
        }

        if (menuConfigs.size() > 1) {
            log.debug("Found several menu config files for {} module", module.getName());
        }

        for (String menuConfig : menuConfigs) {
            if (Strings.isNullOrEmpty(menuConfig)) continue;
            final Path realPath = module.resolveSrcPath(menuConfig);
            if (!Files.exists(realPath)) {
                continue;
            }
            final Path file;
            try {
                file = realPath.toRealPath();
            } catch (IOException e) {
                // A failure to resolve the real path is rethrown unchecked and stops loading the
                // remaining files.
                throw new RuntimeException(e);
            }
            final String xml = FileUtils2.readFileAsString(file);

            ModuleFile menuFile = new ModuleFile(module, file, menuConfig, xml, null);
            converter.loadMenuTree(menuFile);
            module.setMenuConfig(menuFile);

            eventBus.post((new ContextRef(module)));
        }
    }

    /**
     * Throws IllegalArgumentException for modules that are neither web nor desktop.
     */
    public void reloadMenuConfig(Module module) {
        loadMenuConfig(module, getMenuConfigStore(module));
    }

    @Subscribe
    public void onFileChanged(final FileChangeEvent event) {
        appContext.getAppLock().execute(new MenuConfigReloadTask(this, event));
    }

    @Subscribe
    public void onModuleChanged(ObjectHolder moduleHolder) {
        // Whatever the holder contains, this reloads the desktop module's menu. It posts one more
        // ContextRef on top of those loadMenuConfig already posts.
        Module root = appContext.findModule(DesktopModule.class);
        if (root != null) {
            loadMenuConfig(root, moduleMenuStore);
            eventBus.post(new ContextRef(root));
        }
    }

    private ConfigSource getMenuConfigStore(Module module) {
        if (module instanceof WebModule) {
            return projectMenuStore;
        } else if (module instanceof DesktopModule) {
            return moduleMenuStore;
        } else {
            throw new IllegalArgumentException("Unsupported module for editing menu config: " + module.getName());
        }
    }

    @Subscribe
    public void onMenuConfigChanged(ZoneEvent event) {
        // Only changes to the xml property are written; other changes are ignored here.
        if (event.getChanges().isChanged("xml")) {
            // Menu model has changed. Write xml content to file.
            ModuleFile menuFile = event.getObject();
            fileStorage.writeFile(menuFile.getRealPath(), menuFile.getXml());
        }
    }

    @Subscribe
    public void onMenuItemUpdated(ViewToggleEvent event) {
        BeanChangeTracker changes = event.getChanges();
        if (changes.isChanged("id")) {
            updateMenuItemId(event.getObject(), changes);
        }
    }

    @Subscribe
    public void onMenuItemRemoved(ViewEntry event) {
        removeMenuItem(event.getView());
    }

    /**
     * For each affected module, the ZoneEvent is created before the tree is renamed and is reset
     * after the XML is regenerated. It is then posted, and onMenuConfigChanged writes the file
     * when xml is reported as changed.
     */
    private void updateMenuItemId(Screen screen, BeanChangeTracker changes) {
        for (Module module : getAffectedModules(screen)) {
            ModuleFile config = module.getMenuConfig();
            ZoneEvent evt = new ZoneEvent(config, this);
            renameMenuItem(config.getRoot(),
                    (String) changes.getPrevValue("id"),
                    (String) changes.getCurrValue("id"));
            converter.saveMenuConfig(config);
            evt.reset();
            eventBus.post(evt);
        }
    }

    /**
     * A screen in a GuiModule affects every web and desktop module in the project; any other
     * screen affects only its own module.
     */
    private Set<Module> getAffectedModules(Screen screen) {
        Module module = screen.getModule();
        Set<Module> affected = new HashSet<>();
        if (module instanceof GuiModule) {
            for (Module m : appContext.getModules()) {
                if (m instanceof WebModule || m instanceof DesktopModule) {
                    // menu of these modules can be affected
                    affected.add(m);
                }
            }
        } else {
            affected.add(module);
        }
        return affected;
    }

    /**
     * Recursive, so every item with the old id is renamed, including the root and nested items.
     */
    private void renameMenuItem(MenuItem menuItem, String oldId, String newId) {
        if (oldId.equals(menuItem.getId())) {
            menuItem.setId(newId);
        }
        for (MenuItem submenu : menuItem.getSubmenus()) {
            renameMenuItem(submenu, oldId, newId);
        }
    }

    /**
     * Only the first item found with the screen's id is removed in each module, and the event is
     * posted only when an item was actually removed.
     */
    private void removeMenuItem(Screen screen) {
        for (Module module : getAffectedModules(screen)) {
            ModuleFile config = module.getMenuConfig();
            ZoneEvent evt = new ZoneEvent(config, this);
            MenuItem item = findMenuItem(config.getRoot(), screen.getId());
            if (item != null) {
                item.getParent().getSubmenus().remove(item);
                converter.saveMenuConfig(config);
                evt.reset();
                eventBus.post(evt);
            }
        }
    }

    /**
     * Searches depth-first, checking each item before its submenus, and returns the first match,
     * or null when none is found.
     */
    private MenuItem findMenuItem(MenuItem root, String id) {
        if (root.getId().equals(id)) {
            return root;
        } else {
            for (MenuItem item : root.getSubmenus()) {
                MenuItem res = findMenuItem(item, id);
                if (res != null) {
                    return res;
                }
            }
        }
        return null;
    }
}
