/*
 * Keeps the menu configuration model of the core and web modules in step with their files and with
 * edits, driven by events on the studio event bus. After a completed first start it reads each
 * module's menu file names from its property source, parses them into an item tree and attaches
 * the tree to the module. A changed menu file is reloaded under the project's exclusive lock.
 * Renames and removals of menu items are applied to the affected modules' trees, written back into
 * their XML by the mapper and announced with update events. Update events that carry an xml
 * attribute are then saved to disk here.
 */
package com.telsaria.studio.backend.menu;

import com.google.common.base.Strings;
import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.config.ModuleViewsSource;
import com.telsaria.studio.backend.config.AppPropertySource;
import com.telsaria.studio.backend.config.MenuConfigSource;
import com.telsaria.studio.backend.StudioEventBus;
import com.telsaria.studio.backend.MenuFileStore;
import com.telsaria.studio.common.PathKeys;
import com.telsaria.studio.common.event.MenuConfigUpdatedEvent;
import com.telsaria.studio.common.event.ModuleMenuChangedEvent;
import com.telsaria.studio.common.event.MenuItemSavedEvent;
import com.telsaria.studio.common.event.MenuItemRemovedEvent;
import com.telsaria.studio.common.event.AppStartedEvent;
import com.telsaria.studio.common.event.MenuItemAttributes;
import com.telsaria.studio.common.event.ModuleChangedEvent;
import com.telsaria.studio.common.event.MenuFileChangedEvent;
import com.telsaria.studio.common.model.CoreModule;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.ModuleMenuRef;
import com.telsaria.studio.common.model.XmlResource;
import com.telsaria.studio.common.model.MenuItem;
import com.telsaria.studio.common.model.MenuScreenItem;
import com.telsaria.studio.common.model.AppModule;
import com.telsaria.studio.common.model.ModuleViewConfig;
import com.telsaria.studio.common.model.AggregateModule;
import com.telsaria.studio.common.AppContext;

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

public class MenuConfigManager {

    private Logger logger = LoggerFactory.getLogger(getClass());

    Project app;
    private AppPropertySource coreSource;
    private ModuleViewsSource webSource;
    private MenuFileStore fileStore;
    private AppContext moduleRegistry;
    private MenuConfigXmlMapper xmlMapper;
    private StudioEventBus eventBus;

    public MenuConfigManager(Project app,
                             StudioEventBus eventBus,
                             AppPropertySource coreSource,
                             ModuleViewsSource webSource,
                             MenuFileStore fileStore,
                             AppContext moduleRegistry,
                             MenuConfigXmlMapper xmlMapper) {
        this.app = app;
        this.coreSource = coreSource;
        this.webSource = webSource;
        this.fileStore = fileStore;
        this.moduleRegistry = moduleRegistry;
        this.xmlMapper = xmlMapper;
        this.eventBus = eventBus;
        // Registering here makes the subscriber methods live as soon as the object is constructed;
        // destroy is the matching unregister.
        eventBus.register(this);
    }

    @PostConstruct
    public void init() {
    }

    @PreDestroy
    public void destroy() {
        eventBus.unregister(this);
    }

    @Subscribe
    public void onProjectLoaded(AppStartedEvent event) {
        // Restarts and starts that have not completed are ignored, so menus are loaded once, after
        // the first complete start.
        if (event.isRestart() || !event.isCompleted()) return;

        // Core loads before web. A project lacking either module passes null, which loadMenuConfig
        // ignores.
        loadMenuConfig(app.getModule(CoreModule.class), coreSource);

        loadMenuConfig(app.getModule(ModuleViewConfig.class), webSource);
    }

    /**
     * Each non-empty name that resolves to an existing file is parsed and attached to the module,
     * and a menu-changed event is posted per file. Each file replaces the previous one on the
     * module: with names [a.xml, b.xml] both present, the module ends up holding b.xml and two
     * events are posted.
     */
    void loadMenuConfig(@Nullable AppModule module, MenuConfigSource source) {
        if (module == null) return;

        logger.debug("Loading menu configuration of the {} module", module.getName());

        List<String> menuConfigNames = source.getValues("cuba.menuConfig");
        if (menuConfigNames.isEmpty()) {
            logger.warn("cuba.menuConfig property is empty");
            return;
        }

        if (menuConfigNames.size() > 1) {
            logger.debug("Found several menu config files for {} module", module.getName());
        }

        for (String fileName : menuConfigNames) {
            if (Strings.isNullOrEmpty(fileName)) continue;

            Path path = module.resolvePath(fileName);

            if (!Files.exists(path)) continue;

            Path realPath;
            try {
                realPath = path.toRealPath();
            } catch (IOException e) {
                // toRealPath can still fail after the existence check, for example if the file
                // vanishes in between. The unchecked rethrow aborts the remaining names.
                throw new RuntimeException(e);
            }

            // The key and the resource use the resolved real path, which is the path the reload
            // task compares change events against.
            String pathKey = PathKeys.keyOf(realPath);
            XmlResource menuConfig = new XmlResource(module, realPath, fileName, pathKey, null);

            // Init item list
            xmlMapper.buildMenuTree(menuConfig);

            // Put file model to module
            module.setMenuConfig(menuConfig);

            eventBus.post(new ModuleMenuChangedEvent(module));
        }
    }

    /**
     * Any module that is neither core nor web makes sourceFor throw IllegalArgumentException
     * before anything is loaded.
     */
    public void loadModuleMenu(AppModule module) {
        MenuConfigSource source = sourceFor(module);
        loadMenuConfig(module, source);
    }

