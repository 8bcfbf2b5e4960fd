/*
 * Keeps the project's FtsConfig in step with the project and its files. At project start it loads
 * the first existing file listed in the cuba.ftsConfig property. It then listens on the event bus
 * for file, property, config and entity events, updating the config's XML, the saved file and the
 * property. Most handlers read or replace the current config in the FtsConfigHolder taken from the
 * project. The constructor registers with the bus and destroy unregisters, so events arrive only
 * between those two calls.
 */
package com.telsaria.studio.backend.fts;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.TemplateEngine;
import com.telsaria.studio.backend.properties.ProjectProperties;
import com.telsaria.studio.backend.EventBus;
import com.telsaria.studio.backend.FtsConfigFileStorage;
import com.telsaria.studio.backend.utils.GroupUtils;
import com.telsaria.studio.common.FileUtils;
import com.telsaria.studio.common.XmlUtils;
import com.telsaria.studio.common.events.ConfigChangedEvent;
import com.telsaria.studio.common.events.ConfigLoadedEvent;
import com.telsaria.studio.common.events.BaseProjectsChangedEvent;
import com.telsaria.studio.common.events.ListenerValidation;
import com.telsaria.studio.common.events.PropertyChange;
import com.telsaria.studio.common.events.LoadListenersEvent;
import com.telsaria.studio.common.events.EntityChangedEvent;
import com.telsaria.studio.common.events.EntityDeletedEvent;
import com.telsaria.studio.common.events.FileChangedEvent;
import com.telsaria.studio.common.model.EntityDescriptor;
import com.telsaria.studio.common.model.FtsConfigHolder;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.FtsConfig;
import com.telsaria.studio.common.model.FtsEntityItem;
import com.telsaria.studio.common.model.FtsIncludePattern;
import com.telsaria.studio.common.model.PatternType;
import com.telsaria.studio.common.model.project.BaseProject;
import com.telsaria.studio.common.model.project.ProjectDescriptor;
import com.telsaria.studio.common.model.project.ProjectScope;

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

public class FtsManager {

    /**
     * The property lists config paths. storeConfigPath writes it either as one path, as a path
     * with a leading +, or as several paths joined by spaces.
     */
    public static final String FTS_CONFIG_PROPERTY = "cuba.ftsConfig";

    private Logger log = LoggerFactory.getLogger(getClass());

    final Project project;
    private final EventBus eventBus;
    private final ProjectProperties properties;
    private final FtsConfigXml ftsXml;
    private final FtsConfigFileStorage fileStorage;
    final FtsConfigHolder configHolder;
    private final TemplateEngine templateEngine;

    public FtsManager(Project project, EventBus eventBus, ProjectProperties properties,
                      FtsConfigXml ftsXml, FtsConfigFileStorage fileStorage,
                      TemplateEngine templateEngine) {
        this.project = project;
        this.eventBus = eventBus;
        this.properties = properties;
        this.ftsXml = ftsXml;
        this.fileStorage = fileStorage;
        this.templateEngine = templateEngine;

        // The holder is fetched once here, and every handler shares this instance.
        configHolder = project.getComponent(FtsConfigHolder.class);

        // Registration happens in the constructor, so events can arrive before init has run.
        eventBus.register(this);
    }

    @PostConstruct
    public void init() {
    }

    @PreDestroy
    public void destroy() {
        eventBus.unregister(this);
    }

    /**
     * The held config is cleared first, so a project without a base project ends up with no config
     * rather than a stale one.
     */
    @Subscribe
    public void onProjectStarted(LoadListenersEvent e) {
        configHolder.setFtsConfig(null);

        if (hasBaseProject()) {
            loadConfig();
        }
    }

    /**
     * Tries the listed paths in order and uses only the first non-blank one whose resolved file
     * exists. For example, with ["", "a.xml", "b.xml"] and a.xml missing, b.xml is loaded. An
     * empty list only logs a warning. If no file exists, the holder is left unchanged and no event
     * is posted. The last FtsConfig argument is true whenever more than one path is listed, even
     * if the others are blank or missing.
     */
    public void loadConfig() {
        log.debug("Loading fts configuration");
        List<String> configPaths = properties.getValues(FTS_CONFIG_PROPERTY);
        if (configPaths.isEmpty()) {
            log.warn("{} property is empty", FTS_CONFIG_PROPERTY);
            return;
        }
        for (String configPath : configPaths) {
            if (StringUtils.isBlank(configPath))
                continue;

            Path realPath = configHolder.resolvePath(configPath);
            if (!Files.exists(realPath))
                continue;

            try {
                // onFileChanged compares this resolved path with event paths. An I/O failure while
                // resolving is rethrown unchecked.
                realPath = realPath.toRealPath();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }

            String config = FileUtils.readFile(realPath);

            FtsConfig ftsConfig = new FtsConfig(realPath, configPath, config, configPaths.size() > 1);
            ftsXml.readItems(ftsConfig);

            configHolder.setFtsConfig(ftsConfig);
            // The event is posted after the holder is updated, so listeners already see the new
            // config.
            eventBus.post(new ConfigLoadedEvent());

            break;
        }
    }

