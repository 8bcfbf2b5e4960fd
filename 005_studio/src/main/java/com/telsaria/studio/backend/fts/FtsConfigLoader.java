/*
 * Keeps the core module's fts configuration in step with the project: it loads the XML file named
 * by the core app property, rebuilds it when an fts base project is added, and rewrites the file
 * as entities are added, renamed or removed. The instance registers itself on the event bus in the
 * constructor, so all work is driven by the @Subscribe handlers. Shared state is the config held
 * on `core`, and its XML text is the one copy that the handlers change. All XML editing goes
 * through FtsXmlParser, and every change is written back to disk through FileProc.
 */
package com.telsaria.studio.backend.fts;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.FileProc;
import com.telsaria.studio.backend.TemplateEngine;
import com.telsaria.studio.backend.appprops.CoreAppPropertiesLoader;
import com.telsaria.studio.backend.pm.BaseProjectVersions;
import com.telsaria.studio.common.StudioFiles;
import com.telsaria.studio.common.StudioXml;
import com.telsaria.studio.common.events.Changes;
import com.telsaria.studio.common.events.EntitiesLoadedEvent;
import com.telsaria.studio.common.events.EntityChangeEvent;
import com.telsaria.studio.common.events.EntityRemoveEvent;
import com.telsaria.studio.common.events.FileChangeEvent;
import com.telsaria.studio.common.events.FtsConfigChangeEvent;
import com.telsaria.studio.common.events.FtsConfigLoadedEvent;
import com.telsaria.studio.common.events.FtsToggleEvent;
import com.telsaria.studio.common.events.ProjectChangeEvent;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.FtsConfig;
import com.telsaria.studio.common.model.FtsItem;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.base.BaseProject;
import com.telsaria.studio.common.model.base.CubaProject;
import com.telsaria.studio.common.model.base.FtsProject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Comparator;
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

public class FtsConfigLoader {
    public static final String CUBA_FTS_CONFIG = "cuba.ftsConfig";

    private Logger log = LoggerFactory.getLogger(getClass());

    final Project project;
    private final EventEngine eventEngine;
    private final CoreAppPropertiesLoader coreAppPropertiesLoader;
    private final FtsXmlParser ftsXmlParser;
    private final FileProc fileProc;

    /**
     * Null when the project has no core module; every handler that touches the config returns
     * early in that case. Refreshed in onProjectChange when "core" changes.
     */
    Module.Core core;

    private final TemplateEngine templateEngine;

    public FtsConfigLoader(Project project, EventEngine eventEngine,
                           CoreAppPropertiesLoader coreAppPropertiesLoader,
                           FtsXmlParser ftsXmlParser, FileProc fileProc,
                           TemplateEngine templateEngine) {
        this.project = project;
        this.eventEngine = eventEngine;
        this.coreAppPropertiesLoader = coreAppPropertiesLoader;
        this.ftsXmlParser = ftsXmlParser;
        this.fileProc = fileProc;
        this.templateEngine = templateEngine;

        core = project.getModuleOrNull(Module.Core.class);

        // Registration happens here rather than in start(), so events are delivered as soon as the
        // object exists; stop() is the only place it is undone.
        eventEngine.register(this);
    }

    @PostConstruct
    public void start() {
    }

    @PreDestroy
    public void stop() {
        eventEngine.unregister(this);
    }

    @Subscribe
    public void onEntitiesLoaded(EntitiesLoadedEvent event) {
        if (core == null)
            return;

        // The old config is cleared first, so a project that no longer qualifies, or whose files
        // are all missing, ends up with no config instead of a stale one.
        core.setFtsConfig(null);

        if (isFts()) {
            load();
        }
    }

