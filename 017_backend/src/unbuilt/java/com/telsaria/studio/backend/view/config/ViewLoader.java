/*
 * Loads view definitions from XML config files into the project model, keeps them in step when a
 * file is reloaded, and writes edited, renamed or deleted views back to their files. A full load
 * clears module views, adds each entity's _minimal and _local views when files are configured,
 * reads each configured file from module resources and config holders, registers views whose
 * entity resolves, expands property trees, refreshes the view cache and posts events. Registration
 * goes through the model's application lock. Saves find a view's element in its owning document by
 * class or entity and name, change the DOM, then rewrite the whole file.
 */
package com.telsaria.studio.backend.view.config;

import com.google.common.base.Strings;
import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.AppEventBus;
import com.telsaria.studio.backend.ConfigWriter;
import com.telsaria.studio.backend.cache.ViewCacheManager;
import com.telsaria.studio.backend.entity.DataSource;
import com.telsaria.studio.backend.project.ProjectGroups;
import com.telsaria.studio.backend.properties.ConfigLocator;
import com.telsaria.studio.backend.properties.ExtraViewProvider;
import com.telsaria.studio.backend.properties.ModuleViewProvider;
import com.telsaria.studio.backend.properties.OwnViewProvider;
import com.telsaria.studio.backend.properties.ViewProvider;
import com.telsaria.studio.common.Assertions;
import com.telsaria.studio.common.ViewXml;
import com.telsaria.studio.common.event.AppStartedEvent;
import com.telsaria.studio.common.event.DataChangedEvent;
import com.telsaria.studio.common.event.MessageType;
import com.telsaria.studio.common.event.NotificationEvent;
import com.telsaria.studio.common.event.ViewChangeSet;
import com.telsaria.studio.common.event.ViewEdit;
import com.telsaria.studio.common.event.ViewLoadErrorEvent;
import com.telsaria.studio.common.event.ViewRemovedEvent;
import com.telsaria.studio.common.event.ViewUpdatedEvent;
import com.telsaria.studio.common.event.ViewsLoadedEvent;
import com.telsaria.studio.common.exception.InvalidViewConfigException;
import com.telsaria.studio.common.exception.XmlReadException;
import com.telsaria.studio.common.model.AppViewConfigs;
import com.telsaria.studio.common.model.BaseViewConfigs;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.ExtraViewConfigs;
import com.telsaria.studio.common.model.ModuleViewConfigs;
import com.telsaria.studio.common.model.OwnViewConfigs;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.View;
import com.telsaria.studio.common.model.ViewConfig;
import com.telsaria.studio.common.model.ViewConfigHolder;
import com.telsaria.studio.common.model.ViewProperty;
import com.telsaria.studio.common.model.module.BaseModuleResources;
import com.telsaria.studio.common.model.module.Module;
import com.telsaria.studio.common.model.module.ModuleEntity;
import com.telsaria.studio.common.model.module.ModuleResources;
import com.telsaria.studio.common.model.module.ProjectModuleResources;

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

public class ViewLoader {
    private Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Package-visible so the registration tasks can reach the model's view list.
     */
    Project model;
    private AppEventBus eventBus;
    private ConfigWriter fileWriter;

    private EntityResolver entityResolver;
    private ConfigLocator configLocator;
    private OwnViewProvider ownViewProvider;
    private ExtraViewProvider extraViewProvider;
    private ModuleViewProvider moduleViewProvider;
    private DataSource dataSource;
    private ViewBuilder viewBuilder;
    private ViewCacheManager viewCacheManager;

