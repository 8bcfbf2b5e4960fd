/*
 * Rebuilds the view lists of a project's entities from the XML view configuration files named by
 * the "cuba.viewsConfig" property, and writes view edits back to those files. An
 * EntitiesLoadedEvent triggers load, which clears all views, adds the built-in views, parses each
 * listed file for base projects and for the Global, Portal, Web and Desktop modules, then
 * populates view properties and posts events. reloadViews re-parses one file and compares it with
 * the views already held, posting change and remove events. The write, rename and remove methods
 * locate a view's element through findViewDefinition, edit the parsed DOM held by its ViewConfig,
 * and rewrite the whole file through FileProc. Changes to entity view lists that go through the
 * project's app lock are submitted as task objects.
 */
package com.telsaria.studio.backend.ed.view;

import com.google.common.base.Strings;
import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.FileProc;
import com.telsaria.studio.backend.appprops.AbstractAppPropertiesLoader;
import com.telsaria.studio.backend.appprops.CoreAppPropertiesLoader;
import com.telsaria.studio.backend.appprops.DesktopAppPropertiesLoader;
import com.telsaria.studio.backend.appprops.PortalAppPropertiesLoader;
import com.telsaria.studio.backend.appprops.WebAppPropertiesLoader;
import com.telsaria.studio.backend.ed.TypeHandler;
import com.telsaria.studio.backend.pm.BaseProjectVersions;
import com.telsaria.studio.backend.stat.StatManager;
import com.telsaria.studio.common.Preconditions;
import com.telsaria.studio.common.StudioXml;
import com.telsaria.studio.common.events.Changes;
import com.telsaria.studio.common.events.EntitiesLoadedEvent;
import com.telsaria.studio.common.events.ExceptionEvent;
import com.telsaria.studio.common.events.FileChangeEvent;
import com.telsaria.studio.common.events.NotificationEvent;
import com.telsaria.studio.common.events.ProjectChangeEvent;
import com.telsaria.studio.common.events.ViewChangeEvent;
import com.telsaria.studio.common.events.ViewRemoveEvent;
import com.telsaria.studio.common.events.ViewsLoadedEvent;
import com.telsaria.studio.common.exceptions.InvalidConfigAccessException;
import com.telsaria.studio.common.exceptions.ParseException;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.View;
import com.telsaria.studio.common.model.ViewConfig;
import com.telsaria.studio.common.model.base.BaseEntity;
import com.telsaria.studio.common.model.base.BaseModule;
import com.telsaria.studio.common.model.base.BaseProject;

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

