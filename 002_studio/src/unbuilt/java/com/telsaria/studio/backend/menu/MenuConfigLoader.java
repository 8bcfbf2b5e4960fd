package com.telsaria.studio.backend.menu;

import com.google.common.base.Strings;
import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventBus;
import com.telsaria.studio.backend.ProjectFileWriter;
import com.telsaria.studio.backend.properties.ModuleProperties;
import com.telsaria.studio.backend.properties.AppProperties3;
import com.telsaria.studio.backend.properties.PropertySource;
import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.LocalizationManager;
import com.telsaria.studio.common.event.AppLockEvent;
import com.telsaria.studio.common.event.AppStartedEvent;
import com.telsaria.studio.common.event.ItemChangedEvent;
import com.telsaria.studio.common.event.ItemRemovedEvent;
import com.telsaria.studio.common.event.MenuConfigChangedEvent;
import com.telsaria.studio.common.event.MenuModuleChangedEvent;
import com.telsaria.studio.common.event.Parameters;
import com.telsaria.studio.common.event.ModulesChangedEvent;
import com.telsaria.studio.common.model.AggregateModule;
import com.telsaria.studio.common.model.AppModule;
import com.telsaria.studio.common.model.CoreModule;
import com.telsaria.studio.common.model.MenuConfig;
import com.telsaria.studio.common.model.MenuItem;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.ScreenMenuItem;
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
 * Component responsible for loading menu config from module and working with changes.
 * This includes processing events about changed menu items and
 * synchronizing them with MenuConfig.
 */
public class MenuConfigLoader {

    private Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Project, for which menu config is loaded
     */
    Project project;

    private AppProperties3 appProperties;
    private ModuleProperties moduleProperties;
    private ProjectFileWriter fileStore;

    private LocalizationManager context;

    /**
     * Store to track menu configs
     */
    private MenuConfigStore menuConfigStore;

    private EventBus eventBus;

    /**
     * Creates new instance and registers it at the event bus.
     *
     * @param project          project, for which menu config is loaded
     * @param eventBus         EventBus, which receives events about screens and menus
     * @param appProperties    properties used for the core module
     * @param moduleProperties properties used for the app module
     * @param fileStore        store, that saves menu file back to disk
     * @param context          localization manager
     * @param menuConfigStore  Store to track menu configs
     */
    public MenuConfigLoader(Project project,
                            EventBus eventBus,
                            AppProperties3 appProperties,
                            ModuleProperties moduleProperties,
                            ProjectFileWriter fileStore,
                            LocalizationManager context,
                            MenuConfigStore menuConfigStore) {
        this.project = project;

        this.appProperties = appProperties;
        this.moduleProperties = moduleProperties;
        this.fileStore = fileStore;
        this.context = context;
        this.menuConfigStore = menuConfigStore;
        this.eventBus = eventBus;

        // Registering in the constructor means events arrive as soon as the instance exists,
        // before init runs. Delivery stops only when destroy is called.
        eventBus.register(this);
    }

    @PostConstruct
    public void init() {
    }

    /**
     * Unsubscribes from EventBus
     */
    @PreDestroy
    public void destroy() {
        // Without this, the bus keeps delivering events to a loader that is being destroyed.
        eventBus.unregister(this);
    }

    /**
     * On such event, loads menu config from corresponding modules
     */
    @Subscribe
    public void onAppStarted(AppStartedEvent event) {

        // Menus are read only after a successful, completed load. A failed or not-loaded start
        // event is ignored.
        if (event.isFailed() || !event.isLoaded()) {
            return;
        }

        // read menu from each module
        loadMenuConfig(project.getModule(CoreModule.class), appProperties);
        loadMenuConfig(project.getModule(AppModule.class), moduleProperties);
    }

