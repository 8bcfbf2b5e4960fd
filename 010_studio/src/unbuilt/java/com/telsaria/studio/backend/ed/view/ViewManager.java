/*
 * Loads entity views from view configuration XML files into the project model and writes edited
 * views back into those files. loadViews clears all views and adds the built-in _minimal, _local
 * and optionally _base views to every entity. It then reads the files listed under
 * cuba.viewsConfig for base projects, the global module and the portal, web and desktop modules,
 * sharing one set of processed paths so a resolved file is read once. reloadViewConfig reparses
 * one file and syncs entity views with it, while writeView, appendView, removeView and
 * updateViewClass edit the DOM cached in a ModuleResource and write the whole document out through
 * the file service. Reload requests and file changes arrive through event-bus subscriptions
 * registered in the constructor.
 */
package com.telsaria.studio.backend.ed.view;

import com.google.common.base.Strings;
import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventHub;
import com.telsaria.studio.backend.ProjectFileService;
import com.telsaria.studio.backend.appprops.AppProperties;
import com.telsaria.studio.backend.appprops.AppProperties2;
import com.telsaria.studio.backend.appprops.PropertySource;
import com.telsaria.studio.backend.appprops.ScreenProperties;
import com.telsaria.studio.backend.appprops.WebAppProperties;
import com.telsaria.studio.backend.entitydesigner.EntityAttributeResolver;
import com.telsaria.studio.backend.lock.AppLock;
import com.telsaria.studio.backend.pm.ProjectUtils;
import com.telsaria.studio.common.Assert;
import com.telsaria.studio.common.XmlUtils;
import com.telsaria.studio.common.events.ChangeTracker;
import com.telsaria.studio.common.events.ErrorEvent;
import com.telsaria.studio.common.events.FileChangeEvent;
import com.telsaria.studio.common.events.ModelEntityEvent;
import com.telsaria.studio.common.events.NotificationEvent;
import com.telsaria.studio.common.events.ViewEvent;
import com.telsaria.studio.common.events.ViewPayloadHolder;
import com.telsaria.studio.common.events.ViewsLoadedEvent;
import com.telsaria.studio.common.events.ViewsReloadRequestEvent;
import com.telsaria.studio.common.exceptions.CodedException;
import com.telsaria.studio.common.exceptions.LocatedException;
import com.telsaria.studio.common.model.AbstractModule;
import com.telsaria.studio.common.model.DesktopModule;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.GlobalModule;
import com.telsaria.studio.common.model.ModuleResource;
import com.telsaria.studio.common.model.PortalModule;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.View;
import com.telsaria.studio.common.model.ViewProperty;
import com.telsaria.studio.common.model.WebModule;
import com.telsaria.studio.common.model.base.BaseGlobalModule;
import com.telsaria.studio.common.model.base.BaseModule;
import com.telsaria.studio.common.model.base.BaseProject;
import com.telsaria.studio.common.model.base.BaseProjectEntity;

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

public class ViewManager {

    private Logger logger = LoggerFactory.getLogger(getClass());

    Project model;
    private EventHub eventBus;
    private ProjectFileService fileStorage;
    private AppProperties appProps;
    private ScreenProperties portalProps;
    private AppProperties2 desktopProps;
    private EntityAttributeResolver sessionContext;
    private ViewXmlMapper xmlMapper;
    private WebAppProperties webProps;
    private ViewBuilder viewBuilder;
    private AppLock appLock;

    public ViewManager(Project model, EventHub eventBus, ProjectFileService fileStorage,
                       AppProperties appProps, ScreenProperties portalProps, AppProperties2 desktopProps,
                       EntityAttributeResolver sessionContext, ViewXmlMapper xmlMapper, WebAppProperties webProps, ViewBuilder viewBuilder, AppLock appLock) {
        this.model = model;
        this.eventBus = eventBus;
        this.fileStorage = fileStorage;
        this.appProps = appProps;
        this.portalProps = portalProps;
        this.desktopProps = desktopProps;
        this.sessionContext = sessionContext;
        this.xmlMapper = xmlMapper;
        this.webProps = webProps;
        this.viewBuilder = viewBuilder;
        this.appLock = appLock;
        // Registering here rather than in init means the @Subscribe handlers receive events as
        // soon as the object exists; dispose is the matching unregister.
        eventBus.register(this);
    }