import net.sf.practicalxml.DomUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ViewLoader {

    private Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Package-private, unlike the other collaborators; every read and write of entities, modules
     * and view configs goes through this project.
     */
    Project project;
    private EventEngine eventEngine;
    private FileProc fileProc;
    private ViewXmlParser viewXmlParser;
    private CoreAppPropertiesLoader coreAppPropertiesLoader;
    private PortalAppPropertiesLoader portalAppPropertiesLoader;
    private WebAppPropertiesLoader webAppPropertiesLoader;
    private DesktopAppPropertiesLoader desktopAppPropertiesLoader;
    private TypeHandler typeHandler;
    private ViewController viewController;
    private StatManager statManager;

    public ViewLoader(Project project, EventEngine eventEngine, FileProc fileProc, CoreAppPropertiesLoader coreAppPropertiesLoader,
                      PortalAppPropertiesLoader portalAppPropertiesLoader, DesktopAppPropertiesLoader desktopAppPropertiesLoader,
                      TypeHandler typeHandler, ViewXmlParser viewXmlParser, WebAppPropertiesLoader webAppPropertiesLoader,
                      ViewController viewController, StatManager statManager) {
        this.project = project;
        this.eventEngine = eventEngine;
        this.fileProc = fileProc;
        this.coreAppPropertiesLoader = coreAppPropertiesLoader;
        this.portalAppPropertiesLoader = portalAppPropertiesLoader;
        this.desktopAppPropertiesLoader = desktopAppPropertiesLoader;
        this.typeHandler = typeHandler;
        this.viewXmlParser = viewXmlParser;
        this.webAppPropertiesLoader = webAppPropertiesLoader;
        this.viewController = viewController;
        this.statManager = statManager;

        // Registering in the constructor means @Subscribe handlers can fire before init runs; stop
        // must be called so the event engine drops this instance.
        eventEngine.register(this);
    }

    @PostConstruct
    public void init() {
    }

    @PreDestroy
    public void stop() {
        eventEngine.unregister(this);
    }

    /**
     * Views refer to entities, so loading waits for this event; notify is false, so no
     * ProjectChangeEvent is posted, but ViewsLoadedEvent still is.
     */
    @Subscribe
    public void onEntitiesLoaded(EntitiesLoadedEvent e) {
        long start = System.currentTimeMillis();

        load(false);

        log.debug("[perf] Views loaded in " + (System.currentTimeMillis() - start) + " ms");
    }

    public void load(final boolean notify) {
        log.debug("Loading views");

        // Built before any view is cleared; it is only used when notify is true, where
        // collectChanges and hasChanges decide whether it is posted.
        final ProjectChangeEvent event = new ProjectChangeEvent(project, this);

        // Base-project views are cleared in place here, then ClearViewsTask is run through the
        // project's app lock.
        for (BaseProject baseProject : project.allBaseProjects()) {
            for (BaseEntity baseEntity : baseProject.getAllEntities()) {
                baseEntity.getViews().clear();
            }
            baseProject.getViews().clear();
        }

        project.getAppLock().execute(new ClearViewsTask(this));

        List<String> viewConfigs = coreAppPropertiesLoader.getProperties("cuba.viewsConfig");
        // Returning here happens after clearing, so entities are left without even the built-in
        // views, and neither statManager nor ViewsLoadedEvent is notified.
        if (viewConfigs.isEmpty()) {
            log.warn("cuba.viewsConfig is empty");
            return;
        }

        // Built-in views are added before any file is parsed, so reloadViews later finds them by
        // name and its removal sweep skips them explicitly.
        createDefaultViews();

        // Base projects only read their Global module, and these files are not recorded in
        // parsedViewConfigs.
        for (BaseProject baseProject : project.allBaseProjects()) {
            BaseModule baseModule = baseProject.getModule(BaseModule.Global.class);
            if (baseModule != null) {
                for (String fileName : viewConfigs) {
                    if (Strings.isNullOrEmpty(fileName))
                        continue;
                    loadViews(baseModule, fileName);
                }
            }
        }

        Class<? extends Module> moduleClass = Module.Global.class;
        // Shared by the Global pass and every client module, so a file reached through the global
        // fallback path is parsed only once; e.g. if Web has no own file for a listed name, the
        // Global file at that path is skipped as already parsed.
        Set<Path> parsedViewConfigs = new HashSet<>();
        // Client modules clear their own lists inside loadViewsForModule, so each module's list
        // reflects only this load.
        project.getModule(moduleClass).getViewConfigs().clear();
        for (String fileName : viewConfigs) {
            if (Strings.isNullOrEmpty(fileName))
                continue;
            // A null global module disables the fallback lookup, since this is the Global module
            // itself.
            loadViews(null, project.getModule(moduleClass), fileName, parsedViewConfigs);
        }

        // Each client module reads the property from its own properties loader, in the fixed order
        // Portal, Web, Desktop.
        loadViewsForModule(Module.Portal.class, portalAppPropertiesLoader, parsedViewConfigs);
        loadViewsForModule(Module.Web.class, webAppPropertiesLoader, parsedViewConfigs);
        loadViewsForModule(Module.Desktop.class, desktopAppPropertiesLoader, parsedViewConfigs);

        log.debug("Populating views");
        // Runs after every file is loaded, so properties are populated only once all views exist.
        populateViews();

        if (notify) {
            event.collectChanges();
            if (event.hasChanges())
                eventEngine.post(event);
        }

        statManager.onViewsLoaded(project);
        eventEngine.post(new ViewsLoadedEvent());
    }

    private void loadViewsForModule(Class<? extends Module> moduleClass, AbstractAppPropertiesLoader abstractAppPropertiesLoader,
                                    Set<Path> parsedViewConfigs) {
        // Modules the project lacks are skipped silently.
        Module module = project.getModuleOrNull(moduleClass);
        if (module != null) {
            List<String> viewConfigs = abstractAppPropertiesLoader.getProperties("cuba.viewsConfig");
            // The check precedes the clear, so an empty property leaves this module's previously
            // registered view configs in place.
            if (viewConfigs.isEmpty()) {
                log.warn("cuba.viewsConfig is empty");
                return;
            }
            module.getViewConfigs().clear();
            Module globalModule = project.getModule(Module.Global.class);
            for (String fileName : viewConfigs) {
                if (Strings.isNullOrEmpty(fileName))
                    continue;
                loadViews(globalModule, module, fileName, parsedViewConfigs);
            }
        }
    }

    private void createDefaultViews() {
        // The version check is done once for the whole group; only then does each entity also get
        // the base view.
        boolean platform_6_7_plus = BaseProjectVersions.platform_6_7_plus(project.getBaseProjectsGroup());

        for (Entity entity : project.getEntities()) {
            entity.getViews().add(viewController.getMinimal(entity));
            entity.getViews().add(viewController.getLocal(entity));

            if (platform_6_7_plus) {
                entity.getViews().add(viewController.getBase(entity));
            }
        }

        for (BaseProject baseProject : project.allBaseProjects()) {
            for (BaseEntity baseEntity : baseProject.getAllEntities()) {
                baseEntity.getViews().add(viewController.getMinimal(baseEntity));
                baseEntity.getViews().add(viewController.getLocal(baseEntity));

                if (platform_6_7_plus) {
                    baseEntity.getViews().add(viewController.getBase(baseEntity));
                }
            }
        }
    }

    /**
     * Parses a base-project file; the resulting ViewConfig is discarded, so these files are not
     * registered with any module.
     */
    private void loadViews(BaseModule module, String viewConfigFilename) {
        Path path = module.getReferencePath(viewConfigFilename);

        if (!Files.exists(path)) {
            log.debug("Resource {} not found", path.toString());
            return;
        }

        Path realPath;
        try {
            // A missing file was already handled above, so an IOException here is wrapped and
            // aborts the whole load rather than skipping the file.
            realPath = path.toRealPath();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        loadViews(realPath);
    }

    private void loadViews(@Nullable Module globalModule, Module module, String viewConfigFilename, Set<Path> parsedViewConfigs) {
        Path path = module.getReferencePath(viewConfigFilename);

        // The module's own path wins; the global module's path is tried only when the module has
        // no such file.
        if (globalModule != null && !Files.exists(path)) {
            path = globalModule.getReferencePath(viewConfigFilename);
        }

        if (!Files.exists(path)) {
            log.debug("Resource {} not found", path.toString());
            return;
        }

        // The check uses the path before toRealPath, and it runs after the existence check so a
        // missing file is never marked as parsed.
        if (parsedViewConfigs.contains(path))
            return;
        parsedViewConfigs.add(path);

        Path realPath;
        try {
            realPath = path.toRealPath();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        loadViews(module, realPath);
    }

    /**
     * Views are resolved one <view> element at a time; each element is reprinted to its own XML
     * string, and elements whose entity viewXmlParser cannot find are dropped without a message.
     */
    private ViewConfig loadViews(Path viewConfigRealPath) {
        ViewConfig viewConfig = parseViewConfig(viewConfigRealPath);
        // A null document means parsing failed and an ExceptionEvent was already posted; the
        // config is still returned so callers can register it.
        if (viewConfig.getDocument() == null)
            return viewConfig;

        Element rootElement = viewConfig.getDocument().getDocumentElement();
        for (Element viewElement : DomUtil.getChildren(rootElement, "view")) {
            final View view = new View();
            view.setXml(StudioXml.print(viewElement, project));
            view.setViewConfig(viewConfig);

            final Entity entity = viewXmlParser.findEntity(view);
            if (entity != null) {
                view.setEntity(entity);
                viewXmlParser.xmlToAttributes(view);
                project.getAppLock().execute(new AddLoadedViewTask(this, entity, view));
            }
        }
        return viewConfig;
    }

    private ViewConfig loadViews(Module module, Path viewConfigRealPath) {
        ViewConfig viewConfig = loadViews(viewConfigRealPath);
        // The config is registered even when its document is null, so an unparseable file stays
        // listed with its module.
        module.addViewConfig(viewConfig);
        return viewConfig;
    }

    /**
     * Diffs a re-parsed file against the current views: views with a matching name are updated in
     * place, new ones are added, and non-built-in views tied to this file but missing from it are
     * removed, each with its own event.
     */
    public void reloadViews(Module module, ViewConfig oldViewConfig) {
        if (module == null || oldViewConfig == null)
            return;

        // Records, per entity, every view still defined in the new file; the removal sweep below
        // spares these.
        Map<Entity, List<View>> checked = new HashMap<>();

        ViewConfig viewConfig = parseViewConfig(oldViewConfig.getRealPath());
        // Registered before the null-document check, so a file that no longer parses still
        // replaces the module's entry.
        module.addViewConfig(viewConfig);
        if (viewConfig.getDocument() == null)
            return;

        ProjectChangeEvent projectChangeEvent = new ProjectChangeEvent(project, ViewLoader.class);

        Element rootElement = viewConfig.getDocument().getDocumentElement();
        for (Element viewElement : DomUtil.getChildren(rootElement, "view")) {
            final View view = new View();
            view.setXml(StudioXml.print(viewElement, project));
            view.setViewConfig(viewConfig);

            final Entity entity = viewXmlParser.findEntity(view);
            if (entity != null) {
                List<View> checkedEntityViews;
                if (checked.containsKey(entity)) {
                    checkedEntityViews = checked.get(entity);
                } else {
                    checkedEntityViews = new ArrayList<>();
                    checked.put(entity, checkedEntityViews);
                }

                view.setEntity(entity);
                viewXmlParser.xmlToAttributes(view);

                // Matching is by name within the entity, so the existing View object survives and
                // listeners holding it see the update.
                View sameView = entity.getView(view.getName());
                if (sameView != null) {
                    // Reassigned even when the content is equal, so later findViewDefinition calls
                    // search the freshly parsed document.
                    sameView.setViewConfig(viewConfig);

                    if (!sameView.equals(view)) {
                        // The event is created before copyFrom and posted through postIfChanged
                        // after the properties are repopulated.
                        ViewChangeEvent event = new ViewChangeEvent(sameView, this);
                        sameView.copyFrom(view);

                        populateView(sameView);

                        event.postIfChanged(eventEngine);
                    }
                    checkedEntityViews.add(sameView);

                    continue;
                }

                populateView(view);

                project.getAppLock().execute(new AddLoadedViewTask(this, entity, view));
                checkedEntityViews.add(view);

                eventEngine.post(new ViewChangeEvent(view, this));
            }
        }

        // Only project entities are swept, not base-project entities. Example: the file held views
        // "a" and "b" for entity X and now holds only "a"; "b" has the same config path and is not
        // in checked, so it is removed and a ViewRemoveEvent posted.
        for (Entity entity : project.getEntities()) {
            Iterator<View> entityViewsIterator = entity.getViews().iterator();
            while (entityViewsIterator.hasNext()) {
                View view = entityViewsIterator.next();
                if (!"_local".equals(view.getName()) && !"_minimal".equals(view.getName()) && !"_base".equals(view.getName()) &&
                        sameViewConfig(viewConfig, view.getViewConfig()) && (!checked.containsKey(entity) || !checked.get(entity).contains(view))) {
                    entityViewsIterator.remove();

                    // The removed view is pointed at the new config before the event goes out.
                    view.setViewConfig(viewConfig);
                    eventEngine.post(new ViewRemoveEvent(view, this));
                }
            }
        }

        projectChangeEvent.postIfChanged(eventEngine);
    }

    /**
     * Two nulls or the same object count as equal; exactly one null does not; otherwise the
     * configs' paths are compared, so a re-parsed config matches the one it replaced.
     */
    private boolean sameViewConfig(ViewConfig v1, ViewConfig v2) {
        if (v1 == v2)
            return true;

        if (v1 == null || v2 == null)
            return false;

        return v1.getPath().equals(v2.getPath());
    }

    /**
     * Parse failures are reported as an ExceptionEvent instead of thrown; the config then carries
     * a null document and its last flag is false.
     */
    private ViewConfig parseViewConfig(Path realPath) {
        Document document = null;
        try {
            document = StudioXml.parse(realPath);
        } catch (ParseException e) {
            eventEngine.post(new ExceptionEvent(this, e));
        }
        return new ViewConfig(realPath, realPath.getFileName().toString(), document, document != null);
    }

    private void populateViews() {
        populateViewProperties();
    }

    private void populateViewProperties() {
        for (Entity entity : project.getEntities()) {
            // Only entities holding two or more views are populated; an entity with zero or one
            // view is skipped.
            if (!entity.getViews().isEmpty() && entity.getViews().size() != 1) {
                for (View view : entity.getViews()) {
                    for (View.Property property : view.getProperties()) {
                        viewController.populate(property, false);
                    }
                }
            }
        }
    }

    public void populateView(View view) {
        for (View.Property property : view.getProperties()) {
            viewController.populate(property, false);
        }
    }

    /**
     * The lookup uses the previous name when "name" changed, so the element still carrying the old
     * name is replaced rather than duplicated.
     */
    public void writeView(View view, Changes changes) throws InvalidConfigAccessException {
        String name;
        if (changes.isChanged("name"))
            name = (String) changes.getPrev("name");
        else
            name = view.getName();

        // On a move between files, a copy carrying the old config and old name is removed from the
        // old file first; the following lookup then finds nothing in the new file and the view is
        // appended there.
        if (changes.isChanged("viewConfig")) {
            ViewConfig prevConfig = (ViewConfig) changes.getPrev("viewConfig");

            View removedView = new View().copyFrom(view);
            removedView.setViewConfig(prevConfig);
            removedView.setName(name);

            removeView(removedView);
        }

        writeView(view, name);
    }

    /**
     * name only locates the existing element; the text written comes from attributesToXml, so a
     * rename writes the new name over the old element.
     */
    public void writeView(View view, String name) throws InvalidConfigAccessException {
        if (view.isSystem()) throw new IllegalArgumentException("You can't name view _local or _minimal or _base");
        if (Strings.isNullOrEmpty(name)) throw new IllegalArgumentException("View must have a name");

        Entity entity = view.getEntity();
        viewXmlParser.attributesToXml(view, entity);

        ElementLocation oldViewElemLoc = findViewDefinition(view, entity.getFqn(), entity.getName(), name);
        if (oldViewElemLoc != null) {
            Element oldViewElem = oldViewElemLoc.getElement();
            Element newViewElem = StudioXml.parse(view.getXml()).getDocumentElement();

            // The new element belongs to a separately parsed Document, and DOM requires it be
            // imported into the target document before replaceChild can use it.
            Node importing = oldViewElem.getOwnerDocument().importNode(newViewElem, true);
            oldViewElem.getParentNode().replaceChild(importing, oldViewElem);

            // The whole document is reprinted and written, and the replaced element keeps its
            // position among its siblings.
            String xml = StudioXml.print(oldViewElemLoc.getConfig().getDocument(), project);
            fileProc.writeString(oldViewElemLoc.getConfig().getRealPath(), xml);
        } else {
            // An existing but unparseable file is refused rather than overwritten; a null config
            // falls through to writeNewView, which reports it as a notification.
            if (view.getViewConfig() != null && !view.getViewConfig().isValid())
                throw new InvalidConfigAccessException(view.getViewConfig().getPath());

            writeNewView(view);
        }
    }

    public void writeView(View view) throws InvalidConfigAccessException {
        writeView(view, view.getName());
    }

    /**
     * Appends the view as the last child of the root element of its config's document and rewrites
     * the file.
     */
    private void writeNewView(View view) throws InvalidConfigAccessException {
        if (view.isSystem()) throw new IllegalArgumentException("You can't name view _local or _minimal or _base");
        if (Strings.isNullOrEmpty(view.getName())) throw new IllegalArgumentException("View must have a name");

        ViewConfig viewConfig = view.getViewConfig();

        if (viewConfig == null) {
            eventEngine.post(new NotificationEvent("Error writing view", "Missing views.xml in module", NotificationEvent.Type.ERROR));
            return;
        }

        Document document = viewConfig.getDocument();

        Element newViewElem = StudioXml.parse(view.getXml()).getDocumentElement();

        Node imported = document.importNode(newViewElem, true);

        Element views = document.getDocumentElement();
        views.appendChild(imported);

        String xml = StudioXml.print(document, project);
        fileProc.writeString(viewConfig.getRealPath(), xml);
    }

    public void renameClass(View view, String prevFqn) {
        // The element is looked up by the previous class name, or by entity name, and only its
        // class attribute is rewritten; a view not found in its file is left untouched.
        ElementLocation elementLocation = findViewDefinition(view, prevFqn, view.getEntity().getName(), view.getName());
        if (elementLocation != null) {
            elementLocation.getElement().setAttribute("class", view.getEntity().getFqn());
            fileProc.writeString(elementLocation.getConfig().getRealPath(), StudioXml.print(elementLocation.getConfig().getDocument(), project));
        }
    }

    public void removeView(View view) {
        // A view with no matching element returns without writing the file.
        ElementLocation viewElementLoc = findViewDefinition(view, view.getEntity().getFqn(), view.getEntity().getName(), view.getName());
        if (viewElementLoc == null)
            return;

        Element element = viewElementLoc.getElement();
        element.getParentNode().removeChild(element);

        String xml = StudioXml.print(viewElementLoc.getConfig().getDocument(), project);
        fileProc.writeString(viewElementLoc.getConfig().getRealPath(), xml);
    }

    @Nullable
    public ElementLocation findViewDefinition(View view, String classFqn, String entityName, String name) {
        // Built-in views are never stored in a file, so null is returned for them as for a null
        // view.
        if (view == null || view.isSystem())
            return null;

        ViewConfig config = view.getViewConfig();

        Preconditions.checkNotNullArgument(config, "Configuration file not found to view: " + view.getName());
        // A config whose file failed to parse has no document to search.
        Document document = config.getDocument();
        if (document == null)
            return null;

        Element rootEl = document.getDocumentElement();

        Set<ElementLocation> found = new HashSet<>();
        // All child elements of the root are checked, not only <view>; DOM getAttribute returns an
        // empty string for a missing attribute, so such elements match only when the compared
        // value is empty too.
        for (Element viewEl : DomUtil.getChildren(rootEl)) {
            // Either the class attribute or the entity attribute may identify the entity, but the
            // name must always match.
            if ((classFqn.equals(viewEl.getAttribute("class")) || entityName.equals(viewEl.getAttribute("entity")))
                    && name.equals(viewEl.getAttribute("name"))) {
                found.add(new ElementLocation(config, viewEl));
            }
        }

        // More than one match means the target is ambiguous, so it throws instead of guessing.
        if (found.size() == 1) {
            return found.toArray(new ElementLocation[0])[0];
        } else if (found.isEmpty()) {
            return null;
        } else {
            throw new IllegalStateException("Several views with the same class & name found");
        }
    }

    @Subscribe
    public void onFileChange(final FileChangeEvent event) {
        // File changes are handed to ViewConfigChangeTask through the app lock rather than handled
        // on the event thread.
        project.getAppLock().execute(new ViewConfigChangeTask(this, event));
    }

}