    public ViewLoader(Project model, AppEventBus eventBus, ConfigWriter fileWriter,
                      ConfigLocator configLocator, OwnViewProvider ownViewProvider,
                      ModuleViewProvider moduleViewProvider, DataSource dataSource,
                      EntityResolver entityResolver, ExtraViewProvider extraViewProvider,
                      ViewBuilder viewBuilder, ViewCacheManager viewCacheManager) {
        this.model = model;
        this.eventBus = eventBus;
        this.fileWriter = fileWriter;
        this.configLocator = configLocator;
        this.ownViewProvider = ownViewProvider;
        this.moduleViewProvider = moduleViewProvider;
        this.dataSource = dataSource;
        this.entityResolver = entityResolver;
        this.extraViewProvider = extraViewProvider;
        this.viewBuilder = viewBuilder;
        this.viewCacheManager = viewCacheManager;
        // Registering here lets the @Subscribe handlers receive application start and data-change
        // events; destroy unregisters.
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
    public void onAppStarted(AppStartedEvent event) {
        long t0 = System.currentTimeMillis();
        // Passing false skips collecting and posting a change set on the first load.
        loadViews(false);
        logger.debug("[perf] Views loaded in " + (System.currentTimeMillis() - t0) + " ms");
    }

    /**
     * When collectChanges is true, a change set created before anything is cleared has its changes
     * collected at the end and is posted only when hasChanges reports any.
     */
    public void loadViews(boolean collectChanges) {
        logger.debug("Loading views");
        ViewChangeSet changeSet = new ViewChangeSet(model, this);
        // Module entity views and module view lists are emptied first so a repeated load does not
        // pile views on top of old ones.
        for (Module module : model.getModules()) {
            for (ModuleEntity e : module.getAllEntities()) {
                e.getViews().clear();
            }
            module.getViews().clear();
        }

        model.getAppLock().execute(new InitViewsTask(this));

        List<String> configFiles = configLocator.getStringList("cuba.viewsConfig");
        // With no configured files the load stops here: no default views are added, nothing is
        // populated and no ViewsLoadedEvent is posted.
        if (configFiles.isEmpty()) {
            logger.warn("cuba.viewsConfig is empty");
            return;
        }
        // Default views come first, so entities have _minimal and _local before any file views are
        // registered.
        addDefaultViews();

        // Base project groups read base module resources and base view configs; other projects use
        // the project kinds.
        Class<? extends ModuleResources> moduleResourceType = ProjectGroups.isBase(model.getBaseProjectsGroup()) ?
                BaseModuleResources.class : ProjectModuleResources.class;

        for (Module module : model.getModules()) {
            ModuleResources resources = module.getResources(moduleResourceType);
            if (resources == null) {
                continue;
            }
            for (String configFile : configFiles) {
                if (Strings.isNullOrEmpty(configFile))
                    continue;
                loadConfigFile(resources, configFile);
            }
        }

        Class<? extends ViewConfigHolder> viewConfigsType =
                ProjectGroups.isBase(model.getBaseProjectsGroup()) ?
                        BaseViewConfigs.class : AppViewConfigs.class;
        // Shared across all holder loads so a file resolved to the same path is read only once,
        // even if several holders list it.
        Set<Path> resolvedViewsPaths = new HashSet<>();
        model.getViewConfigHolder(viewConfigsType).getViewConfigs().clear();
        for (String configFile : configFiles) {
            if (Strings.isNullOrEmpty(configFile))
                continue;

            loadViewsResource(null, model.getViewConfigHolder(viewConfigsType),
                    configFile, resolvedViewsPaths);
        }

        // Own, extra and module holders load in this order, each falling back to the base holder
        // for files it cannot resolve itself.
        loadConfigsFor(OwnViewConfigs.class, ownViewProvider, resolvedViewsPaths);
        loadConfigsFor(ExtraViewConfigs.class, extraViewProvider, resolvedViewsPaths);

        loadConfigsFor(ModuleViewConfigs.class, moduleViewProvider, resolvedViewsPaths);

        logger.debug("Populating views");
        populateViews();

        if (collectChanges) {
            changeSet.collectChanges();
            if (changeSet.hasChanges()) {
                eventBus.post(changeSet);
            }
        }
        // The cache is refreshed and ViewsLoadedEvent posted whether or not changes were
        // collected.
        viewCacheManager.refresh(model);

        eventBus.post(new ViewsLoadedEvent());
    }

    private void loadConfigsFor(Class<? extends ViewConfigHolder> holderClass, ViewProvider viewProvider,
                                Set<Path> loadedViews) {
        // Holders missing from the model are skipped silently; an empty key list logs a warning
        // and leaves the holder's existing configs in place, because the clear comes after the
        // check.
        ViewConfigHolder configHolder = model.findViewConfigHolder(holderClass);
        if (configHolder != null) {
            List<String> extraConfigs = viewProvider.getStringList("cuba.viewsConfig");

            if (extraConfigs.isEmpty()) {
                logger.warn("cuba.viewsConfig is empty");
                return;
            }

            configHolder.getViewConfigs().clear();
            ViewConfigHolder baseConfigHolder = model.getViewConfigHolder(BaseViewConfigs.class);

            for (String configFile : extraConfigs) {
                if (Strings.isNullOrEmpty(configFile))
                    continue;

                loadViewsResource(baseConfigHolder, configHolder, configFile, loadedViews);
            }
        }
    }

    private void addDefaultViews() {
        for (Entity entity : model.getEntities()) {
            entity.getViews().add(viewBuilder.createMinimalView(entity));
            entity.getViews().add(viewBuilder.createLocalView(entity));
        }
        for (Module module : model.getModules()) {
            for (ModuleEntity entity : module.getAllEntities()) {
                entity.getViews().add(viewBuilder.createMinimalView(entity));
                entity.getViews().add(viewBuilder.createLocalView(entity));
            }
        }
    }

    /**
     * Files absent from the module are skipped with a debug log; an IOException while resolving
     * the real path is rethrown unchecked and aborts the whole load. The ViewConfig read here is
     * not added to any holder.
     */
    private void loadConfigFile(ModuleResources cfg, String configFile) {
        Path resourcePath = cfg.resolvePath(configFile);
        if (!Files.exists(resourcePath)) {
            logger.debug("Resource {} not found", resourcePath.toString());
            return;
        }
        Path realPath;
        try {
            realPath = resourcePath.toRealPath();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        loadViewsFromPath(realPath);
    }

    /**
     * The holder's own location is tried first and, when a parent holder is given and that file
     * does not exist, the parent's location; missing files are skipped, and a path already in
     * resolvedResources returns before any read.
     */
    private void loadViewsResource(@Nullable ViewConfigHolder parent, ViewConfigHolder w, String resource,
                                   Set<Path> resolvedResources) {
        Path resourcePath = w.resolveResource(resource);
        if (parent != null) {
            if (!Files.exists(resourcePath)) {
                resourcePath = parent.resolveResource(resource);
            }
        }
        if (!Files.exists(resourcePath)) {
            logger.debug("Resource {} not found", resourcePath.toString());
            return;
        }

        if (resolvedResources.contains(resourcePath))
            return;
        resolvedResources.add(resourcePath);

        Path realPath;
        try {
            realPath = resourcePath.toRealPath();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        loadViewsInto(w, realPath);
    }

    /**
     * A file that fails to parse still yields a ViewConfig with a null document, returned without
     * views; otherwise each top-level view element becomes a View with re-serialized XML, and only
     * views whose entity resolves are initialised and registered.
     */
    private ViewConfig loadViewsFromPath(Path resourcePath) {
        ViewConfig viewConfig = readViewConfig(resourcePath);
        if (viewConfig.getDocument() == null)
            return viewConfig;

        for (Element element : DomUtil.getChildren(viewConfig.getDocument().getDocumentElement(), "view")) {
            View v = new View();
            v.setXml(ViewXml.toXml(element, model));
            v.setViewConfig(viewConfig);

            Entity e = entityResolver.resolveEntity(v);

            if (e != null) {
                v.setEntity(e);
                entityResolver.initView(v);
                model.getAppLock().execute(new RegisterViewTask(this, e, v));
            }
        }
        return viewConfig;
    }

    private ViewConfig loadViewsInto(ViewConfigHolder w, Path resourcePath) {
        ViewConfig viewConfig = loadViewsFromPath(resourcePath);
        w.addViewConfig(viewConfig);
        return viewConfig;
    }

    /**
     * Re-reads one file from its real path and reconciles it with the model: existing views of the
     * same name are updated in place when they differ, new ones are expanded and registered, and
     * views that came from this file but are gone from it are removed.
     */
    public void reloadViews(ViewConfigHolder viewConfigHolder, ViewConfig viewConfig) {
        if (viewConfigHolder == null || viewConfig == null)
            return;

        Map<Entity, List<View>> entityViewsMap = new HashMap<>();

        ViewConfig reloadedViewConfig = readViewConfig(viewConfig.getRealPath());

        // The reloaded config is added to the holder even when parsing failed, and in that case
        // the method returns before touching any view.
        viewConfigHolder.addViewConfig(reloadedViewConfig);
        if (reloadedViewConfig.getDocument() == null)
            return;

        ViewChangeSet viewChangeSet = new ViewChangeSet(model, ViewLoader.class);

        for (Element element : DomUtil.getChildren(reloadedViewConfig.getDocument().getDocumentElement(), "view")) {
            View reloadedView = new View();
            reloadedView.setXml(ViewXml.toXml(element, model));
            reloadedView.setViewConfig(reloadedViewConfig);

            Entity e = entityResolver.resolveEntity(reloadedView);
            if (e != null) {
                List<View> reloadedViews;

                // Every view resolved for an entity is recorded, changed or not, so the removal
                // pass below can tell which views the file still holds.
                if (entityViewsMap.containsKey(e)) {
                    reloadedViews = entityViewsMap.get(e);
                } else {
                    reloadedViews = new ArrayList<>();
                    entityViewsMap.put(e, reloadedViews);
                }
                reloadedView.setEntity(e);
                entityResolver.initView(reloadedView);
                View alreadyLoadedView = e.findView(reloadedView.getName());
                if (alreadyLoadedView != null) {
                    // The already-loaded View object is updated rather than replaced, so the
                    // object registered with the entity and model stays the same one.
                    alreadyLoadedView.setViewConfig(reloadedViewConfig);
                    if (!alreadyLoadedView.equals(reloadedView)) {
                        // The event is created before copyFrom and published only after the copy
                        // and expansion finish.
                        ViewUpdatedEvent updatedEvent = new ViewUpdatedEvent(alreadyLoadedView, this);
                        alreadyLoadedView.copyFrom(reloadedView);

                        //expand property tree
                        expandProperties(alreadyLoadedView);
                        updatedEvent.publish(eventBus);
                    }
                    reloadedViews.add(alreadyLoadedView);
                } else {
                    expandProperties(reloadedView);
                    model.getAppLock().execute(new RegisterNewViewTask(this, e, reloadedView));
                    reloadedViews.add(reloadedView);
                    eventBus.post(new ViewUpdatedEvent(reloadedView, this));
                }
             }
        }

        //check removed views
        for (Entity entity : model.getEntities()) {
            // An explicit iterator allows removing from the entity's list while walking it.
            Iterator<View> iterator = entity.getViews().iterator();
            while (iterator.hasNext()) {
                View v = iterator.next();
                // A view is dropped when it is not a default view, comes from a file with the same
                // path as the reloaded one, and was not recorded for its entity above; e.g. if the
                // file loses its order-edit element, that view leaves the entity and model, is
                // pointed at the reloaded config, and a ViewRemovedEvent is posted.
                if (!"_local".equals(v.getName()) && !"_minimal".equals(v.getName()) &&
                        isSameConfig(reloadedViewConfig, v.getViewConfig()) &&
                        (!entityViewsMap.containsKey(entity) || !entityViewsMap.get(entity).contains(v))) {
                    iterator.remove();
                    model.getViews().remove(v);
                    v.setViewConfig(reloadedViewConfig);
                    eventBus.post(new ViewRemovedEvent(v, this));
                }
            }
        }

        viewChangeSet.publish(eventBus);
    }

    /**
     * Configs match by identity, or by equal path when both are non-null; a single null never
     * matches.
     */
    private boolean isSameConfig(ViewConfig viewConfig1, ViewConfig viewConfig2) {
        if (viewConfig1 == viewConfig2)
            return true;
        if (viewConfig1 == null || viewConfig2 == null)
            return false;

        return viewConfig1.getPath().equals(viewConfig2.getPath());
    }

    /**
     * Parse errors are posted as a ViewLoadErrorEvent rather than thrown, and the returned config
     * then has a null document and false as its last constructor argument.
     */
    private ViewConfig readViewConfig(Path resourcePath) {
        Document document = null;
        try {
            document = ViewXml.read(resourcePath);
        } catch (XmlReadException e) {
            eventBus.post(new ViewLoadErrorEvent(this, e));
        }
        return new ViewConfig(resourcePath, resourcePath.getFileName().toString(), document, document != null);
    }

    private void populateViews() {
        expandViewProperties();
    }

    private void expandViewProperties() {
        for (Entity entity : model.getEntities()) {
            // Entities with zero or one view are skipped; properties are expanded without copying
            // child view properties.
            if (entity.getViews().isEmpty() || entity.getViews().size() == 1)
                continue;

            for (View view : entity.getViews()) {
                for (ViewProperty viewProperty : view.getProperties()) {
                    viewBuilder.expandProperties(viewProperty, false);
                }
            }
        }
    }

    /**
     * Resolves linked child views on each top-level property tree without copying their properties
     * in.
     */
    public void expandProperties(View view) {
        for (ViewProperty viewProperty : view.getProperties()) {
            viewBuilder.expandProperties(viewProperty, false);
        }
    }

    /**
     * A name in the edit wins over the view's current name. When the edit carries a previous
     * config, a copy of the view bound to that old config and the chosen name is removed from the
     * old file first, then the view is saved.
     */
    public void applyViewEdit(View view, ViewEdit edit) {
        String viewName = edit.has("name") ? (String) edit.get("name") : view.getName();
        if (edit.has("viewConfig")) {
            ViewConfig oldViewConfig = (ViewConfig) edit.get("viewConfig");
            View removedView = new View().copyFrom(view);
            removedView.setViewConfig(oldViewConfig);
            removedView.setName(viewName);
            removeView(removedView);
        }

        saveView(view, viewName);
    }

    @SneakyThrows
    public void saveView(View view, String viewName) {
        if ("_local".equals(viewName) || "_minimal".equals(viewName)) {
            throw new IllegalArgumentException("You can't name view _local or _minimal");
        }
        if (Strings.isNullOrEmpty(viewName)) {
            throw new IllegalArgumentException("View must have a name");
        }

        Entity entity = view.getEntity();
        entityResolver.checkView(view, entity);

        // An existing element with the same class or entity name and view name is replaced and its
        // document rewritten whole; otherwise the view is appended to its config, refused first
        // when that config failed to parse.
        ViewElement viewElement = findViewElement(view, entity.getFqn(), entity.getName(), viewName);
        if (viewElement != null) {
            Element oldElement = viewElement.getElement();
            Document newViewDocument = ViewXml.parse(view.getXml());
            Element newElement = newViewDocument.getDocumentElement();

            // importNode copies the new element into the old document, since DOM nodes cannot be
            // inserted into a different document directly.
            Node imported = oldElement.getOwnerDocument().importNode(newElement, true);
            oldElement.getParentNode().replaceChild(imported, oldElement);

            Document d = viewElement.getViewConfig().getDocument();
            String newContent = ViewXml.toXml(d, model);

            fileWriter.write(viewElement.getViewConfig().getRealPath(), newContent);
        } else {
            if (view.getViewConfig() != null && !view.getViewConfig().isValid())
                throw new InvalidViewConfigException(view.getViewConfig().getPath());
            appendViewToConfig(view);
        }
    }

    public void persistView(View view) {
        saveView(view, view.getName());
    }

    private void appendViewToConfig(View view) {
        if ("_local".equals(view.getName()) || "_minimal".equals(view.getName())) {
            throw new IllegalArgumentException("You can't name view _local or _minimal");
        }
        if (Strings.isNullOrEmpty(view.getName())) {
            throw new IllegalArgumentException("View must have a name");
        }

        // A view with no config posts an error notification instead of throwing; otherwise its XML
        // becomes the last child of the root element and the file is rewritten.
        ViewConfig owner = view.getViewConfig();

        if (owner == null) {
            eventBus.post(new NotificationEvent("Error writing view", "Missing views.xml in module",
                    MessageType.ERROR));
            return;
        }

        Document document = owner.getDocument();

        Document newViewDocument = ViewXml.parse(view.getXml());
        Element newElement = newViewDocument.getDocumentElement();

        Node imported = document.importNode(newElement, true);

        document.getDocumentElement().appendChild(imported);
        String newContent = ViewXml.toXml(document, model);

        fileWriter.write(owner.getRealPath(), newContent);
    }

    /**
     * The element is looked up under the old class, so a view moved to another entity class keeps
     * its element but gets the new fqn in its class attribute; nothing happens if no element
     * matches.
     */
    public void updateViewClass(View view, String oldClass) {
        ViewElement viewElement = findViewElement(view, oldClass, view.getEntity().getName(), view.getName());
        if (viewElement != null) {
            Element e = viewElement.getElement();
            e.setAttribute("class", view.getEntity().getFqn());
            fileWriter.write(viewElement.getViewConfig().getRealPath(), ViewXml.toXml(viewElement.getViewConfig().getDocument(), model));
        }
    }

    /**
     * Does nothing if no element is found; otherwise removes it from the cached document and
     * rewrites the file, so the in-memory document and the file agree afterwards.
     */
    public void removeView(View view) {
        ViewElement viewElement = findViewElement(view, view.getEntity().getFqn(), view.getEntity().getName(), view.getName());
        if (viewElement == null)
            return;

        Element element = viewElement.getElement();
        Node parent = element.getParentNode();
        parent.removeChild(element);

        Document d = viewElement.getViewConfig().getDocument();
        String newContent = ViewXml.toXml(d, model);
        fileWriter.write(viewElement.getViewConfig().getRealPath(), newContent);
    }

    /**
     * Returns null for system views and for configs whose document failed to parse, and throws if
     * the view has no config. An element matches when its class equals oldClass or its entity
     * attribute equals entityName, and its name equals viewName; one match is returned, none gives
     * null, more throws IllegalStateException.
     */
    @Nullable
    public ViewElement findViewElement(View view, String oldClass, String entityName, String viewName) {
        if (view == null || view.isSystem())
            return null;

        ViewConfig viewConfig = view.getViewConfig();

        Assertions.checkNotNull(viewConfig, "Configuration file not found to view: " + view.getName());
        if (viewConfig.getDocument() == null)
            return null;

        Element root = viewConfig.getDocument().getDocumentElement();
        Set<ViewElement> entries = new HashSet<>();

        // Only direct children of the root are scanned, whatever their tag name.
        for (Element e : DomUtil.getChildren(root)) {
            String entity = e.getAttribute("class");

            String prevEntity = e.getAttribute("entity");
            String name = e.getAttribute("name");

            if (!(oldClass.equals(entity) || entityName.equals(prevEntity)))
                continue;

            if (!viewName.equals(name))
                continue;

            entries.add(new ViewElement(viewConfig, e));
        }
        if (entries.size() == 1) {
            return (ViewElement) entries.toArray()[0];
        } else if (entries.isEmpty()) {
            return null;
        } else
            throw new IllegalStateException("Several views with the same class & name found");
    }

    @Subscribe
    public void onDataChanged(DataChangedEvent event) {
        // Data changes are handled under the application lock.
        model.getAppLock().execute(new DataChangedTask(this, event));
    }

}
