/*
 * Loads view definitions from XML configuration files into the project model, keeps the model in
 * step when one file changes, and writes edited views back to their files. loadViews clears module
 * views, adds default _minimal and _local views, reads configured files from module resources and
 * app modules, resolves view properties and posts a reload event. reloadViewConfig reparses one
 * file and merges it: changed views are updated in place, new ones added and vanished ones
 * removed, each with an event. The write methods find a view's element through findViewElement,
 * edit the DOM and write the whole document back through the file store.
 */
package com.telsaria.studio.backend.db.views;

import com.google.common.base.Strings;
import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventBus;
import com.telsaria.studio.backend.MenuFileStore;
import com.telsaria.studio.backend.config.AppPropertySource;
import com.telsaria.studio.backend.config.ConfigPropertiesSource;
import com.telsaria.studio.backend.config.GlobalViewsSource;
import com.telsaria.studio.backend.config.MenuConfigSource;
import com.telsaria.studio.backend.config.ModuleViewsSource;
import com.telsaria.studio.backend.db.ModuleRegistry;
import com.telsaria.studio.backend.project.ProjectUtils;
import com.telsaria.studio.backend.lock.AppLockHolder;
import com.telsaria.studio.common.Assert;
import com.telsaria.studio.common.ViewXmlUtils;
import com.telsaria.studio.common.event.ConfigChangedEvent;
import com.telsaria.studio.common.event.ConfigErrorEvent;
import com.telsaria.studio.common.event.ErrorNotification;
import com.telsaria.studio.common.event.MenuFileChangedEvent;
import com.telsaria.studio.common.event.MenuItemAttributes;
import com.telsaria.studio.common.event.Severity;
import com.telsaria.studio.common.event.ViewRemovedEvent;
import com.telsaria.studio.common.event.ViewUpdateEvent;
import com.telsaria.studio.common.event.ViewsReloadRequest;
import com.telsaria.studio.common.event.ViewsReloadedEvent;
import com.telsaria.studio.common.exception.InvalidViewConfigException;
import com.telsaria.studio.common.exception.XmlParseException;
import com.telsaria.studio.common.model.AddOnModuleConfig;
import com.telsaria.studio.common.model.AppModule;
import com.telsaria.studio.common.model.BaseViewConfig;
import com.telsaria.studio.common.model.CoreModule;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.ModuleViewConfig;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.ProjectViewConfig;
import com.telsaria.studio.common.model.View;
import com.telsaria.studio.common.model.ViewConfig;
import com.telsaria.studio.common.model.ViewProperty;
import com.telsaria.studio.common.model.module.EntityDescriptor;
import com.telsaria.studio.common.model.module.ModuleDescriptor;
import com.telsaria.studio.common.model.module.ModuleResourceLocator;
import com.telsaria.studio.common.model.module.ProjectResourceLocator;
import com.telsaria.studio.common.model.module.ResourceLocator;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;
import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import lombok.SneakyThrows;