    /**
     * Uses the first listed file that exists. Blank entries and missing files are skipped, and the
     * loop breaks after one success. If nothing matches, no config is set and FtsConfigLoadedEvent
     * is not posted. Callers must ensure `core` is non-null.
     */
    public void load() {
        log.debug("Loading fts configuration");
        List<String> configProps = coreAppPropertiesLoader.getProperties(CUBA_FTS_CONFIG);
        if (configProps.isEmpty()) {
            log.warn(CUBA_FTS_CONFIG + " property is empty");
            return;
        }

        for (String fileName : configProps) {
            if (StringUtils.isBlank(fileName)){
                continue;
            }
            Path path = core.getReferencePath(fileName);
            if (!Files.exists(path)) {
                continue;
            }

            Path realPath;
            try {
                // Resolving to the real path makes realPath comparable with the paths carried by
                // FileChangeEvent in onFileChange; an IO failure here aborts the whole load.
                realPath = path.toRealPath();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            String xml = StudioFiles.readString(realPath);
            // The last flag is true whenever the property lists more than one file, even if the
            // others were blank or missing. For example, "a.xml fts.xml" gives true.
            FtsConfig ftsConfig = new FtsConfig(realPath, fileName, xml, configProps.size() > 1);
            ftsXmlParser.xmlToModel(ftsConfig);
            core.setFtsConfig(ftsConfig);
            eventEngine.post(new FtsConfigLoadedEvent());
            break;
        }
    }

    /**
     * True only for a core project with at least one FtsProject among all of its base projects,
     * direct or inherited; other projects always get false.
     */
    public boolean isFts() {
        if (project.isCore()) {
            for (BaseProject baseProject : project.allBaseProjects()) {
                if (baseProject instanceof FtsProject) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Picks the property format in three cases. If base projects are not included, the value is
     * just the own path. If they are included on 6.3+, it is "+" plus the path, for example
     * "+/root/fts.xml". If they are included on older platforms, it is the full space-separated
     * list from getFtsConfigs.
     */
    public void updateProperty(FtsConfig ftsConfig) {
        if (ftsConfig.isIncludeBaseProjects()){
            if (BaseProjectVersions.platform_6_3_plus(project.getBaseProjectsGroup())) {
                coreAppPropertiesLoader.setPropertyAndSave(CUBA_FTS_CONFIG,
                        "+" + ftsConfig.getPath(), null);
            } else {
                coreAppPropertiesLoader.setPropertyAndSave(CUBA_FTS_CONFIG,
                        Joiner.on(" ").join(getFtsConfigs(ftsConfig)), null);
            }
        } else {
            coreAppPropertiesLoader.setPropertyAndSave(CUBA_FTS_CONFIG,
                    ftsConfig.getPath(), null);
        }

    }

    /**
     * Collects the fts files declared by every base project, then appends the given config's own
     * path last. The LinkedHashSet keeps first-seen order and drops duplicates. For example, base
     * values "a.xml b.xml" and "b.xml" plus own "fts.xml" give "a.xml b.xml fts.xml".
     */
    public Set<String> getFtsConfigs(FtsConfig ftsConfig) {
        Set<String> result = new LinkedHashSet<>();
        List<BaseProject> allBaseProjects = project.allBaseProjects();
        // cuba project is moved to the front
        Collections.sort(allBaseProjects, new ProjectTypeComparator(this));
        for (BaseProject baseProject : allBaseProjects) {
            String ftsConfigValue = baseProject.getProperty(BaseProject.PropertyScope.CORE, CUBA_FTS_CONFIG);
            if (Strings.isNullOrEmpty(ftsConfigValue)) {
                continue;
            }
            // Values are split on any run of whitespace, so one base project can contribute
            // several file names.
            String[] configNames = ftsConfigValue.split("\\s+");
            Collections.addAll(result, configNames);
        }
        result.add(ftsConfig.getPath());
        return result;

    }

    /**
     * Builds a new in-memory config; nothing is written to disk here. On 6.3+ the path is absolute
     * under the project root, otherwise it is the bare "fts.xml" resolved through core. Each
     * suitable entity gets a single regex include ".*". Requires a non-null `core`.
     */
    public FtsConfig create(List<Entity> entities) {
        FtsConfig ftsConfig = new FtsConfig();
        String path;
        if (BaseProjectVersions.platform_6_3_plus(project.getBaseProjectsGroup())) {
            path = project.getRootPath() + "/fts.xml";
        } else {
            path = "fts.xml";
        }
        ftsConfig.setPath(path);
        ftsConfig.setIncludeBaseProjects(true);
        ftsConfig.setRealPath(core.getReferencePath(path));

        for (Entity entity : entities) {
            if (isSuitable(entity)) {
                FtsItem ftsItem = new FtsItem(entity);
                ftsItem.setIncludes(Collections.singletonList(new FtsItem.Include(".*", FtsItem.IncludeType.RE)));
                ftsConfig.getItems().add(ftsItem);
            }
        }

        Map<String, Object> binding = new HashMap<>();
        binding.put("xmlNamespace_fts", StudioXml.getCubaNamespace(project, "fts"));
        // The template supplies the XML skeleton with the right namespace, and modelToXml then
        // adds one entity tag per item into it, so the items and the XML agree on return.
        String xml = templateEngine.processFile("fts/fts.xml", binding);
        ftsConfig.setXml(xml);

        ftsXmlParser.modelToXml(ftsConfig);

        return ftsConfig;
    }

    @Subscribe
    public void onFileChange(FileChangeEvent event) {
        if (core == null)
            return;

        FtsConfig ftsConfig = core.getFtsConfig();
        if (ftsConfig == null)
            return;

        // Only a change to the loaded file triggers a reload; the reload runs under the project's
        // app lock.
        if (ftsConfig.getRealPath().equals(event.getPath())) {
            project.getAppLock().execute(new ReloadConfigTask(this));
        }
    }

    @Subscribe
    public void onProjectChange(ProjectChangeEvent event) {
        Changes changes = event.getChanges();

        // Compares the full base-project closure before and after the change, so an fts project
        // reached through another base project also counts.
        if (project.isCore() && changes.isChanged("ownBaseProjects")) {

            Set<BaseProject> prevBaseProjects = Project.allBaseProjects(
                    (List<BaseProject>) changes.getPrev("ownBaseProjects"));
            Set<BaseProject> currBaseProjects = Project.allBaseProjects(
                    (List<BaseProject>) changes.getCurr("ownBaseProjects"));

            boolean ftsProjectInPrev = false;
            boolean ftsProjectInCurr = false;

            for (BaseProject baseProject : prevBaseProjects) {
                if (baseProject instanceof FtsProject) {
                    ftsProjectInPrev = true;
                    break;
                }
            }

            for (BaseProject baseProject : currBaseProjects) {
                if (baseProject instanceof FtsProject) {
                    ftsProjectInCurr = true;
                    break;
                }
            }

            // Acts only when the presence of an fts project flips. Adding one creates, writes and
            // registers a new config. Removing one only posts the toggle event, and the file and
            // the property stay as they are.
            if (ftsProjectInCurr != ftsProjectInPrev) {
                if (ftsProjectInCurr) {
                    // A one-element array lets the task hand back the config; element 0 is read
                    // right after execute returns, so it must have been filled by then.
                    final FtsConfig[] ftsConfig = new FtsConfig[1];
                    project.getAppLock().execute(new BuildConfigTask(this, ftsConfig));
                    fileProc.writeString(ftsConfig[0].getRealPath(), ftsConfig[0].getXml());
                    updateProperty(ftsConfig[0]);
                }
                eventEngine.post(new FtsToggleEvent(ftsProjectInCurr));
            }
        }

        if (changes.isChanged("core")) {
            this.core = project.getModuleOrNull(Module.Core.class);
        }
    }

    @Subscribe
    public void onFtsConfigChangeEvent(FtsConfigChangeEvent event) {
        // A new config is written and registered in full; an existing one is written only for the
        // changed parts. XML edits rewrite the file, and includeBaseProjects edits rewrite the
        // property.
        if (event.isNew() || event.getChanges().isChanged("xml")) {
            FtsConfig ftsConfig = event.getObject();
            fileProc.writeString(ftsConfig.getRealPath(), ftsConfig.getXml());
        }

        if (event.isNew() || event.getChanges().isChanged("includeBaseProjects")) {
            updateProperty(event.getObject());
        }

        if (event.isNew()) {
            core.setFtsConfig(event.getObject());
        }
    }

    /**
     * Embeddable, non-persistent and mapped-superclass entities are never added to the fts file.
     */
    public boolean isSuitable(Entity entity) {
        return !entity.isEmbeddable() && !entity.isNonPersistent() && !entity.isMappedSuperclass();
    }

    @Subscribe
    public void onEntityChange(EntityChangeEvent event) {
        if (core == null)
            return;

        final FtsConfig ftsConfig = core.getFtsConfig();
        if (!isFts() || ftsConfig == null || !isSuitable(event.getObject())) {
            return;
        }

        // A new entity gets an entity tag with include ".*". A rename rewrites the file only when
        // a tag with the old name was found, so renaming an entity that was never listed changes
        // nothing on disk.
        if (event.isNew()) {
            ftsXmlParser.addEntity(ftsConfig, event.getObject().getFqn());
            fileProc.writeString(ftsConfig.getRealPath(), ftsConfig.getXml());
        } else if (event.isFqnChanged()) {
            if (ftsXmlParser.updateFqn(ftsConfig, event.getPrevFqn(), event.getObject().getFqn())) {
                fileProc.writeString(ftsConfig.getRealPath(), ftsConfig.getXml());
            }
        }
    }

    @Subscribe
    public void onRemoveEntity(EntityRemoveEvent event) {
        if (core == null)
            return;

        FtsConfig ftsConfig = core.getFtsConfig();
        if (!isFts() || ftsConfig == null) {
            return;
        }

        // Unlike onEntityChange, there is no suitability check here; the file is written only if a
        // matching tag was actually removed.
        if (ftsXmlParser.removeEntity(ftsConfig, event.getObject().getFqn())) {
            fileProc.writeString(ftsConfig.getRealPath(), ftsConfig.getXml());
        }
    }

}
