/*
 * Keeps the menu config of each web and desktop module in step with its XML files and with screen
 * edits, driven entirely by event-bus subscriptions. When a project opens successfully, it reads
 * every listed config file for both modules, passes each one to the merger, attaches it to the
 * module and posts a ModelBox. File change events are wrapped in a reload task and handed to the
 * app lock. Screen id changes and deletions are applied to the in-memory menu tree of each
 * affected module, saved through the merger and posted as a committed SimpleTracked. Whenever a
 * SimpleTracked reports an xml change, the config is written back to disk.
 */
package com.telsaria.studio.backend.menu;

import com.google.common.base.Strings;
import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.ManagedFileOperations;
import com.telsaria.studio.backend.ProjectEventBus;
import com.telsaria.studio.backend.config.AppProperties;
import com.telsaria.studio.backend.config.DesktopAppProperties;
import com.telsaria.studio.backend.config.PropertySource;
import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.LocalizationManager;
import com.telsaria.studio.common.events.AnnotatedValueBox;
import com.telsaria.studio.common.events.ChangeSet;
import com.telsaria.studio.common.events.EntityRequest;
import com.telsaria.studio.common.events.EntityValidationHolder;
import com.telsaria.studio.common.events.FileChangeEvent;
import com.telsaria.studio.common.events.ModelBox;
import com.telsaria.studio.common.events.ProjectOpenedEvent;
import com.telsaria.studio.common.events.SimpleTracked;
import com.telsaria.studio.common.model.AppModule;
import com.telsaria.studio.common.model.DesktopModule;
import com.telsaria.studio.common.model.GuiModule;
import com.telsaria.studio.common.model.MenuConfig;
import com.telsaria.studio.common.model.MenuItem;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.ScreenDescriptor;
import com.telsaria.studio.common.model.ScreenMenuItem;
import com.telsaria.studio.common.model.WebModule;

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

public class MenuConfigLoader {

    private Logger log = LoggerFactory.getLogger(getClass());

    Project app;
    private AppProperties globalConfigs;
    /**
     * Property source used for the desktop module, while globalConfigs serves the web module, as
     * selectConfig maps them.
     */
    private DesktopAppProperties moduleConfigs;
    private ManagedFileOperations fileWriter;
    private LocalizationManager menuRegistry;
    private MenuXmlMerger menuConfigStore;
    private ProjectEventBus eventBus;

    public MenuConfigLoader(Project app, ProjectEventBus eventBus, AppProperties globalConfigs, DesktopAppProperties moduleConfigs, ManagedFileOperations fileWriter, LocalizationManager menuRegistry, MenuXmlMerger menuConfigStore) {
        this.app = app;
        this.globalConfigs = globalConfigs;
        this.moduleConfigs = moduleConfigs;
        this.fileWriter = fileWriter;
        this.menuRegistry = menuRegistry;
        this.menuConfigStore = menuConfigStore;
        this.eventBus = eventBus;
        // Registering in the constructor makes the handlers live as soon as the object exists, and
        // destroy unregisters them.
        eventBus.register(this);
    }

    @PostConstruct
    public void init(){
    }

    @PreDestroy
    public void destroy(){
        eventBus.unregister(this);
    }

    @Subscribe
    public void onStartupEvent(ProjectOpenedEvent event){
        // Cancelled or failed opens load nothing, and the web module always reads from
        // globalConfigs while the desktop module reads from moduleConfigs.
        if (!event.isCancelled() && event.isSuccessful()){
            loadMenuConfig(app.getModule(WebModule.class), globalConfigs);
            loadMenuConfig(app.getModule(DesktopModule.class), moduleConfigs);
        }
    }

    private void loadMenuConfig(@Nullable AppModule module, PropertySource config){
        if (module == null){
            return;
        }

        Path configPath;

        log.debug("Loading menu configuration of the {} module", module.getName());

        // The property may list several files, and each existing one is loaded in turn; since each
        // call to setMenuConfig replaces the previous one, the last existing file wins, e.g. with
        // a.xml and b.xml both present, both reach loadMenu and two ModelBox events are posted,
        // but b.xml stays attached.
        List<String> configs = config.getList("cuba.menuConfig");
        if (configs.isEmpty()) {
            log.warn("cuba.menuConfig property is empty");
            return;
        }

        if (configs.size() > 1){
            log.debug("Found several menu config files for {} module", module.getName());
        }

        for (String cfgName : configs) {
            // Blank entries, and names whose resolved source path does not exist, are skipped
            // without failing the load.
            if (Strings.isNullOrEmpty(cfgName)) {
                continue;
            }

            Path path = module.resolveSrcPath(cfgName);
            if (!Files.exists(path)) {
                continue;
            }

            try {
                // The real path is stored because file events are later matched against it with
                // equals, and an IOException here aborts the whole load as an unchecked exception.
                configPath = path.toRealPath();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }

            String xml = FileUtils2.readFile(configPath);
            MenuConfig menu = new MenuConfig(module, configPath, cfgName, xml, null);
            menuConfigStore.loadMenu(menu);
            module.setMenuConfig(menu);

            eventBus.post(new ModelBox(module));
        }
    }

    /**
     * The property source is chosen from the module type, so a module that is neither web nor
     * desktop makes selectConfig throw IllegalArgumentException.
     */
    public void reloadMenuConfig(AppModule module){
        loadMenuConfig(module, selectConfig(module));
    }