    @PostConstruct
    public void init() {
    }

    @PreDestroy
    public void dispose() {
        eventBus.unregister(this);
    }

    @Subscribe
    public void onReloadRequest(ViewsReloadRequestEvent event) {
        long start = System.currentTimeMillis();
        // Passes false, so a reload request never posts the ModelEntityEvent change set; only
        // ViewsLoadedEvent is posted, and only when loadViews does not return early.
        loadViews(false);
        logger.debug("[perf] Views loaded in " + (System.currentTimeMillis() - start) + " ms");
    }

    /**
     * Rebuilds every view from scratch; reload only decides whether detected model changes are
     * posted afterwards. Order matters: views are cleared first, defaults are added before any
     * file is read, and properties are expanded only after all modules have been loaded.
     */
    public void loadViews(boolean reload) {
        logger.debug("Loading views");
        // Created before anything is cleared; detectChanges is called on it only after the views
        // have been rebuilt.
        ModelEntityEvent event = new ModelEntityEvent(model, this);

        // reset previous loaded views
        for (BaseProject baseProject : model.getAllProjects()) {
            // Base project entity views and base project views are cleared directly here, while
            // project entities are cleared by ClearViewsTask under the app lock in the next step.
            for (BaseProjectEntity entity : baseProject.getAllEntities()) {
                entity.getViews().clear();
            }
            baseProject.getViews().clear();
        }
        model.getAppLock().executeWithLock(new ClearViewsTask(this));

        // An empty list returns here, after clearing: entities are left without even the default
        // views, markLoaded is not called and no ViewsLoadedEvent is posted.
        List<String> viewsConfigs = appProps.getValues("cuba.viewsConfig");
        if (viewsConfigs.isEmpty()) {
            logger.warn("cuba.viewsConfig is empty");
            return;
        }

        // Defaults go in before any file is read, so each entity's list starts with _minimal,
        // _local and, when the base group is enabled, _base.
        addDefaultViews();

        // load local views from base projects
        for (BaseProject baseProject : model.getAllProjects()) {
            // Only base projects that have a BaseGlobalModule contribute views; their files go
            // through loadResourceView, which records them neither in a module's view configs nor
            // in processedViewConfigs.
            BaseModule globalModule = baseProject.getModule(BaseGlobalModule.class);
            if (globalModule != null) {
                for (String viewConfigPath : viewsConfigs) {
                    if (Strings.isNullOrEmpty(viewConfigPath)) {
                        continue;
                    }
                    loadResourceView(globalModule, viewConfigPath);
                }
            }
        }

        Class modClass = com.telsaria.studio.common.model.GlobalModule.class;
        // Shared with loadModuleViews, so a path already read for the global module is skipped
        // when another module falls back to the same file.
        Set<Path> processedViewConfigs = new HashSet<>();
        // reset previous loaded views in view config
        model.getModule(modClass).getViewConfigs().clear();

        // load views from globalModule
        for (String viewConfigPath : viewsConfigs) {
            if (Strings.isNullOrEmpty(viewConfigPath)) {
                continue;
            }
            // A null root module gives the global module no fallback: a path missing from its
            // source tree is only logged.
            loadViewConfig(null, model.getModule(modClass), viewConfigPath, processedViewConfigs);
        }

        // load views from other modules
        loadModuleViews(PortalModule.class, portalProps, processedViewConfigs);
        // Modules are processed portal, web, desktop. If the web module lacks a listed file,
        // loadViewConfig falls back to the global module's copy, whose path is already in the set,
        // so nothing is re-read and the web module gets no config for that entry.
        loadModuleViews(WebModule.class, webProps, processedViewConfigs);
        loadModuleViews(DesktopModule.class, desktopProps, processedViewConfigs);

        logger.debug("Populating views");
        // Expands the properties of the views loaded for project entities; base project entities
        // are not included.
        populateViews();

        if (reload) {
            // Only a reload call checks the event for changes, and it is posted only when
            // something changed.
            event.detectChanges();

            if (event.hasChanges()) {
                eventBus.post(event);
            }
        }
        appLock.markLoaded(model);
        eventBus.post(new ViewsLoadedEvent());
    }