    /**
     * True as soon as any descriptor is a BaseProject; an empty descriptor list gives false.
     */
    public boolean hasBaseProject() {
        for (ProjectDescriptor descriptor : project.getProjectDescriptors()) {
            if (descriptor instanceof BaseProject) {
                return true;
            }
        }
        return false;
    }

    /**
     * The property takes one of three forms. Without base projects it is just the path. With base
     * projects in a platform group it is the path prefixed by +, such as +fts.xml. Otherwise it is
     * every descriptor's paths plus this one, joined by spaces.
     */
    public void storeConfigPath(FtsConfig ftsConfig) {
        if (ftsConfig.isIncludeBaseProjects()) {
            if (GroupUtils.isPlatformGroup(project.getBaseProjectsGroup())) {
                properties.setValue(FTS_CONFIG_PROPERTY, '+' + ftsConfig.getPath(), null);
            } else {
                properties.setValue(FTS_CONFIG_PROPERTY,
                        Joiner.on(" ").join(collectConfigPaths(ftsConfig)), null);
            }
        } else {
            properties.setValue(FTS_CONFIG_PROPERTY, ftsConfig.getPath(), null);
        }
    }

    /**
     * After sorting, core projects come first. The LinkedHashSet keeps first-seen order and drops
     * duplicates, so this config's path comes last unless an earlier descriptor already listed it.
     * For example, core "a b", another "b c" and own "d" give a, b, c, d.
     */
    public Set<String> collectConfigPaths(FtsConfig ftsConfig) {
        Set<String> paths = new LinkedHashSet<>();
        List<ProjectDescriptor> descriptors = project.getProjectDescriptors();
        Collections.sort(descriptors, new ModelOrderComparator(this));
        for (ProjectDescriptor descriptor : descriptors) {
            String property = descriptor.getProperty(ProjectScope.CORE, FTS_CONFIG_PROPERTY);
            if (Strings.isNullOrEmpty(property))
                continue;
            Collections.addAll(paths, property.split("\\s+"));
        }
        paths.add(ftsConfig.getPath());
        return paths;
    }

    /**
     * Builds a new config rather than reading one. The path sits under the project root for a
     * platform group and is the bare fts.xml otherwise. Every indexable entity gets an item with a
     * single .* RE include. The XML starts from the fts/fts.xml template with the fts namespace
     * and is then filled by writeItems. Nothing is saved or stored here.
     */
    public FtsConfig createConfig(List<EntityDescriptor> entities) {
        FtsConfig ftsConfig = new FtsConfig();
        String path;
        if (GroupUtils.isPlatformGroup(project.getBaseProjectsGroup())) {
            path = project.getRootPath() + "/fts.xml";
        } else {
            path = "fts.xml";
        }
        ftsConfig.setPath(path);
        ftsConfig.setIncludeBaseProjects(true);
        ftsConfig.setRealPath(configHolder.resolvePath(path));

        for (EntityDescriptor entity : entities) {
            if (isIndexable(entity)) {
                FtsEntityItem item = new FtsEntityItem(entity);
                item.setIncludes(Collections.singletonList(new FtsIncludePattern(".*", PatternType.RE)));
                ftsConfig.getItems().add(item);
            }
        }

        Map<String, String> params = new HashMap<>();
        params.put("xmlNamespace_fts", XmlUtils.getNamespace(project, "fts"));
        ftsConfig.setXml(templateEngine.process("fts/fts.xml", params));
        ftsXml.writeItems(ftsConfig);

        return ftsConfig;
    }

