/*
 * Keeps the project's full-text-search config in step with the project: it loads the XML file
 * named by the cuba.ftsConfig property into the CoreModule, writes edits back to disk and to that
 * property, and adds, renames or removes entity entries as entities change. Everything is driven
 * by @Subscribe handlers registered on the EventHub in the constructor. XML parsing and editing go
 * through FtsXmlEditor, and file writes go through configFileStore. The shared state is the
 * ModelSource held by ftsSettings; the entity handlers do nothing while it is null or while no
 * base project is an FtsProject.
 */
package com.telsaria.studio.backend.fts;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventHub;
import com.telsaria.studio.backend.ProjectFileManager;
import com.telsaria.studio.backend.TemplateProcessor;
import com.telsaria.studio.backend.properties.ProjectProperties;
import com.telsaria.studio.backend.entity.EntityUtils2;
import com.telsaria.studio.backend.project.VersionUtils;
import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.XmlUtils;
import com.telsaria.studio.common.events.BeanChangeTracker;
import com.telsaria.studio.common.events.ClassNameOverride;
import com.telsaria.studio.common.events.EntityTypeTracker;
import com.telsaria.studio.common.events.EventMarker;
import com.telsaria.studio.common.events.FileChangeEvent;
import com.telsaria.studio.common.events.NoOpSubscriber;
import com.telsaria.studio.common.events.RunFlagEvent;
import com.telsaria.studio.common.events.SessionEvent;
import com.telsaria.studio.common.events.ToggleableModelEvent;
import com.telsaria.studio.common.model.ClassMetadata;
import com.telsaria.studio.common.model.CoreModule;
import com.telsaria.studio.common.model.EntityFilter;
import com.telsaria.studio.common.model.ModelSource;
import com.telsaria.studio.common.model.NamePattern;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.PropertyKind2;
import com.telsaria.studio.common.model.project.BaseProject;
import com.telsaria.studio.common.model.project.FtsProject;
import com.telsaria.studio.common.model.project.Platform;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FtsConfigService {
    /**
     * Property key whose values name candidate config files; read by loadFtsConfig and rewritten
     * by saveFtsConfig.
     */
    public static final String FTS_CONFIG_PROPERTY = "cuba.ftsConfig";

    private Logger log = LoggerFactory.getLogger(getClass());

    final Project project;

    private final EventHub eventBus;
    private final ProjectProperties propertyStore;
    private final FtsXmlEditor xmlEditor;
    private final ProjectFileManager configFileStore;

    /**
     * Holds the current ModelSource through getFtsConfig/setFtsConfig; null means no config is
     * loaded.
     */
    final CoreModule ftsSettings;
    private final TemplateProcessor templateEngine;

    public FtsConfigService(Project project, EventHub eventBus, ProjectProperties propertyStore,
                            FtsXmlEditor xmlEditor, ProjectFileManager configFileStore, TemplateProcessor templateEngine) {
        this.project = project;
        this.eventBus = eventBus;
        this.propertyStore = propertyStore;
        this.xmlEditor = xmlEditor;
        this.configFileStore = configFileStore;
        this.templateEngine = templateEngine;

        ftsSettings = project.getModule(CoreModule.class);

        eventBus.register(this);
    }

    @PostConstruct
    public void init() {
    }

    @Subscribe
    public void onProjectReload(NoOpSubscriber event) {
        // Cleared first, so a project without an FtsProject base, or one whose listed files are
        // all missing, ends with no config instead of the previous one.
        ftsSettings.setFtsConfig(null);
        if (hasWebModule()) {
            loadFtsConfig();
        }
    }

    public void loadFtsConfig() {
        log.debug("Loading fts configuration");
        List<String> propertyNames = propertyStore.getValues(FTS_CONFIG_PROPERTY);
        if (propertyNames.isEmpty()) {
            log.warn("cuba.ftsConfig property is empty");
            return;
        }
        // the first existing config file wins
        for (String webToolsFolder : propertyNames) {
            // Blank entries are skipped; each other entry is resolved against the core module's
            // source path.
            if (StringUtils.isBlank(webToolsFolder)) {
                continue;
            }
            Path configFilePath = ftsSettings.resolveSrcPath(webToolsFolder);
            // If no listed file exists the loop ends without setting a config or posting
            // EventMarker.
            if (Files.exists(configFilePath)) {
                Path realPath;
                try {
                    // The real path is what onConfigFileChanged compares event paths against; an
                    // I/O failure here is rethrown unchecked.
                    realPath = configFilePath.toRealPath();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
                String xml = FileUtils2.readFile(realPath);
                // The last argument is true whenever the property holds more than one value,
                // counting blank ones, even if only one of them exists.
                ModelSource modelSource = new ModelSource(realPath, webToolsFolder, xml, propertyNames.size() > 1);
                // Items are parsed before the source is published and EventMarker posted, so
                // listeners see the filled item list.
                xmlEditor.readEntities(modelSource);
                ftsSettings.setFtsConfig(modelSource);
                eventBus.post(new EventMarker());
                break;
            }
        }
    }

    /**
     * True at the first FtsProject found; an empty base project list gives false.
     */
    public boolean hasWebModule() {
        Collection<BaseProject> baseProjects = project.getAllBaseProjects();
        for (BaseProject baseProject : baseProjects) {
            if (baseProject instanceof FtsProject) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the property in one of three forms: with includeBaseProjects off, just the file path;
     * on and isPlatformAboveSix2 true, the path prefixed with "+"; otherwise a space-joined list
     * of the base projects' configs followed by this path.
     */
    public void saveFtsConfig(ModelSource fileId) {
        if (fileId.isIncludeBaseProjects()) {
            if (VersionUtils.isPlatformAboveSix2(project.getBaseProjectsGroup())) {
                propertyStore.setValue(FTS_CONFIG_PROPERTY, "+" + fileId.getPath(), null);
            } else {
                Set<String> includedPaths = collectIncludedPaths(fileId);
                propertyStore.setValue(FTS_CONFIG_PROPERTY, Joiner.on(" ").join(includedPaths), null);
            }
        } else {
            propertyStore.setValue(FTS_CONFIG_PROPERTY, fileId.getPath(), null);
        }
    }

    /**
     * Gathers each base project's core cuba.ftsConfig value, split on whitespace, and appends this
     * config's path last. The LinkedHashSet keeps first-seen order and drops repeats: a base value
     * "a.xml b.xml" and own path "b.xml" give "a.xml b.xml".
     */
    public Set<String> collectIncludedPaths(ModelSource fileId) {
        Set<String> includedPaths = new LinkedHashSet<>();
        List<BaseProject> baseProjects = project.getAllBaseProjects();
        // The sort is stable, so CubaProject entries move to the front while the rest keep their
        // relative order.
        Collections.sort(baseProjects, new ModuleOrderComparator(this));
        for (BaseProject module : baseProjects) {
            String baseFtsConfig = module.getPlatformProperty(Platform.CORE, FTS_CONFIG_PROPERTY);
            if (Strings.isNullOrEmpty(baseFtsConfig)) {
                continue;
            }
            Collections.addAll(includedPaths, baseFtsConfig.split("\\s+"));
        }

        includedPaths.add(fileId.getPath());
        return includedPaths;
    }

    /**
     * Builds a fresh default config: path chosen by platform version, one filter per searchable
     * entity, XML from the fts/fts.xml template, then synced so the XML has one entity element per
     * filter.
     */
    public ModelSource buildFtsConfig(List<ClassMetadata> entities) {
        ModelSource fileId = new ModelSource();

        String fileName;
        if (VersionUtils.isPlatformAboveSix2(project.getBaseProjectsGroup())) {
            String rootPath = project.getRootPath();
            // Newer platforms get the project root prefixed to the file name; both forms are then
            // resolved through resolveSrcPath.
            fileName = rootPath + "/fts.xml";
        } else {
            fileName = "fts.xml";
        }
        fileId.setPath(fileName);
        // Marking it as including base projects makes saveFtsConfig write the "+" form or the
        // joined list rather than the bare path.
        fileId.setIncludeBaseProjects(true);
        Path realPath = ftsSettings.resolveSrcPath(fileName);
        fileId.setRealPath(realPath);

        for (ClassMetadata entity : entities) {
            if (isSearchableEntity(entity)) {
                EntityFilter filter = new EntityFilter(entity);
                // A single regex pattern ".*", which FtsXmlEditor writes as an include element
                // with re=".*", i.e. every property.
                filter.setIncludes(Collections.singletonList(new NamePattern(".*", PropertyKind2.RE)));
                fileId.getItems().add(filter);
            }
        }

        Map<String, String> templateParams = new HashMap<>();
        templateParams.put("xmlNamespace_fts", XmlUtils.platformSchemaUrl(project, "fts"));
        // The rendered template is only the starting XML; syncEntities below adds the entity
        // elements and removes any not among the items.
        fileId.setXml(templateEngine.renderResource("fts/fts.xml", templateParams));

        xmlEditor.syncEntities(fileId);

        return fileId;
    }

    @Subscribe
    public void onConfigFileChanged(FileChangeEvent event) {
        ModelSource modelSource = ftsSettings.getFtsConfig();
        // Only a change to the currently loaded file triggers a reload; with no config loaded,
        // file events are ignored.
        if (modelSource != null && modelSource.getRealPath().equals(event.getPath())) {
            // The reload runs as a ConfigReloadTask under the project's app lock.
            project.getAppLock().runWithLock(new ConfigReloadTask(this));
        }
    }

    @Subscribe
    public void onProjectPropertiesChanged(SessionEvent event) {
        BeanChangeTracker changeTracker = event.getChangeTracker();
        // Only a change to the baseProjects property is handled; other property changes are
        // ignored.
        if (changeTracker.isChanged("baseProjects")) {
            // Unchecked casts: the tracker's previous and current values are taken to be lists of
            // BaseProject.
            List<BaseProject> oldBaseProjects = (List<BaseProject>) changeTracker.getPrevValue("baseProjects");
            List<BaseProject> newBaseProjects = (List<BaseProject>) changeTracker.getCurrValue("baseProjects");

            boolean oldHasWebModule = false;
            boolean newHasWebModule = false;
            for (BaseProject oldBaseProject : oldBaseProjects) {
                if (oldBaseProject instanceof FtsProject) {
                    oldHasWebModule = true;
                    break;
                }
            }
            for (BaseProject newBaseProject : newBaseProjects) {
                if (newBaseProject instanceof FtsProject) {
                    newHasWebModule = true;
                    break;
                }
            }

            // Acts only when having an FtsProject base flips; adding a second FtsProject when one
            // exists does nothing.
            if (newHasWebModule != oldHasWebModule) {
                if (newHasWebModule) {
                    // an FTS base project was added, generate the default FTS config

                    final ModelSource[] config = new ModelSource[1];
                    // config[0] is read right after runWithLock returns, then written to disk and
                    // recorded in the property. Removing the FTS base project deletes no file;
                    // only RunFlagEvent(false) is posted.
                    project.getAppLock().runWithLock(new ConfigBuildTask(this, config));
                    configFileStore.writeFile(config[0].getRealPath(), config[0].getXml());
                    saveFtsConfig(config[0]);
                }

                eventBus.post(new RunFlagEvent(newHasWebModule));
            }
        }
    }

    @Subscribe
    public void onFtsConfigChanged(ToggleableModelEvent event) {
        // An enabled event writes the file and the property regardless of the tracker; otherwise
        // each is written only when its own field changed.
        if (event.getEnabled() || event.getChangeTracker().isChanged("xml")) {
            // write the XML to the file
            ModelSource modelSource = event.getObject();
            configFileStore.writeFile(modelSource.getRealPath(), modelSource.getXml());
        }

        if (event.getEnabled() || event.getChangeTracker().isChanged("includeBaseProjects")) {
            saveFtsConfig(event.getObject());
        }

        // Only an enabled event makes the object the current config in ftsSettings.
        if (event.getEnabled()) {
            ftsSettings.setFtsConfig(event.getObject());
        }
    }


    /**
     * Searchable means not embeddable, persistent and not a mapped superclass; the same test picks
     * entities for the default config and filters entity-change events.
     */
    public boolean isSearchableEntity(ClassMetadata entity) {
        return !entity.isEmbeddable()
            && !EntityUtils2.isNotPersistent(entity)
            && !entity.isMappedSuperclass();
    }

    @Subscribe
    public void onEntityChanged(ClassNameOverride event) {
        ModelSource ftsConfig = ftsSettings.getFtsConfig();

        if (!hasWebModule() || ftsConfig == null)
            return;

        if (isSearchableEntity(event.getEntityType())) {
            // An explicit change appends a new entity element with include re=".*" and always
            // rewrites the file.
            if (event.isExplicit()) {
                xmlEditor.addEntity(ftsConfig, event.getEntityType().getFqn());

                configFileStore.writeFile(ftsConfig.getRealPath(), ftsConfig.getXml());
            } else if (event.hasNameOverride()) {
                // A rename writes the file only when an element with the old qualified name was
                // found.
                if (xmlEditor.renameEntity(ftsConfig, event.getQualifiedName(),
                        event.getEntityType().getFqn())) {
                    configFileStore.writeFile(ftsConfig.getRealPath(), ftsConfig.getXml());
                }
            }
        }
    }

    @Subscribe
    public void onEntityRemoved(EntityTypeTracker event) {
        ModelSource ftsConfig = ftsSettings.getFtsConfig();

        if (!hasWebModule() || ftsConfig == null)
            return;

        // No searchability check here: any entity element with this name is removed, and the file
        // is written only if one was found.
        if (xmlEditor.removeEntity(ftsConfig, event.getEntityType().getFqn())) {
            configFileStore.writeFile(ftsConfig.getRealPath(), ftsConfig.getXml());
        }
    }
}