    /**
     * Loads menu config for concreteModule
     */
    private void loadMenuConfig(@Nullable Module concreteModule, PropertySource props) {
        // A project without this module kind has nothing to load, which is not treated as an
        // error.
        if (concreteModule == null) {
            return;
        }

        log.debug("Loading menu configuration of the {} module", concreteModule.getName());

        // The property may list several file names. Each is handled in list order.
        List<String> menuConfigNames = props.getValues("cuba.menuConfig");

        if (menuConfigNames.isEmpty()) {
            log.warn("cuba.menuConfig property is empty");
            return;
        }
        if (menuConfigNames.size() > 1) {
            log.debug("Found several menu config files for {} module", concreteModule.getName());
        }

        // Each existing file replaces the module's menu config, so the last existing name wins.
        // Every file is still added to the store and posts its own MenuModuleChangedEvent.
        for (String menuConfigName : menuConfigNames) {
            // Blank names and names that resolve to no existing file are skipped without a log
            // entry, unlike an empty property.
            if (Strings.isNullOrEmpty(menuConfigName)) {
                continue;
            }

            Path menuConfigPath = concreteModule.resolvePath(menuConfigName);
            if (!Files.exists(menuConfigPath)) {
                continue;
            }

            // load it
            Path realPath;
            // toRealPath resolves links, so the stored path names the actual file that
            // onMenuConfigChanged later overwrites. An I/O failure here aborts the whole load with
            // an unchecked exception.
            try {
                realPath = menuConfigPath.toRealPath();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            String realPathString = FileUtils2.toText(realPath);
            MenuConfig menuConfig = new MenuConfig(concreteModule, realPath, menuConfigName, realPathString, null);
            menuConfigStore.add(menuConfig);

            // assign it to module
            concreteModule.setMenuConfig(menuConfig);

            // notify that menu config is changed for that module
            eventBus.post(new MenuModuleChangedEvent(concreteModule));
        }
    }

    /**
     * Reloads menu config for concrete module from disk
     *
     * @param concreteModule Concrete module to reload menu config for
     */
    public void reloadMenuConfig(Module concreteModule) {
        // Modules other than core or app make propertiesFor throw IllegalArgumentException.
        loadMenuConfig(concreteModule, propertiesFor(concreteModule));
    }

    @Subscribe
    public void onAppLock(AppLockEvent event) {
        // Handling is delegated to an AppLockAction run through the project's app lock.
        project.getAppLock().execute(new AppLockAction(this, event));
    }

    @Subscribe
    public void onModulesChanged(ModulesChangedEvent event) {
        // Only the app module's menu is reloaded on module changes. The core module keeps its
        // current config.
        AppModule appModule = project.getModule(AppModule.class);
        if (appModule != null) {
            loadMenuConfig(appModule, moduleProperties);

            // notify that menu config is changed for that module
            eventBus.post(new MenuModuleChangedEvent(appModule));
        }
    }

    /**
     * Only core and app modules have a property source for menus. Any other module kind is
     * rejected.
     */
    private PropertySource propertiesFor(Module module) {
        if (module instanceof CoreModule) {
            return appProperties;
        } else if (module instanceof AppModule) {
            return moduleProperties;
        } else {
            throw new IllegalArgumentException("Unsupported module for editing menu config: " + module.getName());
        }
    }

    /**
     * When menu config changes, it updates file on disk
     */
    @Subscribe
    public void onMenuConfigChanged(MenuConfigChangedEvent event) {
        // Only changes that include "xml" are written to disk. Other menu config changes stay in
        // memory.
        if (event.getChanges().contains("xml")) {
            MenuConfig menuConfig = event.getMenuConfig();
            fileStore.write(menuConfig.getRealPath(), menuConfig.getXml());
        }
    }

    /**
     * Handles changed menu items and synchronizes menu tree with menu config
     */
    @Subscribe
    public void onMenuItemChanged(ItemChangedEvent event) {
        // One event can carry both an id rename and a module move. The rename is applied first.
        Parameters params = event.getChanges();
        if (params.contains("id")) {
            updateItemIds(event.getScreen(), params);
        }

        if (params.contains("module")) {
            updateModuleRefs(event.getScreen(), params);
        }
    }

    /**
     * Handles removal of menu items and synchronizes menu tree with menus config
     */
    @Subscribe
    public void onMenuItemRemoved(ItemRemovedEvent event) {
        removeFromModules(event.getScreen());
    }

    /**
     * For each module that may hold the screen, the whole menu tree is renamed. The store is then
     * updated and a completed change event is posted.
     */
    private void updateItemIds(Screen screen, Parameters params) {
        Set<Module> modules = modulesOf(screen);
        for (Module module : modules) {
            MenuConfig menuConfig = module.getMenuConfig();
            if (menuConfig == null) {
                continue;
            }
            // The event is created before the tree is edited and completed after the store update.
            // Once posted, it can reach onMenuConfigChanged on this same loader.
            MenuConfigChangedEvent event = new MenuConfigChangedEvent(menuConfig, this);

            renameItemId(menuConfig.getRoot(),
                    (String) params.getOldValue("id"),
                    (String) params.getNewValue("id")
            );

            menuConfigStore.update(menuConfig);
            event.complete();

            eventBus.post(event);
        }
    }

    private void updateModuleRefs(Screen screen, Parameters params) {
        Module oldModule = (Module) params.getOldValue("module");
        Module newModule = (Module) params.getNewValue("module");

        // A move between core and app drops the item from the module it left. A move out of an
        // aggregate drops it from the module that was not chosen. Any other combination, including
        // moves into an aggregate, changes nothing.
        if ((oldModule instanceof CoreModule && newModule instanceof AppModule)
                || (oldModule instanceof AppModule && newModule instanceof CoreModule)) {
            removeItem(screen, oldModule);
        } else if (oldModule instanceof AggregateModule) {
            if (newModule instanceof CoreModule) {
                removeItem(screen, project.getModule(AppModule.class));
            } else if (newModule instanceof AppModule) {
                removeItem(screen, project.getModule(CoreModule.class));
            }
        }
    }

    /**
     * Returns all modules, where screen may be registered
     */
    private Set<Module> modulesOf(Screen screen) {
        // A screen in an aggregate module may appear in both the core and the app menu, so both
        // modules are returned. Otherwise only the screen's own module is returned.
        Module m = screen.getModule();
        Set<Module> ms = new HashSet<>();
        if (m instanceof AggregateModule) {
            // able to deal with only CoreModule and AppModule inside Aggregate
            for (Module module : project.getModules()) {
                if (module instanceof CoreModule || module instanceof AppModule) {
                    ms.add(module);
                }
            }
        } else {
            ms.add(m);
        }
        return ms;
    }

    /**
     * Rewrites every match in the subtree, both as item id and as the screen of a ScreenMenuItem.
     * Recursion covers all submenus depth-first.
     */
    private void renameItemId(MenuItem item, String oldId, String newId) {
        if (oldId.equals(item.getId())) {
            item.setId(newId);
        }

        if (item instanceof ScreenMenuItem && oldId.equals(((ScreenMenuItem) item).getScreen())) {
            ((ScreenMenuItem) item).setScreen(newId);
        }

        for (MenuItem sub : item.getSubmenus()) {
            renameItemId(sub, oldId, newId);
        }
    }

    private void removeFromModules(Screen screen) {
        Set<Module> modules = modulesOf(screen);
        for (Module module : modules) {
            removeItem(screen, module);
        }
    }

    /**
     * A null module, such as a module kind the project lacks, is a no-op. So is a screen with no
     * item in the menu.
     */
    private void removeItem(Screen screen, @Nullable Module module) {

        if (module == null) {
            return;
        }

        MenuConfig menuConfig = module.getMenuConfig();
        if (menuConfig == null) {
            return;
        }
        MenuConfigChangedEvent event = new MenuConfigChangedEvent(menuConfig, this);

        // Only the first match in depth-first order is removed. Later items with the same
        // identifier stay in the menu.
        MenuItem screenItem = findItem(menuConfig.getRoot(), screen.getId());
        if (screenItem != null) {
            screenItem.getParent().getSubmenus().remove(screenItem);
            menuConfigStore.update(menuConfig);
            event.complete();

            eventBus.post(event);
        }
    }

    /**
     * Depth-first search that checks the node itself before its submenus. Returns null when no
     * identifier equals screenId.
     */
    private MenuItem findItem(MenuItem item, String screenId) {
        if (item.getItemIdentifier().equals(screenId)) {
            return item;
        }

        for (MenuItem sub : item.getSubmenus()) {
            MenuItem foundItem = findItem(sub, screenId);
            if (foundItem != null) {
                return foundItem;
            }
        }

        return null;
    }
}
