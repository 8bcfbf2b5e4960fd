/*
 * Builds each entity's list of views from XML view configuration files, keeps those lists in step
 * when a file is re-read, and writes view edits back to the files. loadViews clears the views and
 * adds the built-in views. It then reads each file named by the cuba.viewsConfig property for
 * app-project JPA modules, the persistent module and the desktop, screen and portal modules,
 * configures properties and posts events. Each "view" element becomes a View tied to the entity
 * the resolver finds, and registration runs under the project's app lock. Edits locate the
 * matching element with findViewElement, change the DOM in place and rewrite the whole file.
 */
package com.telsaria.studio.backend.ed.views;

import com.google.common.base.Strings;
import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.ConfigWriter;
import com.telsaria.studio.backend.EventBus;
import com.telsaria.studio.backend.editor.AttributeTypeResolver;
import com.telsaria.studio.backend.baseprojects.ProjectGroupUtils;
import com.telsaria.studio.backend.properties.CoreProperties;
import com.telsaria.studio.backend.properties.DesktopProperties;
import com.telsaria.studio.backend.properties.ModulePropertiesStore;
import com.telsaria.studio.backend.properties.PortalProperties;
import com.telsaria.studio.backend.properties.WebProperties;
import com.telsaria.studio.backend.tasks.TaskRecorder;
import com.telsaria.studio.common.EntityAssert;
import com.telsaria.studio.common.ProjectXmlUtils;
import com.telsaria.studio.common.events.ChangeParams;
import com.telsaria.studio.common.events.EnumChangeSet;
import com.telsaria.studio.common.events.ErrorEvent;
import com.telsaria.studio.common.events.FileChangedEvent;
import com.telsaria.studio.common.events.Notification;
import com.telsaria.studio.common.events.NotificationType;
import com.telsaria.studio.common.events.ViewRemovedEvent;
import com.telsaria.studio.common.events.ViewUpdatedEvent;
import com.telsaria.studio.common.events.ViewsLoadedEvent;
import com.telsaria.studio.common.events.ViewsReloadEvent;
import com.telsaria.studio.common.exceptions.ConfigParseException;
import com.telsaria.studio.common.exceptions.InvalidConfigException;
import com.telsaria.studio.common.model.DesktopModule;
import com.telsaria.studio.common.model.EntityModel;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.PersistentModule;
import com.telsaria.studio.common.model.PortalModule;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.ScreenModule;
import com.telsaria.studio.common.model.View;
import com.telsaria.studio.common.model.ViewConfig;
import com.telsaria.studio.common.model.ViewProperty;
import com.telsaria.studio.common.model.b.AppProject;
import com.telsaria.studio.common.model.b.DataStoreEntity;
import com.telsaria.studio.common.model.b.JpaModule;
import com.telsaria.studio.common.model.b.ModuleDir;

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
     * Project whose entities, modules and app lock most methods here read and change; unlike the
     * other fields it is package-visible.
     */
    Project project;
    private EventBus eventBus;
    private ConfigWriter configWriter;
    private CoreProperties coreProperties;
    private PortalProperties portalProperties;
    private DesktopProperties desktopProperties;
    private WebProperties webProperties;
    private AttributeTypeResolver attributeTypeResolver;
    /**
     * Finds, links and validates the entity a parsed view belongs to.
     */
    private ViewEntityResolver entityResolver;
    /**
     * Creates the built-in views and configures view properties.
     */
    private ViewFactory viewFactory;
    private TaskRecorder taskRecorder;

    /**
     * Registering with the bus is the last step, after every field is set, because the subscriber
     * methods use those fields.
     */
    public ViewLoader(Project project, EventBus eventBus,
                      ConfigWriter configWriter, CoreProperties coreProperties,
                      DesktopProperties desktopProperties, PortalProperties portalProperties,
                      AttributeTypeResolver attributeTypeResolver, ViewEntityResolver entityResolver,
                      WebProperties webProperties, ViewFactory viewFactory, TaskRecorder taskRecorder) {
        this.project = project;
        this.eventBus = eventBus;
        this.configWriter = configWriter;
        this.coreProperties = coreProperties;
        this.desktopProperties = desktopProperties;
        this.portalProperties = portalProperties;
        this.attributeTypeResolver = attributeTypeResolver;
        this.entityResolver = entityResolver;
        this.webProperties = webProperties;
        this.viewFactory = viewFactory;
        this.taskRecorder = taskRecorder;
        eventBus.register(this);
    }

    @PostConstruct
    public void init() {
    }

    /**
     * Stops reload and file-change events from reaching a discarded loader.
     */
    @PreDestroy
    public void destroy() {
        eventBus.unregister(this);
    }

    @Subscribe
    public void onViewsReload(ViewsReloadEvent event) {
        // A bus-triggered reload is non-incremental, so no change set is posted; only the elapsed
        // time is logged.
        long t = System.currentTimeMillis();
        loadViews(false);
        logger.debug("[perf] Views loaded in " + (System.currentTimeMillis() - t) + " ms");
    }

    /**
     * When incremental is true, the change set made at the start is applied after loading and
     * posted only if it holds changes; a full reload skips it. Every run that passes the property
     * check ends by recording the project and posting ViewsLoadedEvent.
     */
    public void loadViews(boolean incremental) {
        logger.debug("Loading views");
        EnumChangeSet changeSet = new EnumChangeSet(project, this);
        // Views of app-project entities and of app projects are emptied before any file is read.
        for (AppProject appProject : project.getAppProjects()) {
            for (DataStoreEntity entityModel : appProject.getAllEntities()) {
                entityModel.getViews().clear();
            }
            appProject.getViews().clear();
        }
        project.getAppLock().runLocked(new ViewsReloadTask(this));

        List<String> viewConfigs = coreProperties.getValues("cuba.viewsConfig");
        // With no configured files the method returns before the built-in views are added and
        // before ViewsLoadedEvent is posted.
        if (viewConfigs.isEmpty()) {
            logger.warn("cuba.viewsConfig is empty");
            return;
        }
        markDefaultViews();

        for (AppProject appProject : project.getAppProjects()) {
            // App projects without a JPA module contribute no file views; files read here are not
            // attached to any module and bypass the processed set.
            ModuleDir jpaModule = appProject.getModule(JpaModule.class);
            if (jpaModule != null) {
                for (String viewsCfg : viewConfigs) {
                    if (Strings.isNullOrEmpty(viewsCfg))
                        continue;

                    loadResourceView(jpaModule, viewsCfg);
                }
            }
        }
        Class<PersistentModule> persistentClass = PersistentModule.class;
        // Shared by the persistent module and the three client modules, so a file that several of
        // them resolve is read only once, by the first to reach it. A client module that falls
        // back to a file the persistent module already read skips it.
        Set<Path> processed = new HashSet<>();
        // The persistent module's config list is emptied before re-reading; loadViewConfig adds
        // each file back.
        project.getModule(persistentClass).getViewConfigs().clear();
        for (String viewsCfg : viewConfigs) {
            if (Strings.isNullOrEmpty(viewsCfg))
                continue;
            // No parent module is given, so a missing file is not looked up elsewhere.
            loadViewConfig(null, project.getModule(persistentClass), viewsCfg, processed);
        }

        // Order matters: desktop, then screen, then portal claim shared paths first.
        loadModuleViews(DesktopModule.class, desktopProperties, processed);
        loadModuleViews(ScreenModule.class, webProperties, processed);
        loadModuleViews(PortalModule.class, portalProperties, processed);

        logger.debug("Populating views");
        populateViews();

        if (incremental) {
            changeSet.apply();
            if (changeSet.hasChanges())
                eventBus.post(changeSet);
        }
        taskRecorder.record(project);
        eventBus.post(new ViewsLoadedEvent());
    }

    private void loadModuleViews(Class<? extends Module> moduleClass, ModulePropertiesStore moduleProperties, Set<Path> processed) {
        // An absent module is skipped. An empty property only logs a warning and returns before
        // clearing, so that module keeps the config list it already had.
        Module module = project.findModule(moduleClass);
        if (module != null) {
            List<String> moduleViewConfigs = moduleProperties.getValues("cuba.viewsConfig");
            if (moduleViewConfigs.isEmpty()) {
                logger.warn("cuba.viewsConfig is empty");
                return;
            }
            module.getViewConfigs().clear();
            Module persistentModule = project.getModule(PersistentModule.class);
            for (String viewsCfg : moduleViewConfigs) {
                if (Strings.isNullOrEmpty(viewsCfg))
                    continue;

                // Each file is resolved against this module first and then against the persistent
                // module.
                loadViewConfig(persistentModule, module, viewsCfg, processed);
            }
        }
    }

    /**
     * Adds the built-in local and minimal views to every project entity and every entity of each
     * app project. The base view is added as well when the base project group contains a base
     * project.
     */
    private void markDefaultViews() {
        boolean baseProjectPresent = ProjectGroupUtils.isBaseProjectPresent(project.getBaseProjectsGroup());
        for (EntityModel entityModel : project.getEntities()) {
            entityModel.getViews().add(viewFactory.createLocalView(entityModel));
            entityModel.getViews().add(viewFactory.createMinimalView(entityModel));
            if (baseProjectPresent) {
                entityModel.getViews().add(viewFactory.createBaseView(entityModel));
            }
        }
        for (AppProject appProject : project.getAppProjects()) {
            for (DataStoreEntity entityModel : appProject.getAllEntities()) {
                entityModel.getViews().add(viewFactory.createLocalView(entityModel));
                entityModel.getViews().add(viewFactory.createMinimalView(entityModel));
                if (baseProjectPresent) {
                    entityModel.getViews().add(viewFactory.createBaseView(entityModel));
                }
            }
        }
    }

    /**
     * A missing file is only logged. toRealPath resolves links, and an I/O failure there becomes a
     * RuntimeException that stops the whole load. The parsed config is not added to any module.
     */
    private void loadResourceView(ModuleDir module, String viewsCfg) {
        Path path = module.resolvePath(viewsCfg);
        if (!Files.exists(path)) {
            logger.debug("Resource {} not found", path.toString());
            return;
        }
        Path realPath;
        try {
            realPath = path.toRealPath();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        loadViewConfig(realPath);
    }

    private void loadViewConfig(@Nullable Module parentModule, Module module, String viewsCfg, Set<Path> processed) {
        // If the module lacks the file and a parent is given, the parent's copy is used; for
        // example, a screen module without its own file falls back to the persistent module's
        // file.
        Path path = module.resolvePath(viewsCfg);
        if (parentModule != null && !Files.exists(path)) {
            path = parentModule.resolvePath(viewsCfg);
        }
        if (!Files.exists(path)) {
            logger.debug("Resource {} not found", path.toString());
            return;
        }
        // The duplicate check uses the resolved path as given, before toRealPath is applied.
        if (processed.contains(path))
            return;
        processed.add(path);

        Path realPath;
        try {
            realPath = path.toRealPath();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        loadViewConfig(module, realPath);
    }

    private ViewConfig loadViewConfig(Path path) {
        // A file that fails to parse yields a config with no document and so no views.
        ViewConfig viewConfig = readViewConfig(path);

        Document document = viewConfig.getDocument();
        if (document == null)
            return viewConfig;
        // Only direct children of the root element named view are read. Views whose entity cannot
        // be resolved are dropped, and the rest are linked and registered under the app lock.
        for (Element viewEl : DomUtil.getChildren(document.getDocumentElement(), "view")) {
            View view = new View();
            view.setXml(ProjectXmlUtils.toXml(viewEl, project));
            view.setViewConfig(viewConfig);
            EntityModel entity = entityResolver.resolveEntity(view);
            if (entity != null) {
                view.setEntity(entity);
                entityResolver.linkEntity(view);
                project.getAppLock().runLocked(new EntityViewRegisterTask(this, entity, view));
            }
        }
        return viewConfig;
    }

    /**
     * The config is attached to the module even when parsing failed, so the module still lists the
     * file.
     */
    private ViewConfig loadViewConfig(Module module, Path path) {
        ViewConfig viewConfig = loadViewConfig(path);
        module.addViewConfig(viewConfig);
        return viewConfig;
    }

    /**
     * Re-reads one file and reconciles the entity views that came from it: existing views are
     * updated in place, new ones are registered, and views gone from the file are removed, each
     * with its own event. For example, if the file held views a and b for entity E and now holds
     * only a, then a is kept in prevLoaded for E and b is removed with a ViewRemovedEvent.
     */
    public void reloadViewConfig(Module module, ViewConfig config) {
        if (module == null || config == null)
            return;

        // Maps each entity to the views the new file still defines for it; the sweep below uses it
        // to decide removals.
        Map<EntityModel, List<View>> prevLoaded = new HashMap<>();
        ViewConfig viewConfig = readViewConfig(config.getRealPath());
        module.addViewConfig(viewConfig);
        // If the new file fails to parse, the new config is still added, but no view is updated or
        // removed.
        if (viewConfig.getDocument() == null)
            return;

        EnumChangeSet changeSet = new EnumChangeSet(project, ViewLoader.class);

        for (Element viewEl : DomUtil.getChildren(viewConfig.getDocument().getDocumentElement(), "view")) {
            View view = new View();
            view.setXml(ProjectXmlUtils.toXml(viewEl, project));
            view.setViewConfig(viewConfig);
            EntityModel entity = entityResolver.resolveEntity(view);
            if (entity != null) {
                List<View> view_ = prevLoaded.containsKey(entity) ? prevLoaded.get(entity) : new ArrayList<>();
                if (!prevLoaded.containsKey(entity)) {
                    prevLoaded.put(entity, view_);
                }
                view.setEntity(entity);
                entityResolver.linkEntity(view);

                // An existing view with the same name is re-pointed at the new config even when
                // unchanged. Only changed views are copied, reconfigured and announced; the event
                // object is built before copyFrom and posted after it.
                View viewFound = entity.getView(view.getName());
                if (viewFound != null) {
                    viewFound.setViewConfig(viewConfig);

                    if (!viewFound.equals(view)) {
                        ViewUpdatedEvent event = new ViewUpdatedEvent(viewFound, this);
                        viewFound.copyFrom(view);
                        configureProperties(viewFound);
                        event.post(eventBus);
                    }
                    view_.add(viewFound);
                } else {
                    // A view with a new name is configured, registered under the app lock and
                    // announced as updated.
                    configureProperties(view);
                    project.getAppLock().runLocked(new EntityViewUpdateTask(this, entity, view));

                    view_.add(view);
                    eventBus.post(new ViewUpdatedEvent(view, this));
                }
            }
        }
        // Only project entities are swept, and the built-in views are never removed here.
        for (EntityModel entity : project.getEntities()) {
            for (Iterator<View> it = entity.getViews().iterator(); it.hasNext(); ) {
                View view = it.next();
                if ("_local".equals(view.getName()) || "_minimal".equals(view.getName()) || "_base".equals(view.getName())) {
                    continue;
                }
                // Configs match by path, so views from the previous read of this file count. Those
                // absent from prevLoaded are removed and receive the new config before the event
                // is posted.
                if (isSameConfig(viewConfig, view.getViewConfig())) {
                    if (!prevLoaded.containsKey(entity) || !((List<View>) prevLoaded.get(entity)).contains(view)) {
                        it.remove();
                        view.setViewConfig(viewConfig);

                        eventBus.post(new ViewRemovedEvent(view, this));
                    }
                }
            }
        }
        changeSet.post(eventBus);
    }

    /**
     * Two different ViewConfig objects for the same file path count as the same config; null
     * matches only null.
     */
    private boolean isSameConfig(ViewConfig viewConfig1, ViewConfig viewConfig2) {
        if (viewConfig1 == viewConfig2)
            return true;

        if (viewConfig1 == null || viewConfig2 == null)
            return false;

        return viewConfig1.getPath().equals(viewConfig2.getPath());
    }

    /**
     * Parse errors are posted as an ErrorEvent instead of thrown. The result then has a null
     * document, and the last constructor argument records whether parsing succeeded. The config's
     * name is the file name.
     */
    private ViewConfig readViewConfig(Path path) {
        Document document = null;
        try {
            document = ProjectXmlUtils.readDocument(path);
        } catch (ConfigParseException e) {
            eventBus.post(new ErrorEvent(this, e));
        }
        return new ViewConfig(path, path.getFileName().toString(), document, document != null);
    }

    private void populateViews() {
        configureDuplicateViews();
    }

    private void configureDuplicateViews() {
        // Entities with zero or one view are skipped; for the rest, every property of every view
        // is configured.
        for (EntityModel entityModel : project.getEntities()) {
            if (entityModel.getViews().isEmpty() || entityModel.getViews().size() == 1)
                continue;

            for (View view : entityModel.getViews()) {
                for (ViewProperty viewProperty : view.getProperties()) {
                    viewFactory.configure(viewProperty, false);
                }
            }
        }
    }

    /**
     * Configures one view's properties the same way, whatever the number of views on its entity.
     */
    public void configureProperties(View view) {
        for (ViewProperty viewProperty : view.getProperties()) {
            viewFactory.configure(viewProperty, false);
        }
    }

    public void applyChange(View view, ChangeParams changeParams) {
        // The target name comes from the change parameters when given, else from the view's
        // current name.
        String name = changeParams.has("name") ? (String) changeParams.get("name") : view.getName();
        // A viewConfig parameter means the view must leave that file. A copy carrying that config
        // and the target name is removed from it, then the view is saved to its own config. For
        // example, moving view v from file A to file B with name n deletes element n from A, then
        // saves v under n to B.
        if (changeParams.has("viewConfig")) {
            ViewConfig config = (ViewConfig) changeParams.get("viewConfig");
            View oldView = new View().copyFrom(view);
            oldView.setViewConfig(config);
            oldView.setName(name);
            removeView(oldView);
        }
        saveViewWithName(view, name);
    }

    /**
     * SneakyThrows lets checked exceptions from the calls below propagate undeclared. System views
     * and empty names are rejected before any file is touched.
     */
    @SneakyThrows
    public void saveViewWithName(View view, String name) {
        if (view.isSystem()) {
            throw new IllegalArgumentException("You can't name view _local or _minimal or _base");
        }

        if (Strings.isNullOrEmpty(name)) {
            throw new IllegalArgumentException("View must have a name");
        }

        EntityModel entityModel = view.getEntity();

        entityResolver.validateEntity(view, entityModel);

        // An element matching the entity's class or entity name together with the given name is
        // replaced. More than one match makes findViewElement throw IllegalStateException.
        ViewEntry viewEntry = findViewElement(view, entityModel.getFqn(), entityModel.getName(), name);
        if (viewEntry != null) {
            Element oldViewEl = viewEntry.getElement();

            Document doc = ProjectXmlUtils.parseDocument(view.getXml());
            Element viewEl = doc.getDocumentElement();

            // importNode makes a deep copy owned by the target document, because DOM does not
            // allow inserting a node from another document. The whole document is then written
            // back, not only the element.
            Node viewNode = oldViewEl.getOwnerDocument().importNode(viewEl, true);
            oldViewEl.getParentNode().replaceChild(viewNode, oldViewEl);

            String xml = ProjectXmlUtils.toXml(viewEntry.getConfig().getDocument(), project);
            configWriter.write(viewEntry.getConfig().getRealPath(), xml);
        } else {
            // With no existing element the view is appended, but a config whose file failed to
            // parse is refused with InvalidConfigException.
            if (view.getViewConfig() != null && !view.getViewConfig().isValid()) {
                throw new InvalidConfigException(view.getViewConfig().getPath());
            }
            appendView(view);
        }
    }

    public void saveView(View view) {
        saveViewWithName(view, view.getName());
    }

    /**
     * Has the same name checks as saveViewWithName. With no config it posts an error notification
     * and writes nothing; otherwise the view's XML becomes the last child of the root element.
     */
    private void appendView(View view) {
        if (view.isSystem()) {
            throw new IllegalArgumentException("You can't name view _local or _minimal or _base");
        }

        if (Strings.isNullOrEmpty(view.getName())) {
            throw new IllegalArgumentException("View must have a name");
        }

        ViewConfig viewConfig = view.getViewConfig();
        if (viewConfig == null) {
            Notification evt = new Notification("Error writing view", "Missing views.xml in module", NotificationType.ERROR);
            eventBus.post(evt);
            return;
        }
        Document document = viewConfig.getDocument();

        Document doc = ProjectXmlUtils.parseDocument(view.getXml());
        Element viewEl = doc.getDocumentElement();

        Node viewNode = document.importNode(viewEl, true);
        Element viewsEl = document.getDocumentElement();
        viewsEl.appendChild(viewNode);

        String xml = ProjectXmlUtils.toXml(document, project);
        configWriter.write(viewConfig.getRealPath(), xml);
    }

    /**
     * Finds the element by the given class name, or by entity name, plus view name. It then sets
     * the class attribute to the entity's current class name and rewrites the file. For example,
     * with fqn a.Foo and entity class b.Foo, an element with class a.Foo gets class b.Foo. No
     * match changes nothing.
     */
    public void updateViewClass(View view, String fqn) {
        ViewEntry viewEntry = findViewElement(view, fqn, view.getEntity().getName(), view.getName());
        if (viewEntry != null) {
            Element viewTag = viewEntry.getElement();
            viewTag.setAttribute("class", view.getEntity().getFqn());
            configWriter.write(viewEntry.getConfig().getRealPath(),
                    ProjectXmlUtils.toXml(viewEntry.getConfig().getDocument(), project));
        }
    }

    /**
     * Does nothing when no element matches; otherwise deletes the element and rewrites the file.
     */
    public void removeView(View view) {
        ViewEntry viewEl = findViewElement(view, view.getEntity().getFqn(), view.getEntity().getName(), view.getName());
        if (viewEl == null)
            return;

        Element viewTag = viewEl.getElement();
        Node parent = viewTag.getParentNode();
        parent.removeChild(viewTag);
        String xml = ProjectXmlUtils.toXml(viewEl.getConfig().getDocument(), project);
        configWriter.write(viewEl.getConfig().getRealPath(), xml);
    }

    /*
    @param fqn not must be null
     */
    @Nullable
    public ViewEntry findViewElement(View view, String fqn, String entity, String name) {
        // A null view or a system view has no element, and a config that failed to parse also
        // yields null.
        if (view == null || view.isSystem())
            return null;
        ViewConfig viewConfig = view.getViewConfig();
        EntityAssert.assertNotNull(viewConfig, "Configuration file not found to view: " + view.getName());
        if (viewConfig.getDocument() == null)
            return null;

        Element viewsEl = viewConfig.getDocument().getDocumentElement();

        Set<ViewEntry> viewEntries = new HashSet<>();
        // Every child element of the root is checked, not only view elements. An element matches
        // when its class attribute equals fqn or its entity attribute equals the entity name, and
        // its name attribute equals name.
        for (Element viewEl : DomUtil.getChildren(viewsEl)) {
            if ((fqn.equals(viewEl.getAttribute("class"))
                    || entity.equals(viewEl.getAttribute("entity")))
                    && name.equals(viewEl.getAttribute("name"))) {
                viewEntries.add(new ViewEntry(viewConfig, viewEl));
            }
        }
        // Exactly one match is returned, none gives null, and several throw IllegalStateException.
        if (viewEntries.size() == 1) {
            return (ViewEntry) viewEntries.toArray()[0];
        } else if (viewEntries.isEmpty()) {
            return null;
        } else {
            throw new IllegalStateException("Several views with the same class & name found");
        }
    }

    @Subscribe
    public void onFileChanged(FileChangedEvent event) {
        // File changes are handled by FileChangeTask under the project's app lock.
        project.getAppLock().runLocked(new FileChangeTask(this, event));
    }

}