import net.sf.practicalxml.DomUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ViewConfigLoader {
    private Logger log = LoggerFactory.getLogger(this.getClass());

    Project metadata;
    private EventBus eventBus;
    private MenuFileStore resourceStore;
    private ViewEntityHelper viewHelper;
    private ConfigPropertiesSource configProperties;
    private GlobalViewsSource globalViewsSource;
    private AppPropertySource projectViewsSource;
    private ModuleViewsSource moduleViewsSource;
    private ModuleRegistry moduleRegistry;
    private ViewBuilder viewBuilder;
    /**
     * Refreshed with the metadata at the end of each full load.
     */
    private AppLockHolder appLockHolder;

    public ViewConfigLoader(Project metadata,
                            EventBus eventBus,
                            MenuFileStore resourceStore,
                            ConfigPropertiesSource configProperties,
                            GlobalViewsSource globalViewsSource,
                            ModuleViewsSource moduleViewsSource,
                            ModuleRegistry moduleRegistry,
                            ViewEntityHelper viewHelper,
                            AppPropertySource projectViewsSource,
                            ViewBuilder viewBuilder,
                            AppLockHolder appLockHolder) {
        this.metadata = metadata;
        this.eventBus = eventBus;
        this.resourceStore = resourceStore;
        this.configProperties = configProperties;
        this.globalViewsSource = globalViewsSource;
        this.moduleViewsSource = moduleViewsSource;
        this.moduleRegistry = moduleRegistry;
        this.viewHelper = viewHelper;
        this.projectViewsSource = projectViewsSource;
        this.viewBuilder = viewBuilder;
        this.appLockHolder = appLockHolder;
        // Registering here lets the @Subscribe handlers receive events from construction onward;
        // destroy unregisters.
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
    public void onViewsReloadRequest(ViewsReloadRequest event) {
        long start = System.currentTimeMillis();

        // load all modules' and global views and populate entities and view models
        loadViews(false);
        long populateViewsTime = System.currentTimeMillis();
        log.debug("[perf] Views loaded in " + (populateViewsTime - start) + " ms");
    }


    public void loadViews(boolean publishPendingEvents) {
        log.debug("Loading views");

        // Created before anything is cleared; it is completed and posted only when
        // publishPendingEvents is true, and then only if it reports changes.
        ConfigChangedEvent event = new ConfigChangedEvent(metadata, this);

        // remove default and loaded views
        for (ModuleDescriptor module : metadata.getModuleDescriptors()) {
            for (EntityDescriptor entity : module.getAllEntities()) {
                entity.getViews().clear();
            }
            module.getViews().clear();
        }
        metadata.getAppLock().execute(new LoadViewsTask(this));


        // With no configured view files the method returns here, so no default views are added,
        // nothing is populated, the lock holder is not updated and no reload event is posted.
        List viewFiles = configProperties.getList("cuba.viewsConfig");
        if (viewFiles.isEmpty()) {
            log.warn("cuba.viewsConfig is empty");
            return;
        }

        // create default views
        addDefaultViews();


        // load views from module resources
        Class<? extends ResourceLocator> resourceLocatorClass =
                ProjectUtils.isBaseProjectsGroup(metadata.getBaseProjectsGroup()) ?
                        ModuleResourceLocator.class : ProjectResourceLocator.class;
        for (ModuleDescriptor module : metadata.getModuleDescriptors()) {
            ResourceLocator resourceLocator = module.getResourceLocator(resourceLocatorClass);
            if (resourceLocator != null) {
                for (Object viewFile : viewFiles) {
                    String resource = (String) viewFile;
                    if (Strings.isNullOrEmpty(resource))
                        continue;

                    // The parsed config is not attached to any module here; its views reach their
                    // entities only through the lock task in loadViewConfig.
                    loadViewResource(resourceLocator, resource);
                }
            }
        }

        // Shared by the main load and the configured-module loads, so a path read once is not read
        // again into a later module.
        Set<Path> loadedPaths = new HashSet<>();

        Class<? extends AppModule> viewConfigModuleClass =
                ProjectUtils.isBaseProjectsGroup(metadata.getBaseProjectsGroup()) ?
                        BaseViewConfig.class : ProjectViewConfig.class;
        // Cleared first because readViewConfigInto only adds configs, so a reload would otherwise
        // keep stale ones.
        metadata.getAppModule(viewConfigModuleClass).getViewConfigs().clear();

        for (Object viewFile : viewFiles) {
            String resource = (String) viewFile;
            if (Strings.isNullOrEmpty(resource))
                continue;

            // No base module is passed here, so a file missing from the target module is simply
            // skipped.
            loadViewFile(null, metadata.getAppModule(viewConfigModuleClass), resource, loadedPaths);
        }

        // load views of the configured modules
        loadConfiguredViews(AddOnModuleConfig.class, globalViewsSource, loadedPaths);
        // Call order sets precedence for shared paths: the first module to load a path keeps it,
        // since later modules find it in loadedPaths.
        loadConfiguredViews(CoreModule.class, projectViewsSource, loadedPaths);

        loadConfiguredViews(ModuleViewConfig.class, moduleViewsSource, loadedPaths);

        log.debug("Populating views");

        // resolve the properties of the loaded views
        populateViews();

        // publish event if requested
        if (publishPendingEvents) {
            event.complete();
            if (event.hasChanges()) {
                eventBus.post(event);
            }
        }

        // Runs whether or not the change event was published.
        appLockHolder.update(this.metadata);

        eventBus.post(new ViewsReloadedEvent());
    }

    /**
     * Each configured module falls back to the base view config module when a file is missing from
     * its own path. Nothing happens if the project has no module of that class; an empty file list
     * logs a warning and leaves the module's existing configs untouched.
     */
    private void loadConfiguredViews(Class<? extends AppModule> moduleClass,
                                     MenuConfigSource configSource,
                                     Set<Path> loadedPaths) {
        AppModule targetModule = metadata.findAppModule(moduleClass);
        if (targetModule != null) {
            List viewFiles = configSource.getList("cuba.viewsConfig");
            if (viewFiles.isEmpty()) {
                log.warn("cuba.viewsConfig is empty");
                return;
            }

            targetModule.getViewConfigs().clear();

            AppModule baseViewConfig = metadata.getAppModule(BaseViewConfig.class);

            for (Object viewFile : viewFiles) {
                String resource = (String) viewFile;
                if (Strings.isNullOrEmpty(resource))
                    continue;

                loadViewFile(baseViewConfig, targetModule, resource, loadedPaths);
            }
        }
    }

    /**
     * Each entity receives its _minimal view before its _local view, both for project entities and
     * for every entity of each module descriptor.
     */
    private void addDefaultViews() {
        for (Entity entity : metadata.getEntities()) {
            entity.getViews().add(viewBuilder.createMinimalView(entity));
            entity.getViews().add(viewBuilder.createLocalView(entity));
        }
        for (ModuleDescriptor module : metadata.getModuleDescriptors()) {
            for (EntityDescriptor entity : module.getAllEntities()) {
                entity.getViews().add(viewBuilder.createMinimalView(entity));
                entity.getViews().add(viewBuilder.createLocalView(entity));
            }
        }
    }

    /**
     * A missing file is logged at debug level and skipped; failure to resolve the real path is
     * rethrown unchecked, which aborts the whole load.
     */
    private void loadViewResource(ResourceLocator resourceLocator, String name) {
        Path resource = resourceLocator.getPath(name);
        if (!Files.exists(resource)) {
            log.debug("Resource {} not found", resource.toString());
            return;
        }
        Path realPath;
        try {
            realPath = resource.toRealPath();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        loadViewConfig(realPath);
    }

    private void loadViewFile(@Nullable AppModule baseViewModule, AppModule module, String name,
                              Set<Path> loadedPaths) {
        Path resource = module.getPath(name);
        // A file missing from the module falls back to the base module, e.g. a name absent in the
        // module is looked up under the base module's path.
        if (baseViewModule != null) {
            if (!Files.exists(resource)) {
                resource = baseViewModule.getPath(name);
            }
        }

        if (!Files.exists(resource)) {
            log.debug("Resource {} not found", resource.toString());
            return;
        }

        // Deduplication keys on the path as built, before it is resolved with toRealPath.
        if (loadedPaths.contains(resource))
            return;

        loadedPaths.add(resource);

        Path realPath;
        try {
            realPath = resource.toRealPath();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        readViewConfigInto(module, realPath);
    }

    /**
     * A file that failed to parse yields a config with no document, returned with no views. Each
     * view element becomes a View with re-serialised XML; elements whose entity cannot be found
     * are dropped, the rest are parsed and handed to a ReloadViewTask under the application lock.
     */
    private ViewConfig loadViewConfig(Path resource) {
        ViewConfig viewConfig = parseViewConfig(resource);
        if (viewConfig.getDocument() == null)
            return viewConfig;
        Element rootElement = viewConfig.getDocument().getDocumentElement();

        List<Element> viewElements = DomUtil.getChildren(rootElement, "view");
        for (Element viewElement : viewElements) {
            View view = new View();
            view.setXml(ViewXmlUtils.elementToXml(viewElement, metadata));
            view.setViewConfig(viewConfig);

            Entity entity = viewHelper.findEntity(view);
            if (entity != null) {
                view.setEntity(entity);
                viewHelper.parseView(view);

                metadata.getAppLock().execute(new ReloadViewTask(this, entity, view));
            }
        }
        return viewConfig;
    }

    private ViewConfig readViewConfigInto(AppModule targetModule, Path path) {

        ViewConfig config = loadViewConfig(path);
        // Registered with the module even when parsing failed, so the module still tracks the
        // file.
        targetModule.addViewConfig(config);
        return config;
    }

    /**
     * A null module or config makes this a no-op. The old config supplies only the real path; the
     * file is parsed afresh and the new config added to the module before its views are merged.
     */
    public void reloadViewConfig(AppModule targetModule, ViewConfig oldViewConfig) {
        if (targetModule == null || oldViewConfig == null)
            return;

        Map<Entity, List<View>> loadedViews = new HashMap<>();

        Path path = oldViewConfig.getRealPath();
        ViewConfig newViewConfig = parseViewConfig(path);

        targetModule.addViewConfig(newViewConfig);

        ConfigChangedEvent event = new ConfigChangedEvent(metadata, ViewConfigLoader.class);

        List<Element> viewElements = DomUtil.getChildren(newViewConfig.getDocument().getDocumentElement(), "view");
        for (Element viewElement : viewElements) {
            View newView = new View();
            newView.setXml(ViewXmlUtils.elementToXml(viewElement, metadata));
            newView.setViewConfig(newViewConfig);

            Entity entity = viewHelper.findEntity(newView);
            if (entity != null) {
                List<View> viewList;
                // loadedViews records, per entity, each view present in the new file; the removal
                // pass below treats any other view from this file as deleted.
                if (loadedViews.containsKey(entity)) {
                    viewList = loadedViews.get(entity);
                } else {
                    viewList = new ArrayList<>();
                    loadedViews.put(entity, viewList);
                }

                newView.setEntity(entity);
                viewHelper.parseView(newView);

                View view = entity.findView(newView.getName());
                if (view != null) {
                    // An existing view of that name is rebound to the new config; only when its
                    // content differs is it overwritten via copyFrom and re-resolved, with the
                    // update event built before the copy changes it.
                    view.setViewConfig(newViewConfig);

                    if (!view.equals(newView)) {
                        ViewUpdateEvent updateEvent = new ViewUpdateEvent(view, this);
                        view.copyFrom(newView);
                        resolveViewProperties(view);

                        updateEvent.publish(eventBus);
                    }
                    viewList.add(view);
                } else {
                    // A new view is resolved before being added under the lock, then announced
                    // with an update event.
                    resolveViewProperties(newView);

                    metadata.getAppLock().execute(new AddViewTask(this, entity, newView));
                    viewList.add(newView);

                    eventBus.post(new ViewUpdateEvent(newView, this));
                }
            }
        }

        // find removed views
        for (Entity entity : metadata.getEntities()) {
            // Removal goes through the iterator so views can be dropped mid-loop. Only views from
            // the same file, compared by path and excluding _local and _minimal, that were absent
            // from the new file are removed from the entity and the project's view list, then
            // announced.
            Iterator<View> viewIt = entity.getViews().iterator();
            while (viewIt.hasNext()) {
                View view = viewIt.next();
                if (!"_local".equals(view.getName()) && !"_minimal".equals(view.getName()) &&
                        isSameViewConfig(newViewConfig, view.getViewConfig())) {
                    if (!loadedViews.containsKey(entity) || !loadedViews.get(entity).contains(view)) {
                        viewIt.remove();
                        metadata.getViews().remove(view);
                        view.setViewConfig(newViewConfig);
                        eventBus.post(new ViewRemovedEvent(view, this));
                    }
                }
            }
        }

        // Published after all per-view update and removal events.
        event.publish(eventBus);
    }

    /**
     * The same instance, including both null, counts as the same; otherwise the paths are
     * compared, so a reparsed file matches views that still hold its earlier config.
     */
    private boolean isSameViewConfig(ViewConfig config1, ViewConfig config2) {
        if (config1 == config2)
            return true;

        if (config1 == null || config2 == null)
            return false;

        return config1.getPath().equals(config2.getPath());
    }

    /**
     * Parse errors are posted as a ConfigErrorEvent instead of thrown; the config then has a null
     * document and its last argument records that parsing failed. The config's name is the file
     * name, e.g. "views.xml".
     */
    private ViewConfig parseViewConfig(Path configPath) {
        Document document = null;
        try {
            document = ViewXmlUtils.readDocument(configPath);
        } catch (XmlParseException e) {
            eventBus.post(new ConfigErrorEvent(this, e));
        }
        return new ViewConfig(configPath, configPath.getFileName().toString(), document, document != null);
    }

    private void populateViews() {
        resolveEntityViews();
    }

    private void resolveEntityViews() {
        for (Entity entity : metadata.getEntities()) {
            // Entities with zero or one view are skipped.
            if (entity.getViews().isEmpty() || entity.getViews().size() == 1)
                continue;

            for (View view : entity.getViews()) {

                for (ViewProperty property : view.getProperties()) {
                    // Passing false links class properties to their named views without copying
                    // those views' properties in as sub-properties.
                    viewBuilder.resolveViewProperty(property, false);
                }

            }
        }
    }

    public void resolveViewProperties(View v) {
        for (ViewProperty property : v.getProperties()) {
            viewBuilder.resolveViewProperty(property, false);
        }
    }

    /**
     * The changed attributes hold previous values: "name" the old name and "viewConfig" the old
     * config. When the config changed, a copy bearing the old config and name is removed from the
     * old file first, e.g. moving "order-edit" between files deletes it from the first before
     * writing it to the second.
     */
    public void applyViewChange(View view, MenuItemAttributes changedAttributes) {
        String oldName = changedAttributes.contains("name") ?
                (String) changedAttributes.get("name") : view.getName();

        if (changedAttributes.contains("viewConfig")) {
            ViewConfig oldViewConfig = (ViewConfig) changedAttributes.get("viewConfig");

            View o = new View().copyFrom(view);
            o.setViewConfig(oldViewConfig);
            o.setName(oldName);
            removeView(o);
        }

        writeView(view, oldName);
    }

    @SneakyThrows
    public void writeView(View v, String oldName) {
        // These checks apply to oldName and to the view's current name.
        if ("_local".equals(oldName) || "_minimal".equals(oldName)
                || "_local".equals(v.getName()) || "_minimal".equals(v.getName())) {
            throw new IllegalArgumentException("You can't name view _local or _minimal");
        }
        // Both names must be non-empty; the old name locates the existing element, so a renamed
        // view replaces its element in place.
        if (Strings.isNullOrEmpty(oldName) || Strings.isNullOrEmpty(v.getName())) {
            throw new IllegalArgumentException("View must have a name");
        }
        Entity entity = v.getEntity();

        viewHelper.writeXml(v, entity);

        // Matched by the old name and by either the entity's fully qualified name or its name.
        ViewNode node = findViewElement(v, entity.getFqn(), entity.getName(), oldName);
        if (node != null) {
            Element elem = node.getElement();

            Document newDocument = ViewXmlUtils.parseDocument(v.getXml());
            Element newElement = newDocument.getDocumentElement();

            // The new element belongs to a separate document, so it must be imported into the
            // config's document before it can replace the old element; the whole document is then
            // serialised and written.
            Node imported = elem.getOwnerDocument().importNode(newElement, true);

            elem.getParentNode().replaceChild(imported, elem);
            String xml = ViewXmlUtils.documentToXml(node.getViewConfig().getDocument(), metadata);

            resourceStore.writeFile(node.getViewConfig().getRealPath(), xml);
        } else {
            // With no existing element the view is appended; a config whose file failed to parse
            // is refused, while a null config is left for appendView to report as an error
            // notification.
            if (v.getViewConfig() != null && !v.getViewConfig().isValid())
                throw new InvalidViewConfigException(v.getViewConfig().getPath());

            appendView(v);
        }
    }

    public void saveView(View v) {
        // Saving keeps the name, so the current name also serves as the old name.
        writeView(v, v.getName());
    }

    private void appendView(View v) {
        if ("_local".equals(v.getName()) || "_minimal".equals(v.getName())) {
            throw new IllegalArgumentException("You can't name view _local or _minimal");
        }

        if (Strings.isNullOrEmpty(v.getName())) {
            throw new IllegalArgumentException("View must have a name");
        }

        ViewConfig viewConfig = v.getViewConfig();
        // Without a config the error is posted as a notification and nothing is written.
        if (viewConfig == null) {
            eventBus.post(new ErrorNotification("Error writing view", "Missing views.xml in module",
                    Severity.ERROR));
            return;
        }
        Document document = viewConfig.getDocument();

        Node imported = document.importNode(ViewXmlUtils.parseDocument(v.getXml()).getDocumentElement(), true);


        // append
        Element rootView = document.getDocumentElement();
        rootView.appendChild(imported);
        String xml = ViewXmlUtils.documentToXml(document, metadata);

        resourceStore.writeFile(viewConfig.getRealPath(), xml);
    }

    public void updateViewClass(View view, String oldClass) {
        // Looks the element up by the previous class value and the current view name, then changes
        // only its class attribute to the entity's current name; nothing is written when no
        // element matches.
        ViewNode node = findViewElement(view, oldClass, view.getEntity().getName(), view.getName());

        if (node != null) {
            Element elem = node.getElement();
            elem.setAttribute("class", view.getEntity().getFqn());

            resourceStore.writeFile(node.getViewConfig().getRealPath(),
                    ViewXmlUtils.documentToXml(node.getViewConfig().getDocument(), metadata));
        }
    }

    public void removeView(View view) {
        // Looks the view up by its current entity and name; a null or system view, or one absent
        // from its file, is ignored.
        ViewNode viewNode = findViewElement(view, view.getEntity().getFqn(),
                view.getEntity().getName(), view.getName());
        if (viewNode == null) {
            return;
        }
        Element element = viewNode.getElement();
        Node parentNode = element.getParentNode();
        parentNode.removeChild(element);

        String xml = ViewXmlUtils.documentToXml(viewNode.getViewConfig().getDocument(), metadata);

        resourceStore.writeFile(viewNode.getViewConfig().getRealPath(), xml);
    }

    @Nullable
    public ViewNode findViewElement(View view, String entityFqn, String entityName, String oldName) {
        if (view == null || view.isSystem())
            return null;

        ViewConfig viewConfig = view.getViewConfig();
        Assert.notNull(viewConfig, "Configuration file not found to view: " + view.getName());
        Document d = viewConfig.getDocument();

        Element rootView = d.getDocumentElement();
        Set<ViewNode> foundNodes = new HashSet<>();
        List<Element> elements = DomUtil.getChildren(rootView);
        for (Element element : elements) {
            if ((entityFqn.equals(element.getAttribute("class")) ||
                    entityName.equals(element.getAttribute("entity"))) &&
                    oldName.equals(element.getAttribute("name"))) {

                foundNodes.add(new ViewNode(viewConfig, element));
            }
        }

        if (foundNodes.size() == 1)
            return (ViewNode) foundNodes.toArray()[0];
        else if (foundNodes.isEmpty())
            return null;
        else
            throw new IllegalStateException("Several views with the same class & name found");
    }


    @Subscribe
    public void onViewConfigChanged(MenuFileChangedEvent event) {
        // Handled by a ViewChangeTask run under the project's application lock, like the other
        // model-changing tasks here.
        metadata.getAppLock().execute(new ViewChangeTask(this, event));
    }
}
