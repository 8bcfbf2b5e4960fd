/*
 * Keeps the menu configuration of the web and desktop modules in step with the project. It loads
 * the XML files listed under the cuba.menuConfig property into each module, and edits those menu
 * trees when screens are renamed, moved to another module or removed. The instance registers with
 * the event hub in its constructor and unregisters in destroy, so its handlers run only in
 * between. Loading reads each listed file, lets the writer build a tree, stores it on the module
 * and posts a FieldModelHolder. An edit changes the in-memory tree, regenerates XML with updateXml
 * and posts a DataModelEvent; when a DataModelEvent's tracker reports an "xml" change,
 * onMenuXmlChanged writes that XML to the file's real path.
 */
package com.telsaria.studio.backend.menu;

import com.google.common.base.Strings;
import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventHub;
import com.telsaria.studio.backend.ProjectFileService;
import com.telsaria.studio.backend.appprops.AppProperties2;
import com.telsaria.studio.backend.appprops.PropertySource;
import com.telsaria.studio.backend.appprops.WebAppProperties;
import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.events.AnnotatedObjectHolder;
import com.telsaria.studio.common.events.BackgroundTaskLoadEvent;
import com.telsaria.studio.common.events.ChangeTracker;
import com.telsaria.studio.common.events.DataModelEvent;
import com.telsaria.studio.common.events.FieldModelHolder;
import com.telsaria.studio.common.events.FileChangeEvent;
import com.telsaria.studio.common.events.ModelEntityEvent;
import com.telsaria.studio.common.events.ObjectWrapper;
import com.telsaria.studio.common.events.ScreenEnabledEvent;
import com.telsaria.studio.common.events.ScreenHandledEvent;
import com.telsaria.studio.common.model.AbstractModule;
import com.telsaria.studio.common.model.DesktopModule;
import com.telsaria.studio.common.model.GuiModule;
import com.telsaria.studio.common.model.MenuItem;
import com.telsaria.studio.common.model.MenuScreenItem;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.common.model.WebModule;
import com.telsaria.studio.common.model.XmlResource2;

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

    /**
     * Package-private so that MenuConfigReloader can walk the project's modules.
     */
    Project app;
    
    /**
     * Property source for the web module, as mapped in propsFor.
     */
    private WebAppProperties coreProps;
    /**
     * Property source for the desktop module, as mapped in propsFor.
     */
    private AppProperties2 appProps;

    private ProjectFileService xmlStorage;
    private Messages messages;
    /**
     * Builds the menu tree from a loaded resource and regenerates the resource's XML after the
     * tree is edited.
     */
    private MenuConfigWriter menuConfigRegistry;
    private EventHub eventBus;

    public MenuConfigManager(Project app, EventHub eventBus, WebAppProperties coreProps, AppProperties2 appProps,
            ProjectFileService xmlStorage, Messages messages, MenuConfigWriter menuConfigRegistry) {
        this.app = app;
        this.coreProps = coreProps;
        this.appProps = appProps;
        this.xmlStorage = xmlStorage;
        this.messages = messages;
        this.menuConfigRegistry = menuConfigRegistry;
        this.eventBus = eventBus;
        
        // Registration happens here rather than in init, so events can arrive as soon as
        // construction ends.
        eventBus.register(this);
    }
    
    @PostConstruct
    public void init() {    }
    
    @PreDestroy
    public void destroy() {
        eventBus.unregister(this);    
    }
    
    @Subscribe
    public void onModulesLoaded(BackgroundTaskLoadEvent event) {
        // Only non-root events whose flag is set trigger loading; all others are ignored.
        if (event.isRoot() || !event.getFlag())
            return;
        
        // A module the project lacks comes back as null and is skipped by loadMenuConfig.
        loadMenuConfig(app.findModule(WebModule.class), coreProps);
        loadMenuConfig(app.findModule(DesktopModule.class), appProps);
    }
    
    void loadMenuConfig(@Nullable AbstractModule module, PropertySource props) {
        if (module == null)
            return;

        // Entries in the property that are null, empty or point to missing files are skipped. Each
        // remaining file replaces the module's menu config in turn, so with two existing files the
        // module ends up holding the second. One FieldModelHolder is posted per loaded file.
        logger.debug("Loading menu configuration of the {} module", module.getName());
        List<String> result = props.getValues("cuba.menuConfig");
        // An empty property leaves any menu config already on the module unchanged.
        if (result.isEmpty()) {
            logger.warn("cuba.menuConfig property is empty");
            return;
        } else if (result.size() > 1 ){
            logger.debug("Found several menu config files for {} module", module.getName());
        }
            
        for (String path : result) {
            if (Strings.isNullOrEmpty(path)) continue;

            Path xmlPath = module.resolveSrcPath(path);
            if (!Files.exists(xmlPath)) continue;
            
            Path realXmlPath;
            try {
                // The real path becomes the resource's identity: MenuConfigReloader compares it
                // with changed file paths, and onMenuXmlChanged writes to it. A failure to resolve
                // it is rethrown unchecked and stops the loop.
                realXmlPath = xmlPath.toRealPath();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            
            String xml = FileUtils2.readFile(realXmlPath);
            
            // The resource keeps both the resolved path and the path exactly as written in the
            // property.
            XmlResource2 menuXml = new XmlResource2(module, realXmlPath, path, xml, null);
            
            // The tree is built before the resource is attached to the module and announced.
            menuConfigRegistry.buildTree(menuXml);
            
            module.setMenuConfig(menuXml);
            eventBus.post(new FieldModelHolder(module));
        }
    }
    
    /**
     * Throws IllegalArgumentException through propsFor for any module that is neither web nor
     * desktop.
     */
    public void reloadMenu(AbstractModule module) {
        PropertySource source = propsFor(module);
        loadMenuConfig(module, source);
    }
    
    @Subscribe
    public void onFileChanged(FileChangeEvent event) {
        // The reload runs under the project lock. The reloader picks the module whose menu file
        // changed, if any.
        app.getAppLock().runWithLock(new MenuConfigReloader(this, event));
    }
    
    @Subscribe
    public void onProjectPropsChanged(AnnotatedObjectHolder event) {
        AbstractModule module = app.findModule(WebModule.class);
        if (module != null) {
            loadMenuConfig(module, coreProps);
            // This post comes after the ones loadMenuConfig makes per file, so the module is
            // announced even when no file was loaded.
            eventBus.post(new FieldModelHolder(module));
        }
    }

    @Subscribe
    public void onAppPropsChanged(ObjectWrapper event) {
        AbstractModule module = app.findModule(DesktopModule.class);
        if (module != null) {
            loadMenuConfig(module, appProps);
            eventBus.post(new FieldModelHolder(module));
        }
    }
    
    /**
     * Maps a module to the property source that names its menu files. Every other module type,
     * including GuiModule, is rejected.
     */
    PropertySource propsFor(AbstractModule module) {
        if (module instanceof WebModule) {
            return coreProps;
        } else if (module instanceof DesktopModule) {
            return appProps;
        } else {
            throw new IllegalArgumentException("Unsupported module for editing menu config: " + module.getName());
        }
    }
    
    @Subscribe
    public void onScreensChanged(ModelEntityEvent event) {
        ChangeTracker tracker = event.getTracker();
        // Acts only when "gui" changed and the project is no longer gui. In that case every screen
        // of a GuiModule is removed from both the web and the desktop menus.
        if (!tracker.hasChange("gui") || app.isGui())
            return;

        // remove screens from web and desktop modules
        app.getScreens().stream()
            .filter(screen -> screen.getModule() instanceof GuiModule)  
            .forEach(screen -> {
                removeScreenFromModule(screen, app.findModule(WebModule.class));
                removeScreenFromModule(screen, app.findModule(DesktopModule.class));                
            });
    }
    
    @Subscribe
    public void onMenuXmlChanged(DataModelEvent event) {
        if (event.getTracker().hasChange("xml")) {
            XmlResource2 xml = event.getXmlResource();
            // Writes the regenerated XML through the file service to the path resolved at load
            // time.
            xmlStorage.writeFile(xml.getRealPath(), xml.getXml());
        } 
    }
    
    @Subscribe
    public void onScreenChanged(ScreenEnabledEvent event) {
        ChangeTracker tracker = event.getTracker();
        
        // An event can carry both changes. The id rename is applied before the module change.
        if (tracker.hasChange("id")) {
            applyIdChange(event.getObject(), tracker);  
        }
        
        if (tracker.hasChange("module")) {
            applyModuleChange(event.getObject(), tracker);
        }
    }
    
    @Subscribe
    public void onScreenRemoved(ScreenHandledEvent event) {
        removeScreenFromMenus(event.getScreen());
    }

    /**
     * For each menu that shows the screen, renames matching items, regenerates the XML and posts
     * the change. For example, a rename from "old" to "new" updates every item whose id or screen
     * reference is "old".
     */
    private void applyIdChange(Screen screen, ChangeTracker tracker) {
        for (AbstractModule module : modulesOf(screen)) {
            XmlResource2 xml = module.getMenuConfig();
            DataModelEvent modelEvent = new DataModelEvent(xml, this);
            
            // The tracker values are cast to String, and the previous id must be non-null because
            // renameItemId calls equals on it.
            renameItemId(xml.getRoot(), (String) tracker.getPrevious("id"), (String) tracker.getCurrent("id"));
            menuConfigRegistry.updateXml(xml);

            modelEvent.notifyChanged();
            eventBus.post(modelEvent);
        }
    }
    
    /**
     * Removes the screen from menus it no longer belongs to. A move between web and desktop
     * removes it from the previous module only. A move out of a shared GuiModule removes it from
     * the module it did not move to. Every other transition, such as a move into a GuiModule,
     * leaves the menus unchanged.
     */
    private void applyModuleChange(Screen screen, ChangeTracker tracker) {
        AbstractModule previous = (AbstractModule) tracker.getPrevious("module");
        AbstractModule current = (AbstractModule) tracker.getCurrent("module");
        
        if (previous instanceof WebModule && current instanceof DesktopModule || 
                previous instanceof DesktopModule && current instanceof WebModule) {
            // remove from the previous module
            removeScreenFromModule(screen, previous);
            
        } else if (previous instanceof GuiModule) {
            if (current instanceof WebModule) {
                // remove from Desktop module
                removeScreenFromModule(screen, app.findModule(DesktopModule.class));                
                
            } else if (current instanceof DesktopModule) {
                // remove from Web module
                removeScreenFromModule(screen, app.findModule(WebModule.class));
            }
        }
    }

    /**
     * A GuiModule screen appears in every web and desktop module of the project. Any other screen
     * appears only in its own module. The set removes duplicates.
     */
    private Set<AbstractModule> modulesOf(Screen screen) {
        AbstractModule module = screen.getModule();
        Set<AbstractModule> modules = new HashSet<AbstractModule>();
        if (module instanceof GuiModule) {
            // screen belongs to both modules
            for (AbstractModule m : app.getModules()) {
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
     * Depth-first over the whole subtree, so matching items at any depth are renamed, not only the
     * first one found.
     */
    private void renameItemId(MenuItem item, String oldValue, String newValue) {
        if (oldValue.equals(item.getId())) {
            item.setId(newValue);
        }
        // Screen items also hold a screen reference. An item with its own id but pointing at the
        // renamed screen gets its reference updated as well.
        if (item instanceof MenuScreenItem) {
            if (oldValue.equals(((MenuScreenItem) item).getScreen())) {
                ((MenuScreenItem) item).setScreen(newValue);
            }
        }
        for (MenuItem subItem : item.getSubmenus()) {
            renameItemId(subItem, oldValue, newValue);
        }        
    }

    private void removeScreenFromMenus(Screen screen) {
        for (AbstractModule module : modulesOf(screen)) {
            removeScreenFromModule(screen, module);
        }        
    }
    
    /**
     * Removes only the first item whose identifier equals the screen id; later duplicates stay.
     * The XML is regenerated and an event posted only when something was removed.
     */
    private void removeScreenFromModule(Screen screen, @Nullable AbstractModule module) {
        if (module == null)
            return;
        XmlResource2 xml = module.getMenuConfig();
        DataModelEvent modelEvent = new DataModelEvent(xml, this);
        
        MenuItem item = findItem(xml.getRoot(), screen.getId());
        if (item != null) {
            item.getParent().getSubmenus().remove(item);
            menuConfigRegistry.updateXml(xml);

            modelEvent.notifyChanged();
            eventBus.post(modelEvent);
        }
    }            
    
    /**
     * Pre-order search comparing getItemIdentifier, returning the first match or null when the
     * tree has none.
     */
    private MenuItem findItem(MenuItem self, String screenId) {
        if (self.getItemIdentifier().equals(screenId)) {
            return self;
        }
        for (MenuItem subItem : self.getSubmenus()) {
            MenuItem result = findItem(subItem, screenId);
            if (result != null) {
                return result;
            }
        }
        return null;
    }
}