    /**
     * Reacts only when the changed file is the held config's file; the reload runs through the
     * project's app lock.
     */
    @Subscribe
    public void onFileChanged(FileChangedEvent event) {
        FtsConfig ftsConfig = configHolder.getFtsConfig();
        if (ftsConfig != null && ftsConfig.getRealPath().equals(event.getPath())) {
            project.getAppLock().execute(new ConfigLoadTask(this));
        }
    }

    /**
     * Acts only when a change to ownBaseProjects changes whether any base project is present. For
     * example, swapping one base project for another leaves both flags true and does nothing.
     * Gaining a base project creates, saves and stores a fresh config before the event is posted.
     * Losing one only posts the event.
     */
    @Subscribe
    public void onPropertyChanged(ListenerValidation event) {
        PropertyChange propertyChange = event.getChanges();
        if (propertyChange.isChanged("ownBaseProjects")) {
            Set<ProjectDescriptor> oldProjects = Project.resolveDescriptors((List<String>) propertyChange.getOldValue("ownBaseProjects"));
            Set<ProjectDescriptor> newProjects = Project.resolveDescriptors((List<String>) propertyChange.getNewValue("ownBaseProjects"));
            boolean oldHasBase = false;
            boolean newHasBase = false;
            for (ProjectDescriptor descriptor : oldProjects) {
                if (descriptor instanceof BaseProject) {
                    oldHasBase = true;
                    break;
                }
            }
            for (ProjectDescriptor descriptor : newProjects) {
                if (descriptor instanceof BaseProject) {
                    newHasBase = true;
                    break;
                }
            }
            if (newHasBase != oldHasBase) {
                if (newHasBase) {
                    // config[0] is read right after execute, so the task must have run by the time
                    // execute returns.
                    FtsConfig[] config = new FtsConfig[1];
                    project.getAppLock().execute(new EntitiesRefreshTask(this, config));
                    fileStorage.save(config[0].getRealPath(), config[0].getXml());
                    storeConfigPath(config[0]);
                }
                eventBus.post(new BaseProjectsChangedEvent(newHasBase));
            }
        }
    }

    /**
     * A newly created config goes through all three steps: the XML file is saved, the path
     * property is stored, and it becomes the held config. For an edited config, only a change to
     * xml or to includeBaseProjects triggers the matching step.
     */
    @Subscribe
    public void onConfigChanged(ConfigChangedEvent event) {
        if (event.isCreated() || event.getChanges().isChanged("xml")) {
            FtsConfig ftsConfig = event.getItem();
            fileStorage.save(ftsConfig.getRealPath(), ftsConfig.getXml());
        }

        if (event.isCreated() || event.getChanges().isChanged("includeBaseProjects")) {
            storeConfigPath(event.getItem());
        }

        if (event.isCreated()) {
            configHolder.setFtsConfig(event.getItem());
        }
    }

    /**
     * Embeddable, non-persistent and mapped-superclass entities are excluded; every other entity
     * counts as indexable.
     */
    public boolean isIndexable(EntityDescriptor entity) {
        return !entity.isEmbeddable() && !entity.isNonPersistent() && !entity.isMappedSuperclass();
    }

    /**
     * Ignored when there is no base project, no held config, or the entity is not indexable. A
     * created entity is always added and saved. A rename is saved only when an element with the
     * old name was found. Other changes do nothing.
     */
    @Subscribe
    public void onEntityChanged(EntityChangedEvent event) {
        FtsConfig ftsConfig = configHolder.getFtsConfig();
        if (!hasBaseProject() || ftsConfig == null || !isIndexable(event.getItem()))
            return;

        if (event.isCreated()) {
            ftsXml.addEntity(ftsConfig, event.getItem().getFqn());
            fileStorage.save(ftsConfig.getRealPath(), ftsConfig.getXml());
        } else if (event.isRenamed()) {
            if (ftsXml.renameEntity(ftsConfig, event.getOldName(), event.getItem().getFqn())) {
                fileStorage.save(ftsConfig.getRealPath(), ftsConfig.getXml());
            }
        }
    }

    /**
     * There is no indexability check here, so any deleted entity's element is removed if present.
     * The file is saved only when something was actually removed.
     */
    @Subscribe
    public void onEntityDeleted(EntityDeletedEvent event) {
        FtsConfig ftsConfig = configHolder.getFtsConfig();
        if (!hasBaseProject() || ftsConfig == null)
            return;

        if (ftsXml.removeEntity(ftsConfig, event.getItem().getFqn())) {
            fileStorage.save(ftsConfig.getRealPath(), ftsConfig.getXml());
        }
    }
}