    /**
     * Reads the module's own cuba.viewsConfig list from the given property source; a module absent
     * from the project is skipped. An empty list returns before the module's previous view configs
     * are cleared, so those stay attached.
     */
    private void loadModuleViews(Class<? extends AbstractModule> modClass, PropertySource props, Set<Path> processedViewConfigs) {
        AbstractModule module = model.findModule(modClass);
        if (module != null) {
            List<String> viewsConfigs = props.getValues("cuba.viewsConfig");
            if (viewsConfigs.isEmpty()) {
                logger.warn("cuba.viewsConfig is empty");
                return;
            }
            // reset previous loaded views in view config
            module.getViewConfigs().clear();

            // Each path is first resolved in this module's source tree and, when missing there, in
            // the global module's.
            AbstractModule globalModule = model.getModule(com.telsaria.studio.common.model.GlobalModule.class);
            // load views of the module, falling back to globalModule
            for (String viewConfigPath : viewsConfigs) {
                if (Strings.isNullOrEmpty(viewConfigPath)) {
                    continue;
                }
                loadViewConfig(globalModule, module, viewConfigPath, processedViewConfigs);
            }
        }
    }

    /**
     * Project entities and every base project entity get the same built-in views from ViewBuilder;
     * the base-group flag is read once and applies to all of them.
     */
    private void addDefaultViews() {
        boolean enabled = ProjectUtils.isBaseGroupEnabled(model.getBaseProjectsGroup());
        for (Entity entity : model.getEntities()) {
            entity.getViews().add(viewBuilder.createMinimalView(entity));
            entity.getViews().add(viewBuilder.createLocalView(entity));
            if (enabled) {
                entity.getViews().add(viewBuilder.createBaseView(entity));
            }
        }

        for (BaseProject baseProject : model.getAllProjects()) {
            for (BaseProjectEntity entity : baseProject.getAllEntities()) {
                entity.getViews().add(viewBuilder.createMinimalView(entity));
                entity.getViews().add(viewBuilder.createLocalView(entity));
                if (enabled) {
                    entity.getViews().add(viewBuilder.createBaseView(entity));
                }
            }
        }
    }