    @Subscribe
    public void onFileChanged(MenuFileChangedEvent event) {
        MenuFileReloadTask task = new MenuFileReloadTask(this, event);
        // The reload runs through the project lock's runExclusive, so it does not overlap other
        // exclusive work on the project.
        app.getAppLock().runExclusive(task);
    }

    @Subscribe
    public void onModuleChanged(ModuleChangedEvent event) {
        // Any module change reloads only the web module's menu; the core menu is left as loaded.
        AppModule webModule = app.getModule(ModuleViewConfig.class);
        if (webModule != null) {
            loadMenuConfig(webModule, webSource);

            // This is posted even when no menu file was found, in addition to the per-file events
            // from loadMenuConfig.
            eventBus.post(new ModuleMenuChangedEvent(webModule));
        }
    }

    MenuConfigSource sourceFor(AppModule module) {
        if (module instanceof CoreModule)
            return coreSource;
        else if (module instanceof ModuleViewConfig)
            return webSource;
        else
            throw new IllegalArgumentException("Unsupported module for editing menu config: " + module.getName());
    }

    @Subscribe
    public void onMenuConfigChanged(MenuConfigUpdatedEvent event) {
        // Only updates whose attributes include xml write to disk, saving the resource's current
        // XML text at its real path.
        if (event.getAttributes().has("xml")) {
            // Update file
            XmlResource resource = event.getResource();
            fileStore.save(resource.getRealPath(), resource.getXml());
        }
    }

    @Subscribe
    public void onMenuItemSaved(MenuItemSavedEvent event) {
        MenuItemAttributes attributes = event.getAttributes();
        // Only a change of the id attribute is propagated to other references.
        if (attributes.has("id")) {
            renameMenuItems(event.getRef(), attributes);
        }
    }

    @Subscribe
    public void onMenuItemRemoved(MenuItemRemovedEvent event) {
        removeMenuItem(event.getRef());
    }

    /**
     * For each affected module, the update event is created before the tree is touched. Ids are
     * then replaced and the tree is written back into the XML. The event is posted only after
     * finish.
     */
    private void renameMenuItems(ModuleMenuRef ref, MenuItemAttributes attr) {
        for (AppModule module : modulesOf(ref)) {
            XmlResource menuConfig = module.getMenuConfig();

            MenuConfigUpdatedEvent updatedEvent = new MenuConfigUpdatedEvent(menuConfig, this);

            // replace all links to menu item ID with new ID
            // e.g. replace all screen elements with screen id of changed item
            replaceMenuId(menuConfig.getRoot(),
                    (String) attr.getOldValue("id"),
                    (String) attr.getNewValue("id"));

            // and save changes
            xmlMapper.writeMenuConfig(menuConfig);

            updatedEvent.finish();
            eventBus.post(updatedEvent);
        }
    }

    /**
     * An aggregate module stands for every core and web module in the project, so an edit through
     * it reaches each of them. Any other module maps to just itself.
     */
    private Set<AppModule> modulesOf(ModuleMenuRef ref) {
        AppModule module = ref.getModule();
        Set<AppModule> result = new HashSet<>();
        if (module instanceof AggregateModule) {
            for (AppModule studioModule : app.getModules()) {
                if (studioModule instanceof CoreModule
                        || studioModule instanceof ModuleViewConfig) {
                    result.add(studioModule);
                }
            }
        } else {
            result.add(module);
        }

        return result;
    }

    /**
     * A depth-first walk rewrites both item ids and screen references equal to oldId. Renaming
     * a-browse to b-browse therefore changes both attributes of an item with id and screen
     * a-browse, and also every item that opens that screen. oldId must not be null.
     */
    private void replaceMenuId(MenuItem root, String oldId, String newId) {

        if (oldId.equals(root.getId())) {
            root.setId(newId);
        }
        if ((root instanceof MenuScreenItem) && oldId.equals(((MenuScreenItem) root).getScreen())) {
            ((MenuScreenItem) root).setScreen(newId);
        }

        for (MenuItem item : root.getSubmenus()) {
            replaceMenuId(item, oldId, newId);
        }
    }

    /**
     * In each affected module, this removes the first item whose identifier equals the ref's id
     * from its parent's submenus. Modules where no such item is found are skipped and post no
     * event.
     */
    private void removeMenuItem(ModuleMenuRef ref) {

        for (AppModule module : modulesOf(ref)) {

            XmlResource menuConfig = module.getMenuConfig();

            MenuConfigUpdatedEvent updatedEvent = new MenuConfigUpdatedEvent(menuConfig, this);

            MenuItem item = findMenuItem(menuConfig.getRoot(), ref.getId());
            if (item == null) {
                continue;
            }

            // remove menu item from submenus
            item.getParent().getSubmenus().remove(item);

            // and save changes
            xmlMapper.writeMenuConfig(menuConfig);

            updatedEvent.finish();
            eventBus.post(updatedEvent);
        }
    }

    /**
     * A pre-order search on getItemIdentifier: the node itself is checked before its children, and
     * the first match wins. It returns null when nothing in the subtree matches.
     */
    private MenuItem findMenuItem(MenuItem parent, String itemId) {
        if (parent.getItemIdentifier().equals(itemId))
            return parent;

        for (MenuItem item : parent.getSubmenus()) {
            MenuItem result = findMenuItem(item, itemId);
            if (result != null)
                return result;
        }

        return null;
    }
}