    @Subscribe
    public void onAppUnlocked(final FileChangeEvent event) {
        // This handler only wraps the event, and the reload itself runs when the app lock executes
        // the task.
        app.getAppLock().execute(new MenuReloadTask(this, event));
    }

    @Subscribe
    public void onProjectReloaded(AnnotatedValueBox event){
        // Only the desktop module is reloaded here, and one more ModelBox is posted after any that
        // loadMenuConfig posts per file, so listeners get at least one even when no file was
        // loaded.
        AppModule desktop = app.getModule(DesktopModule.class);
        if (desktop != null) {
            loadMenuConfig(desktop, moduleConfigs);
            eventBus.post(new ModelBox(desktop));
        }
    }

    private PropertySource selectConfig(AppModule module){
        if (module instanceof WebModule){
            return globalConfigs;
        } else if (module instanceof DesktopModule){
            return moduleConfigs;
        } else {
            throw new IllegalArgumentException("Unsupported module for editing menu config: " + module.getName());
        }
    }

    @Subscribe
    public void onMenuConfigChanged(SimpleTracked event){
        // Changes to other properties are ignored, and the xml is written to the config's real
        // path.
        if (event.getChanges().isChanged("xml")){
            MenuConfig config = event.getModel();
            fileWriter.writeFile(config.getRealPath(), config.getXml());
        }
    }

    @Subscribe
    public void onItemPropertyChanged(EntityRequest event) {
        final ChangeSet changeSet = event.getChanges();
        // Only id changes are handled, and the old id is renamed to the new one in the menu tree
        // of every module that resolveModules returns.
        if (changeSet.isChanged("id")) {
            updateItemIds(event.getScreen(), changeSet);
        }
    }

    @Subscribe
    public void onMenuItemDeleted(EntityValidationHolder event){
        removeItem(event.getScreen());
    }

    private void updateItemIds(ScreenDescriptor parent, ChangeSet changeSet) {
        Set<AppModule> modules = resolveModules(parent);

        for (AppModule module : modules) {
            final MenuConfig config = module.getMenuConfig();
            if (config == null) {
                continue;
            }
            // Here the event is committed and posted even if no item matched the old id, unlike
            // removeItem, which posts only when an item was found.
            SimpleTracked eventModel = new SimpleTracked(config, this);
            // renameItem calls equals on the old id, so the change set must carry a non-null old
            // id.
            renameItem(config.getRoot(), (String) changeSet.getOldValue("id"), (String) changeSet.getNewValue("id"));
            menuConfigStore.saveMenu(config);
            eventModel.commit();
            eventBus.post(eventModel);
        }
    }

    private Set<AppModule> resolveModules(ScreenDescriptor parent) {
        AppModule module = parent.getModule();
        Set<AppModule> modules = new HashSet<>();
        // For a screen of a GuiModule, every web and desktop module in the project is collected,
        // and otherwise only the screen's own module is collected.
        if (module instanceof GuiModule){
            for (AppModule m : app.getModules()) {
                if (m instanceof WebModule || m instanceof DesktopModule) {
                    modules.add(m);
                }
            }
        } else {
            modules.add(module);
        }
        return modules;
    }

    /**
     * Depth-first over the whole tree, an item whose id matches is renamed and a screen item whose
     * screen reference matches is repointed, so one item can change twice, e.g. with oldId "a", an
     * item with id "a" and screen "a" ends with both set to newId.
     */
    private void renameItem(MenuItem parent, String oldId, String newId) {
        if (oldId.equals(parent.getId())){
            parent.setId(newId);
        }
        if (parent instanceof ScreenMenuItem && oldId.equals(((ScreenMenuItem) parent).getScreen())){
            ((ScreenMenuItem) parent).setScreen(newId);
        }
        for (MenuItem subMenu : parent.getSubmenus()) {
            renameItem(subMenu, oldId, newId);
        }
    }

    private void removeItem(ScreenDescriptor currentItem) {
        Set<AppModule> modules = resolveModules(currentItem);

        for (AppModule module : modules) {
            final MenuConfig config = module.getMenuConfig();
            if (config == null) {
                continue;
            }
            SimpleTracked eventModel = new SimpleTracked(config, this);
            // Items are matched against the screen's id by their item identifier, and when nothing
            // matches, the config is neither saved nor posted.
            MenuItem menuItem = findItem(config.getRoot(), currentItem.getId());
            if(menuItem != null) {
                // Detaching the item from its parent's submenus removes its whole subtree with it.
                menuItem.getParent().getSubmenus().remove(menuItem);
                menuConfigStore.saveMenu(config);
                eventModel.commit();
                eventBus.post(eventModel);
            }
        }
    }

    /**
     * Pre-order search that checks a node before its children and returns the first item whose
     * identifier equals menuId, or null when none does.
     */
    private MenuItem findItem(MenuItem parent, String menuId) {
        if (parent.getItemIdentifier().equals(menuId)) {
            return parent;
        } else {
            for (MenuItem subMenu : parent.getSubmenus()) {
                MenuItem menuItem = findItem(subMenu, menuId);
                if (menuItem != null) {
                    return menuItem;
                }
            }
            return null;
        }
    }
}