    /**
     * Base project files are resolved with resolvePath instead of resolveSrcPath. A missing file
     * is only logged at debug level, while an IOException from toRealPath is rethrown unchecked
     * and ends the whole load.
     */
    private void loadResourceView(BaseModule baseModule, String path) {
        Path viewConfig = baseModule.resolvePath(path);
        if (!Files.exists(viewConfig)) {
            logger.debug("Resource {} not found", viewConfig.toString());
            return;
        }
        Path realPath;
        try {
            realPath = viewConfig.toRealPath();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        readViewConfig(realPath);
    }

    /**
     * Resolution order is the module's source path, then the root module's when one is given and
     * the first path is missing. The duplicate check uses the resolved path before toRealPath and
     * records it on first sight.
     */
    private void loadViewConfig(@Nullable AbstractModule rootModule, AbstractModule module, String path, Set<Path> processedViewConfigs) {
        Path viewConfig = module.resolveSrcPath(path);
        if (rootModule != null && !Files.exists(viewConfig)) {
            viewConfig = rootModule.resolveSrcPath(path);
        }
        if (!Files.exists(viewConfig)) {
            logger.debug("Resource {} not found", viewConfig.toString());
            return;
        }
        if (processedViewConfigs.contains(viewConfig)) {
            return;
        } else {
            processedViewConfigs.add(viewConfig);
        }
        Path realPath;
        try {
            realPath = viewConfig.toRealPath();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // Views go to their entities and the parsed file is attached to the module, so later edits
        // can reach the file through each view's config.
        readModuleViewConfig(module, realPath);
    }

    /**
     * Each view child of the root becomes a View holding its own XML string and a reference to the
     * parsed file. Views whose entity cannot be resolved are dropped. A reserved name makes
     * readXml throw LocatedException, which nothing here catches, so it ends loadViews. A file
     * that failed to parse yields a resource with a null document and no views.
     */
    private ModuleResource readViewConfig(Path realPath) {
        ModuleResource moduleResource = parseViewConfig(realPath);
        if (moduleResource.getDocument() == null) {
            return moduleResource;
        }
        List<Element> nodeList = DomUtil.getChildren(moduleResource.getDocument().getDocumentElement(), "view");
        for (Element viewElement : nodeList) {
            // resolve new view
            View newView = new View();
            newView.setXml(XmlUtils.elementToXml(viewElement, model));
            newView.setViewConfig(moduleResource);

            Entity entity = xmlMapper.resolveEntity(newView);
            if (entity != null) {
                newView.setEntity(entity);
                xmlMapper.readXml(newView);

                // The view is added under the app lock only after its name and properties have
                // been read.
                model.getAppLock().executeWithLock(new AddLoadedViewTask(this, entity, newView));
            }
        }
        return moduleResource;
    }

    private ModuleResource readModuleViewConfig(AbstractModule module, Path realPath) {
        ModuleResource moduleResource = readViewConfig(realPath);
        module.addViewConfig(moduleResource);
        return moduleResource;
    }

    /**
     * Syncs entity views with a freshly parsed copy of one file. A null module or old config does
     * nothing. The new resource is added to the module even when parsing failed, in which case the
     * method stops before touching any view.
     */
    public void reloadViewConfig(AbstractModule module, ModuleResource oldConfig) {
        if (module == null || oldConfig == null) {
            return;
        }

        // Collects, per entity, every view the new file still defines; the clean-up loop below
        // removes same-file views missing from this map.
        Map<Entity, List<View>> stageList = new HashMap<>();

        ModuleResource config = parseViewConfig(oldConfig.getRealPath());
        module.addViewConfig(config);
        if (config.getDocument() == null) {
            return;
        }

        // Built with the class as its source and published only after all updates and removals.
        ModelEntityEvent event = new ModelEntityEvent(model, ViewManager.class);
        List<Element> nodeList = DomUtil.getChildren(config.getDocument().getDocumentElement(), "view");
        for (Element viewElement : nodeList) {
            // resolve new view
            View newView = new View();
            newView.setXml(XmlUtils.elementToXml(viewElement, model));
            newView.setViewConfig(config);

            Entity entity = xmlMapper.resolveEntity(newView);

            if (entity != null) {
                List<View> entityViewsStageList;
                if (stageList.containsKey(entity)) {
                    entityViewsStageList = stageList.get(entity);
                } else {
                    entityViewsStageList = new ArrayList<>();
                    stageList.put(entity, entityViewsStageList);
                }
                newView.setEntity(entity);
                xmlMapper.readXml(newView);

                // find old loaded view in entity
                View existingView = entity.getLastView(newView.getName());
                if (existingView != null) {
                    // update view status
                    existingView.setViewConfig(config);
                    if (!existingView.equals(newView)) {
                        // The ViewEvent is built before copyFrom changes existingView and
                        // published after the copied properties are expanded; an equal view only
                        // gets its config reference updated.
                        ViewEvent viewEvent = new ViewEvent(existingView, this);
                        existingView.copyFrom(newView);
                        normalizeProperties(existingView);

                        viewEvent.publishTo(eventBus);
                    }
                    entityViewsStageList.add(existingView);
                } else {
                    // add new view
                    normalizeProperties(newView);
                    // A view not yet on the entity is expanded, added under the app lock, and then
                    // announced with a ViewEvent.
                    model.getAppLock().executeWithLock(new AddViewTask(this, entity, newView));
                    entityViewsStageList.add(newView);
                    eventBus.post(new ViewEvent(newView, this));
                }

            }
        }
        // clean up other views from entity
        for (Entity entity : model.getEntities()) {
            // Only project entities are swept. The built-in _local, _minimal and _base views are
            // kept; any other view from a file with the same path that was not staged is removed
            // and announced with a ViewPayloadHolder. Example: the old file defined Order views
            // browse and edit, the new one only browse, so stageList holds Order with browse and
            // edit is removed.
            Iterator<View> iterator = entity.getViews().iterator();
            while (iterator.hasNext()) {
                View view = iterator.next();
                if (!"_local".equals(view.getName())
                        && !"_minimal".equals(view.getName())
                        && !"_base".equals(view.getName())
                        && isSameConfig(config, view.getViewConfig())) {
                    // remove views of this config that are not in the staging list
                    if (!stageList.containsKey(entity)
                            || !stageList.get(entity).contains(view)) {
                        iterator.remove();
                        // The removed view is pointed at the new resource before its removal is
                        // posted.
                        view.setViewConfig(config);

                        eventBus.post(new ViewPayloadHolder(view, this));
                    }
                }
            }
        }

        event.publishTo(eventBus);
    }

    /**
     * Identical references, including two nulls, match; a single null never does; otherwise the
     * getPath values decide.
     */
    private boolean isSameConfig(ModuleResource o1, ModuleResource o2) {
        if (o1 == o2) {
            return true;
        }
        if (o1 == null || o2 == null) {
            return false;
        }
        return o1.getPath().equals(o2.getPath());
    }

    /**
     * Only LocatedException is caught: it is posted as an ErrorEvent, and the resource is built
     * with a null document and with false as its last argument, which is doc != null. Other
     * exceptions from parsing propagate.
     */
    private ModuleResource parseViewConfig(Path realPath) {
        Document doc = null;
        try {
            doc = XmlUtils.parseFile(realPath);
        } catch (LocatedException e) {
            eventBus.post(new ErrorEvent(this, e));
        }
        return new ModuleResource(realPath, realPath.getFileName().toString(), doc, doc != null);
    }

    private void populateViews() {
        normalizeEntityViews();
    }

    /**
     * Entities with no view or a single view are skipped; for the rest, every top-level property
     * of every view is expanded with false as the flag.
     */
    private void normalizeEntityViews() {
        for (Entity entity : model.getEntities()) {
            if (entity.getViews().isEmpty()) {
                continue;
            }
            if (entity.getViews().size() == 1) {
                continue;
            }
            for (View view : entity.getViews()) {
                for (ViewProperty property : view.getProperties()) {
                    viewBuilder.expandProperties(property, false);
                }
            }
        }
    }

    /**
     * Same expansion for one view; reloadViewConfig calls it on changed and new views before they
     * are published.
     */
    public void normalizeProperties(View view) {
        for (ViewProperty property : view.getProperties()) {
            viewBuilder.expandProperties(property, false);
        }
    }

    /**
     * A renamed view is looked up in its file by the old name taken from the ChangeTracker. When
     * the view moved to another file, a copy carrying the previous config and old name is removed
     * from the old file first; writeView then appends the view to the new file, or replaces a
     * same-named element already there. Example: moving browse from the web file to the global
     * file deletes its element from the web file and appends it to the global one.
     */
    public void updateView(View view, ChangeTracker changeTracker) {
        String editedViewName = (changeTracker.hasChange("name"))
                ? (String) changeTracker.getPrevious("name")
                : view.getName();
        // remove the view from its previous config
        if (changeTracker.hasChange("viewConfig")) {
            ModuleResource prevResource = (ModuleResource) changeTracker.getPrevious("viewConfig");

            View oldView = new View().copyFrom(view);
            oldView.setViewConfig(prevResource);
            oldView.setName(editedViewName);
            removeView(oldView);
        }

        writeView(view, editedViewName);
    }

    @SneakyThrows
    public void writeView(View view, String oldViewName) {
        if (view.isSystem())
            throw new IllegalArgumentException("You can't name view _local or _minimal or _base");
        if (Strings.isNullOrEmpty(oldViewName))
            throw new IllegalArgumentException("View must have a name");

        Entity entity = view.getEntity();
        xmlMapper.updateXml(view, entity);

        ElementHolder holder = findViewElement(view, entity.getFqn(), entity.getName(), oldViewName);
        if (holder != null) {
            Element newElement = XmlUtils.parseXml(view.getXml()).getDocumentElement();
            Element oldElement = holder.getElement();
            // importNode copies the parsed element into the cached document, since replaceChild
            // only accepts nodes owned by that document; the cached DOM is thus updated in place
            // before serialization.
            Node importNode = oldElement.getOwnerDocument().importNode(newElement, true);
            oldElement.getParentNode().replaceChild(importNode, oldElement);

            String xml = XmlUtils.documentToXml(holder.getItem().getDocument(), model);

            fileStorage.writeFile(holder.getItem().getRealPath(), xml);
        } else {
            // A config that failed to parse has no usable document, so this throws CodedException
            // with its path instead of appending; a null config falls through to appendView, which
            // only posts a notification.
            if (view.getViewConfig() != null && !view.getViewConfig().isValid()) {
                throw new CodedException(
                        view.getViewConfig().getPath()
                );
            }
            appendView(view);
        }
    }

    public void saveView(View view) {
        writeView(view, view.getName());
    }

    /**
     * Adds the view's XML as the last child of its config's root element and writes the whole
     * document to the file's real path; a view with no config only triggers an error notification
     * and nothing is written.
     */
    private void appendView(View view) {
        if (view.isSystem())
            throw new IllegalArgumentException("You can't name view _local or _minimal or _base");
        if (Strings.isNullOrEmpty(view.getName()))
            throw new IllegalArgumentException("View must have a name");

        ModuleResource moduleResource = view.getViewConfig();
        if (moduleResource == null) {
            eventBus.post(new NotificationEvent("Error writing view", "Missing views.xml in module",
                    NotificationEvent.Type.ERROR));
            return;
        }
        Document doc = moduleResource.getDocument();
        Element newElement = XmlUtils.parseXml(view.getXml()).getDocumentElement();

        Node importNode = doc.importNode(newElement, true);
        doc.getDocumentElement().appendChild(importNode);
        String xml = XmlUtils.documentToXml(doc, model);
        fileStorage.writeFile(moduleResource.getRealPath(), xml);
    }

    /**
     * Locates the element by the previous class name and rewrites only its class attribute;
     * because findViewElement also matches on the entity attribute, an element keyed by entity
     * name gains a class attribute too. No match means no write.
     */
    public void updateViewClass(View view, String oldFqn) {
        ElementHolder elementHolder = findViewElement(view, oldFqn, view.getEntity().getName(), view.getName());
        if (elementHolder != null) {
            Element viewElement = elementHolder.getElement();
            viewElement.setAttribute("class", view.getEntity().getFqn());
            fileStorage.writeFile(elementHolder.getItem().getRealPath(), XmlUtils.documentToXml(elementHolder.getItem().getDocument(), model));
        }
    }

    /**
     * Removes the view's element from the cached document and rewrites the file; when no element
     * is found, system views included, the file is left untouched.
     */
    public void removeView(View view) {
        Entity entity = view.getEntity();
        ElementHolder holder = findViewElement(view, entity.getFqn(), entity.getName(), view.getName());
        if (holder == null) {
            return;
        }

        Element element = holder.getElement();
        element.getParentNode().removeChild(element);
        String xml = XmlUtils.documentToXml(holder.getItem().getDocument(), model);

        fileStorage.writeFile(holder.getItem().getRealPath(), xml);
    }

    /**
     * Scans every child of the root element, not only view elements. An element matches when its
     * name equals viewName and either its class equals entityClass or its entity attribute equals
     * entityName. System views and a config without a parsed document give null, a null config
     * fails the Assert, and two matching elements, for example both named edit with the entity's
     * class, throw IllegalStateException.
     */
    @Nullable
    public ElementHolder findViewElement(View view, String entityClass, String entityName, String viewName) {
        if (view == null || view.isSystem()) {
            return null;
        }
        ModuleResource viewConfig = view.getViewConfig();
        Assert.notNull(viewConfig, "Configuration file not found to view: " + view.getName());

        Document doc = viewConfig.getDocument();
        if (doc == null) {
            return null;
        }
        Element parent = doc.getDocumentElement();

        Set<ElementHolder> elementHolders = new HashSet<>();
        for (Element elm : DomUtil.getChildren(parent)) {
            if ((entityClass.equals(elm.getAttribute("class")) || entityName.equals(elm.getAttribute("entity"))) &&
                    viewName.equals(elm.getAttribute("name"))) {
                elementHolders.add(new ElementHolder(viewConfig, elm));
            }
        }

        if (elementHolders.size() == 1) {
            return (ElementHolder) elementHolders.toArray()[0];
        } else if (elementHolders.size() == 0) {
            return null;
        } else {
            throw new IllegalStateException("Several views with the same class & name found");
        }
    }

    @Subscribe
    public void onFileChanged(FileChangeEvent event) {
        // File changes are handled by ViewConfigChangeTask under the app lock, so module config
        // lists change only while the lock is held.
        model.getAppLock().executeWithLock(new ViewConfigChangeTask(this, event));
    }
}
