/*
 * Keeps a project's full-text-search config in step with the model by listening on the event hub.
 * Project resets and changes to the watched file reload the config from the first existing path
 * named by the cuba.ftsConfig property. Entity additions, overrides and removals edit its XML
 * through FtsConfigXml and write the file back. When a dependency change gains a FtsProject, a
 * fresh config is generated and saved. The loaded config lives on the core module held in
 * ftsHolder, which is refreshed when the core module changes, and most handlers return early while
 * it is null.
 */
package com.telsaria.studio.backend.fts;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventHub;
import com.telsaria.studio.backend.ProjectFileService;
import com.telsaria.studio.backend.TemplateProcessor;
import com.telsaria.studio.backend.appprops.AppProperties;
import com.telsaria.studio.backend.pm.ProjectUtils;
import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.XmlUtils;
import com.telsaria.studio.common.events.ChangeTracker;
import com.telsaria.studio.common.events.ComponentStateEvent;
import com.telsaria.studio.common.events.EntityEvent;
import com.telsaria.studio.common.events.EntityPlainEvent;
import com.telsaria.studio.common.events.FileChangeEvent;
import com.telsaria.studio.common.events.FlagEvent;
import com.telsaria.studio.common.events.ModelEntityEvent;
import com.telsaria.studio.common.events.ProjectResetEvent;
import com.telsaria.studio.common.events.ProjectClosedEvent;
import com.telsaria.studio.common.model.CoreModule;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.FtsFilter;
import com.telsaria.studio.common.model.FtsItem;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.ProjectSource;
import com.telsaria.studio.common.model.base.BaseProject;
import com.telsaria.studio.common.model.base.FtsProject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FtsConfigService {

    /**
     * App property holding candidate config paths; saveConfig can write several paths joined by
     * spaces.
     */
    public static final String FTS_CONFIG_PROPERTY = "cuba.ftsConfig";

    private Logger log = LoggerFactory.getLogger(getClass());

    final Project projects;
    private final EventHub eventBus;
    private final AppProperties appProperties;
    private final FtsConfigXml xmlEditor;
    private final ProjectFileService fileStorage;
    /**
     * Core module that owns the loaded config. Most handlers return early when it is null, but
     * loadConfig and onFtsConfigUpdated expect it to be set.
     */
    CoreModule ftsHolder;
    private final TemplateProcessor templates;

    public FtsConfigService(Project projects, EventHub eventBus, AppProperties appProperties,
                            FtsConfigXml xmlEditor, ProjectFileService fileStorage, TemplateProcessor templates) {
        this.projects = projects;
        this.eventBus = eventBus;
        this.appProperties = appProperties;
        this.xmlEditor = xmlEditor;
        this.fileStorage = fileStorage;
        this.templates = templates;
        // Resolved here, and again only when a model event reports a change to core.
        this.ftsHolder = projects.findModule(CoreModule.class);

        // Registering in the constructor delivers events to the @Subscribe methods from
        // construction on; destroy undoes it.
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
    public void onProjectReset(ProjectResetEvent ev) {
        // Clearing first means that a project without a FtsProject, or with no existing candidate
        // file, ends up with no config.
        if (ftsHolder == null) return;
        ftsHolder.setFtsConfig(null);

        if (hasWebProject()) {
            loadConfig();
        }
    }

    public void loadConfig() {
        log.debug("Loading fts configuration");

        List<String> candidates = appProperties.getList(FTS_CONFIG_PROPERTY);
        if (candidates.isEmpty()) {
            log.warn("cuba.ftsConfig property is empty");
            return;
        }

        // Candidates are tried in order. Blank entries and paths that do not exist once resolved
        // by the core module are skipped, and the loop stops at the first file that loads.
        for (String path : candidates) {
            if (StringUtils.isBlank(path)) continue;

            Path realPath = ftsHolder.resolveSrcPath(path);
            if (! Files.exists(realPath)) continue;

            try {
                // The canonical form is stored, and onFileChanged compares it with event paths; a
                // failure here is rethrown unchecked, which aborts the load.
                realPath = realPath.toRealPath();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }

            String xml = FileUtils2.readFile(realPath);
            // The last argument is true when the property lists more than one path; for example,
            // "a.xml fts.xml" gives true.
            ProjectSource config = new ProjectSource(realPath, path, xml, candidates.size() > 1);

            // Items are parsed onto the config before it is installed and announced.
            xmlEditor.readItems(config);

            ftsHolder.setFtsConfig(config);
            // Posted once for each successful load; nothing is posted when no candidate exists.
            eventBus.post(new ProjectClosedEvent());
            break;
        }
    }

    public boolean hasWebProject() {
        // True only for a core project that has at least one FtsProject among all its projects.
        if (projects.isCore()) {
            for (BaseProject prj : projects.getAllProjects()) {
                if (prj instanceof FtsProject) {
                    return true;
                }
            }
        }
        return false;
    }

    public void saveConfig(ProjectSource config) {
        // Three forms. With a base-projects group, the value is the path prefixed by "+". Without
        // one, it is every project's own paths plus this path, separated by spaces; for example, a
        // project value "a.xml" and path fts.xml give "a.xml fts.xml". Otherwise it is just the
        // path.
        if (config.isIncludeBaseProjects()) {
            if (ProjectUtils.hasGroup(projects.getBaseProjectsGroup())) {
                appProperties.setProperty(FTS_CONFIG_PROPERTY, "+" + config.getPath(), null);
            } else {
                appProperties.setProperty(FTS_CONFIG_PROPERTY, Joiner.on(" ").join(collectIncludePaths(config)), null);
            }
        } else {
            appProperties.setProperty(FTS_CONFIG_PROPERTY, config.getPath(), null);
        }
    }

    public Set<String> collectIncludePaths(ProjectSource config) {
        // An insertion-ordered set, so a path repeated across projects appears once, at its first
        // position.
        Set<String> includes = new LinkedHashSet<>();
        List<BaseProject> projects = this.projects.getAllProjects();
        // Sorts the list returned by getAllProjects itself, putting CubaProject entries first so
        // their paths lead the value.
        Collections.sort(projects, new ProjectTypeComparator(this));
        for (BaseProject project : projects) {
            String propVal = project.getProperty(BaseProject.PropertyScope.CORE, FTS_CONFIG_PROPERTY);
            if (Strings.isNullOrEmpty(propVal)) continue;
            // Values split on runs of whitespace, so "a.xml  b.xml" adds two paths.
            Collections.addAll(includes, propVal.split("\\s+"));
        }
        // Add config path to the end of list if not found
        includes.add(config.getPath());
        return includes;
    }

    public ProjectSource createConfig(List<Entity> entities) {
        ProjectSource config = new ProjectSource();

        // With a base-projects group the file goes under the root path, so a root of /p gives
        // /p/fts.xml; otherwise the bare fts.xml is used.
        String path = ProjectUtils.hasGroup(projects.getBaseProjectsGroup()) ?
                projects.getRootPath() + "/fts.xml" : "fts.xml";
        config.setPath(path);
        config.setIncludeBaseProjects(true);
        config.setRealPath(ftsHolder.resolveSrcPath(path));

        for (Entity entity : entities) {
            // Embeddable, non-persistent and mapped-superclass entities are skipped; each kept
            // entity gets one catch-all regex include.
            if (! isIndexable(entity)) continue;
            FtsItem item = new FtsItem(entity);
            item.setIncludes(Collections.singletonList(new FtsFilter(".*", FtsItem.IncludeType.RE)));
            config.getItems().add(item);
        }

        Map<String, Object> m = new HashMap<>();
        m.put("xmlNamespace_fts", XmlUtils.schemaUrlForProject(projects, "fts"));

        // The XML starts from a template rendered with the fts namespace, and syncItems then
        // writes the items into it, so the returned XML and items agree.
        config.setXml(templates.renderResource("fts/fts.xml", m));
        xmlEditor.syncItems(config);

        return config;
    }

    @Subscribe
    public void onFileChanged(FileChangeEvent ev) {
        if (ftsHolder == null) return;
        ProjectSource config = ftsHolder.getFtsConfig();
        // Only a change to the exact file the loaded config came from triggers a reload, which
        // runs under the project's app lock.
        if (config != null && config.getRealPath().equals(ev.getPath())) {
                projects.getAppLock().runLocked(new ReloadConfigTask(this));
        }
    }

    @Subscribe
    public void onProjectsChanged(ModelEntityEvent ev) {
        ChangeTracker ct = ev.getChanges();
        if (projects.isCore()) {

            // Compares whether any transitive dependency was a FtsProject before and after the
            // ownBaseProjects change.
            if (ct.hasChange("ownBaseProjects")) {
                //noinspection unchecked
                Set<BaseProject> oldDeps = Project.collectDependencies((List<BaseProject>)ct.getPrevious("ownBaseProjects"));
                //noinspection unchecked
                Set<BaseProject> newDeps = Project.collectDependencies((List<BaseProject>)ct.getCurrent("ownBaseProjects"));
                boolean hasFts = false;
                boolean nowHasFts = false;

                for (BaseProject dep : oldDeps) {
                    if (dep instanceof FtsProject) {
                        hasFts = true;
                        break;
                    }
                }
                for (BaseProject dep : newDeps) {
                    if (dep instanceof FtsProject) {
                        nowHasFts = true;
                        break;
                    }
                }

                // If state is not changed, do not generate config
                if (nowHasFts != hasFts) {
                    // Gaining FTS builds a config under the app lock, then writes its file and
                    // property outside the lock. Losing FTS generates nothing but still posts the
                    // flag.
                    if (nowHasFts) {
                        final ProjectSource[] result = new ProjectSource[1];
                        // The one-element array carries the task's result out.
                        projects.getAppLock().runLocked(new BuildConfigTask(this, result));

                        // Slot zero is read after runLocked returns, so the task must have run by
                        // then.
                        fileStorage.writeFile(result[0].getRealPath(), result[0].getXml());
                        saveConfig(result[0]);
                    }
                    // notify listeners even if config is not generated
                    eventBus.post(new FlagEvent(nowHasFts));
                }
            }
        }

        // Checked for every project type, after the FTS handling.
        if (ct.hasChange("core")) {
            this.ftsHolder = projects.findModule(CoreModule.class);
        }
    }

    //region Fts config editor events handling
    @Subscribe
    public void onFtsConfigUpdated(ComponentStateEvent event) {
        // An enabled event writes the file and the property and installs the config. Otherwise
        // only the reported changes are saved; for example, a change to xml alone writes the file
        // and leaves the property untouched.
        if (event.getEnabled() || event.getChanges().hasChange("xml")) {
            ProjectSource config = event.getObject();
            fileStorage.writeFile(config.getRealPath(), config.getXml());
        }
        if (event.getEnabled() || event.getChanges().hasChange("includeBaseProjects")) {
            saveConfig(event.getObject());
        }
        if (event.getEnabled()) {
            ftsHolder.setFtsConfig(event.getObject());
        }
    }
    //endregion

    //region Entity events handling
    public boolean isIndexable(Entity e) {
        // Indexable only when all three flags are false.
        return !e.isEmbeddable() && !e.isNonPersistent() && !e.isMappedSuperclass();
    }

    @Subscribe
    public void onEntityChanged(EntityEvent ev) {
        if (ftsHolder == null) return;
        ProjectSource config = ftsHolder.getFtsConfig();
        // Nothing happens without a core project containing a FtsProject, or without a loaded
        // config.
        if (! hasWebProject() || config == null) return;
        if (! isIndexable(ev.getObject())) return;

        // A cascade event appends an element for the entity. An override instead renames the
        // element from the resolved class to the entity's own class, and the file is written only
        // when an element was found.
        if (ev.getCascade()) {
            // The element is appended whether or not the class is already listed.
            xmlEditor.addEntity(config, ev.getObject().getFqn());
            fileStorage.writeFile(config.getRealPath(), config.getXml());

        } else if (ev.hasOverrides()) {
            if (xmlEditor.changeEntityClass(config, ev.resolveFqn(), ev.getObject().getFqn())) {
                fileStorage.writeFile(config.getRealPath(), config.getXml());
            }
        }
    }

    @Subscribe
    public void onEntityRemoved(EntityPlainEvent ev) {
        if (ftsHolder == null) return;
        ProjectSource config = ftsHolder.getFtsConfig();
        if (! hasWebProject() || config == null) return;

        // Removal skips the isIndexable test, so any class name is tried; the file is rewritten
        // only when an element was removed.
        if (xmlEditor.removeEntity(config, ev.getObject().getFqn())) {
            fileStorage.writeFile(config.getRealPath(), config.getXml());
        }
    }
    //endregion

}
