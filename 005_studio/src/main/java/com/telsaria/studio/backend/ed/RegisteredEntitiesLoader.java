/*
 * Builds and maintains the project's entity model. Once base sources finish loading successfully,
 * it reads core app properties to set up the main persistence config and the additional data
 * stores. It then loads and links base-project entities from their persistence and metadata XML
 * files, and rebuilds the project's own entities from every relational store's persistence config
 * and the global module's metadata configs. After loading, it keeps those XML class lists in step
 * with the model: entity change and remove events edit the parsed documents and write them back
 * through FileProc. The project object is shared state that every step clears and refills in
 * place, so the steps must run in the order onLoadedBaseSrc calls them.
 */
package com.telsaria.studio.backend.ed;

import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.BaseSources;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.FileProc;
import com.telsaria.studio.backend.appprops.CoreAppPropertiesLoader;
import com.telsaria.studio.backend.ed.ddl.CustomDbLoader;
import com.telsaria.studio.backend.ed.ddl.DbManager;
import com.telsaria.studio.backend.ed.ddl.EntityDbLoader;
import com.telsaria.studio.backend.ed.ddl.EntityDbLoaderFactory;
import com.telsaria.studio.backend.ed.view.ViewLoader;
import com.telsaria.studio.backend.editor.EntityAddTask;
import com.telsaria.studio.backend.entitydesigner.AddEntityTask;
import com.telsaria.studio.backend.entitydesigner.PersistenceConfigUpdater;
import com.telsaria.studio.backend.enumd.EnumLoader;
import com.telsaria.studio.backend.licenseutils.SubscriptionUtils;
import com.telsaria.studio.common.ClassName;
import com.telsaria.studio.common.Config;
import com.telsaria.studio.common.Console;
import com.telsaria.studio.common.FileWatcher;
import com.telsaria.studio.common.Preconditions;
import com.telsaria.studio.common.StudioUtils;
import com.telsaria.studio.common.StudioXml;
import com.telsaria.studio.common.events.BaseSourcesLoadingEvent;
import com.telsaria.studio.common.events.Changes;
import com.telsaria.studio.common.events.ConsoleMessageEvent;
import com.telsaria.studio.common.events.EntitiesLoadedEvent;
import com.telsaria.studio.common.events.EntityChangeEvent;
import com.telsaria.studio.common.events.EntityRemoveEvent;
import com.telsaria.studio.common.events.ExceptionEvent;
import com.telsaria.studio.common.events.FileChangeEvent;
import com.telsaria.studio.common.events.ProjectChangeEvent;
import com.telsaria.studio.common.model.CustomStore;
import com.telsaria.studio.common.model.DataStore;
import com.telsaria.studio.common.model.Datatypes;
import com.telsaria.studio.common.model.DbProperties;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.MetadataConfig;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.PersistenceConfig;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.RdbmsStore;
import com.telsaria.studio.common.model.base.BaseEntity;
import com.telsaria.studio.common.model.base.BaseModule;
import com.telsaria.studio.common.model.base.BaseProject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import net.sf.practicalxml.DomUtil;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class RegisteredEntitiesLoader {

    /**
     * Splits on any single whitespace character, trims the pieces and drops empty ones, so "a.xml
     * b.xml\n" yields exactly ["a.xml", "b.xml"]; used for list-valued config properties.
     */
    public static final Splitter CONFIG_SPLITTER = Splitter.on(Pattern.compile("\\s"))
            .omitEmptyStrings().trimResults();

    /**
     * Entities listed in a base persistence config whose last path element equals this name get no
     * data store name in loadBaseEntities.
     */
    private static final String COMMON_PERSISTENCE_CONFIG_NAME = "base-persistence.xml";

    private Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Shared model that the load steps mutate in place; load() empties its entity collection
     * before rebuilding it.
     */
    public Project project;
    private EventEngine eventEngine;
    private Config config;
    private FileProc fileProc;
    private EntityLoader entityLoader;
    private CoreAppPropertiesLoader coreAppPropertiesLoader;
    private BaseSources baseSources;
    private TypeHandler typeHandler;
    private EnumLoader enumLoader;
    private DbManager dbManager;
    private EntityDbLoaderFactory entityDbLoaderFactory;
    public ViewLoader viewLoader;
    private Console console;
    public DataStoreManager dataStoreManager;
    private CustomDbLoader customDbLoader;
    private SubscriptionUtils subscriptionUtils;

    public RegisteredEntitiesLoader(Project project, EventEngine eventEngine, Config config, FileProc fileProc, EntityLoader entityLoader,
                                    CoreAppPropertiesLoader coreAppPropertiesLoader, BaseSources baseSources, TypeHandler typeHandler,
                                    EnumLoader enumLoader, DbManager dbManager, EntityDbLoaderFactory entityDbLoaderFactory,
                                    ViewLoader viewLoader, Console console, DataStoreManager dataStoreManager, CustomDbLoader customDbLoader,
                                    SubscriptionUtils subscriptionUtils) {
        this.project = project;
        this.eventEngine = eventEngine;
        this.config = config;
        this.fileProc = fileProc;
        this.entityLoader = entityLoader;
        this.coreAppPropertiesLoader = coreAppPropertiesLoader;
        this.baseSources = baseSources;
        this.typeHandler = typeHandler;
        this.enumLoader = enumLoader;
        this.dbManager = dbManager;
        this.entityDbLoaderFactory = entityDbLoaderFactory;
        this.viewLoader = viewLoader;
        this.console = console;
        this.dataStoreManager = dataStoreManager;
        this.customDbLoader = customDbLoader;
        this.subscriptionUtils = subscriptionUtils;
        // Registering in the constructor lets the @Subscribe handlers receive events as soon as
        // the object exists; stop() is the matching unregister.
        eventEngine.register(this);
    }

    @PostConstruct
    public void init() {

    }

    @PreDestroy
    public void stop() {
        eventEngine.unregister(this);
    }

    @Subscribe
    public void onLoadedBaseSrc(BaseSourcesLoadingEvent event) {
        // Only the end event of a successful base-sources load triggers loading; start events and
        // failed loads are ignored.
        if (event.isStart()) return;
        if (!event.isSuccess()) return;
        // Any exception from any step lands in the catch, so the remaining steps are skipped and
        // EntitiesLoadedEvent is not posted; an ExceptionEvent is posted instead.
        try {
            long start = System.currentTimeMillis();
            // Runs first because loadPersistentEntities requires every relational store to already
            // hold a persistence config; this call sets the main store's config, and
            // loadDataStores sets the additional stores' configs.
            loadMainPersistenceConfig();
            loadDataStores();
            enumLoader.loadBase();
            // Base entities are loaded, populated from sources and linked to parents before any
            // project entity is loaded; the enum base pass runs just before this group, and the
            // project enum pass just before load().
            loadBaseEntities();
            populateBaseEntities();
            setBaseEntitiesParents();
            log.debug("[perf] Base entities loaded in " + (System.currentTimeMillis() - start) + " ms");
            start = System.currentTimeMillis();
            enumLoader.load();
            load();
            log.debug("[perf] Project entities loaded in " + (System.currentTimeMillis() - start) + " ms");
            eventEngine.post(new EntitiesLoadedEvent());
        } catch (Exception e) {
            eventEngine.post(new ExceptionEvent(this, e));
        }
    }

    /**
     * Rebuilds the project's entities from scratch. It loads persistent entities of each
     * relational store, then non-persistent ones, and fills attributes from sources, the database
     * and defaults, in that order. Last, it links parents, and entities whose parent can't be
     * resolved are dropped.
     */
    public void load() {
        log.debug("Loading entities");
        ProjectChangeEvent event = new ProjectChangeEvent(project, this);
        project.getEntities().clear();
        // Only relational stores are scanned here; CustomStore instances have no persistence
        // config to read.
        for (RdbmsStore dataStore : DataStore.getAllRdbms(project)) {
            loadPersistentEntities(dataStore);
        }
        loadNotPersistentEntities();
        populateEntities();
        populateFromDb();
        populateFromDefault();
        setProjectEntitiesParents();
        event.postIfChanged(eventEngine);
    }

    /**
     * For each name in the additional-stores property, a present impl property makes a CustomStore
     * carrying that bean name. Otherwise the store is relational and needs a data source JNDI
     * name. If that name is blank, the store is skipped with a console message and an error log,
     * and the loop goes on to the next name.
     */
    private void loadDataStores() {
        String storesProp = coreAppPropertiesLoader.getOwnProperty("cuba.additionalStores");
        // Cleared on every call, so a store removed from the property no longer appears after a
        // reload.
        project.getDataStores().clear();
        if (StringUtils.isNotBlank(storesProp)) {
            // The context XML is parsed lazily, at most once per call, and reused for all
            // relational stores; it stays unparsed if every store is custom or skipped.
            Element rootEl = null;
            for (String storeName : DataStore.NAMES_SPLITTER.split(storesProp)) {
                String implProp = coreAppPropertiesLoader.getProperty("cuba.storeImpl_" + storeName);
                DataStore dataStore;
                // Only a null impl property selects the relational path.
                if (implProp == null) {
                    String dataSourceJndiNameKey = "cuba.dataSourceJndiName_" + storeName;
                    String dataSourceJndiName = coreAppPropertiesLoader.getProperty(dataSourceJndiNameKey);
                    if (StringUtils.isBlank(dataSourceJndiName)) {
                        String errorMsg =
                                String.format("Additional data store '%s' not loaded. '%s' property not found in '%s' properties files",
                                        storeName, dataSourceJndiNameKey, coreAppPropertiesLoader.getFileNames());
                        eventEngine.post(new ConsoleMessageEvent(errorMsg));
                        log.error(errorMsg);
                        continue;
                    }
                    dataStore = new RdbmsStore(storeName, project);
                    ((RdbmsStore) dataStore).setDataSourceJndiName(dataSourceJndiName);
                    // The persistence config is attached before the DB properties;
                    // loadPersistentEntities later rejects a relational store without one.
                    dataStoreManager.loadOrCreatePersistenceConfig((RdbmsStore) dataStore);
                    Path path = project.files().getTomcatContextXml();
                    if (path == null) {
                        // This propagates out of loadDataStores, so in onLoadedBaseSrc it aborts
                        // the remaining load and becomes an ExceptionEvent.
                        throw new RuntimeException("Unable to parse DB properties: modules/core/web/META-INF/context.xml not found");
                    }
                    if (rootEl == null) {
                        rootEl = StudioXml.parse(path).getDocumentElement();
                    }
                    loadRdbmsStoreProperties(rootEl, (RdbmsStore) dataStore);
                } else {
                    dataStore = new CustomStore(storeName);
                    ((CustomStore) dataStore).setBeanName(implProp);
                }
                project.getDataStores().add(dataStore);
            }
        }
    }

    /**
     * Matches each Resource child of the context root whose name attribute equals the store's JNDI
     * name, and builds DbProperties from its url, username and password, plus a per-store DBMS
     * version property. With no match the store gets no DbProperties from this call; with several
     * matches the last one wins.
     */
    private void loadRdbmsStoreProperties(Element rootEl, RdbmsStore dataStore) {
        for (Element resourceEl : DomUtil.getChildren(rootEl, "Resource")) {
            if (dataStore.getDataSourceJndiName().equals(resourceEl.getAttribute("name"))) {
                String dbmsVersion = coreAppPropertiesLoader.getProperty("cuba.dbmsVersion_" + dataStore.getName());
                DbProperties dbProperties = DbProperties.create(customDbLoader, resourceEl.getAttribute("url"), dbmsVersion);
                dbProperties.setUser(resourceEl.getAttribute("username"));
                dbProperties.setPassword(resourceEl.getAttribute("password"));
                dataStore.setDbProperties(dbProperties);
            }
        }
    }

    private void setProjectEntitiesParents() {
        // Removal is deferred until after the loop so the entity collection is not modified while
        // it is being iterated.
        List<Entity> unlessParentEntities = new ArrayList<>();
        for (Entity entity : project.getEntities()) {
            if (!entityLoader.findAndSetParentEntity(entity)) {
                unlessParentEntities.add(entity);
            }
        }
        for (Entity toRemoveEntity : unlessParentEntities) {
            log.warn("Parent entity not found for: " + toRemoveEntity.getFqn());
            // Unlike base entities, a project entity whose parent can't be found is removed from
            // the model, so it disappears from every later step.
            project.getEntities().remove(toRemoveEntity);
        }
    }

    private void setBaseEntitiesParents() {
        for (BaseProject baseProject : project.allBaseProjects()) {
            for (BaseEntity baseEntity : baseProject.getAllEntities()) {
                String parentClassName = baseEntity.getParentClassName();
                String parentPackage = baseEntity.getParentPackage();
                // An entity lacking either the parent class name or the parent package is treated
                // as having no parent and left untouched.
                if (Strings.isNullOrEmpty(parentClassName) || Strings.isNullOrEmpty(parentPackage)) {
                    continue;
                }
                // The lookup is restricted to entities of the same data store name, first in the
                // entity's own base project, then in each other base project in allBaseProjects
                // order. The first match wins; with none, the parent stays unset and the entity is
                // kept.
                Entity parent = entityLoader.find(baseProject.getEntitiesOf(baseEntity.getDataStoreName()), parentClassName, parentPackage);
                if (parent != null) {
                    baseEntity.setParent(parent);
                } else {
                    for (BaseProject anotherBaseProject : project.allBaseProjects()) {
                        if (anotherBaseProject == baseProject) continue;
                        parent = entityLoader.find(anotherBaseProject.getEntitiesOf(baseEntity.getDataStoreName()), parentClassName, parentPackage);
                        if (parent != null) {
                            baseEntity.setParent(parent);
                            break;
                        }
                    }
                }
            }
        }
    }

    //to load base jvm model
    public void loadBaseEntities() {
        // Rebuilds each base project's entity list from two sources. Persistent entities come from
        // the persistence configs found by loadBaseDataStoreInfo, resolved against the Global
        // module. Non-persistent entities come from the metadata configs, resolved through
        // baseSources.
        log.debug("Loading base entities sources");

        for (BaseProject baseProject : project.allBaseProjects()) {
            // Cleared before the checks below, so a base project that is then skipped ends up with
            // no entities at all.
            baseProject.getAllEntities().clear();

            BaseModule.Global globalModule = baseProject.getModule(BaseModule.Global.class);
            if (globalModule == null) {
                continue;
            }
            Map<String, String> baseDataStoreInfo = loadBaseDataStoreInfo(baseProject);
            // This continue also skips the metadata-config section further down, so a base project
            // without a persistence config property contributes no non-persistent entities either.
            if (baseDataStoreInfo.isEmpty()) {
                continue;
            }
            // The map is a HashMap, so the order in which config files, and thus entities, are
            // processed is not defined.
            for (Map.Entry<String, String> dataStoreEntry : baseDataStoreInfo.entrySet()) {
                String persistenceConfigRef = dataStoreEntry.getKey();
                Path persistenceConfigPath = globalModule.getReferencePath(persistenceConfigRef);
                // A referenced persistence config that doesn't exist on disk is skipped silently.
                if (!Files.exists(persistenceConfigPath)) {
                    continue;
                }
                Document document = StudioXml.parse(persistenceConfigPath);
                Element rootElement = document.getDocumentElement();
                Element persistenceUnitElement = DomUtil.getChild(rootElement, "persistence-unit");
                for (Element classElement : DomUtil.getChildren(persistenceUnitElement, "class")) {
                    BaseEntity entity = new BaseEntity(baseProject.getArtifactGroup(), baseProject.getName());
                    ClassName className = ClassName.from(classElement.getTextContent());
                    // Path.endsWith compares whole trailing name elements, so
                    // ".../base-persistence.xml" matches but ".../my-base-persistence.xml" does
                    // not; entities in a matching file keep no data store name even if the map
                    // assigns one.
                    if (!persistenceConfigPath.endsWith(COMMON_PERSISTENCE_CONFIG_NAME))
                        entity.setDataStoreName(dataStoreEntry.getValue());
                    entity.setPackageName(className.getPackage());
                    entity.setClassName(className.getSimple());
                    entity.setReference(className.getReference(".java"));
                    entityLoader.loadBaseSource(entity);
                    enumLoader.loadNested(entity);
                    // The entity is not added directly: an AddEntityTask is run through the
                    // project's app lock, whereas the metadata branch below uses EntityAddTask.
                    project.getAppLock().execute(new AddEntityTask(this, baseProject, entity));
                }
            }

            // Metadata refs are resolved through baseSources.getAbsolutePath, unlike persistence
            // refs, and any ref that doesn't resolve is skipped.
            String metadataConfig = baseProject.getProperty(BaseProject.PropertyScope.CORE, "cuba.metadataConfig");
            if (metadataConfig == null) {
                continue;
            }
            for (String metadataConfigRef : CONFIG_SPLITTER.split(metadataConfig)) {
                Path metadataConfigPath = baseSources.getAbsolutePath(metadataConfigRef);
                if (metadataConfigPath == null) {
                    continue;
                }
                Document document = StudioXml.parse(metadataConfigPath);
                Element rootElement = document.getDocumentElement();
                Element metadataModelElement = DomUtil.getChild(rootElement, "metadata-model");
                for (Element classElement : DomUtil.getChildren(metadataModelElement, "class")) {

                    BaseEntity entity = new BaseEntity(baseProject.getArtifactGroup(), baseProject.getName());
                    ClassName className = ClassName.from(classElement.getTextContent());

                    entity.setPackageName(className.getPackage());
                    entity.setClassName(className.getSimple());
                    entity.setReference(className.getReference(".java"));
                    // Non-persistent base entities get no data store name.
                    entity.setNonPersistent(true);
                    entityLoader.loadBaseSource(entity);
                    enumLoader.loadNested(entity);
                    project.getAppLock().execute(new EntityAddTask(this, baseProject, entity));
                }
            }
        }
    }

    /**
     * Maps each persistence config reference to the store it belongs to. Every ref in the main
     * property maps to "_MAIN_", and each additional store without an impl property adds its own
     * ref. For example, main "a.xml b.xml" and store db2 with "c.xml" gives {a.xml=_MAIN_,
     * b.xml=_MAIN_, c.xml=db2}.
     */
    private Map<String, String> loadBaseDataStoreInfo(BaseProject baseProject) {
        String persistenceConfig = baseProject.getProperty(BaseProject.PropertyScope.CORE, "cuba.persistenceConfig");
        if (persistenceConfig == null) {
            // A base project without the main persistence property yields an empty map, which
            // makes loadBaseEntities skip that project entirely.
            return Collections.emptyMap();
        }
        Map<String, String> baseDataStoreInfo = new HashMap<>();
        for (String persistenceConfigRef : CONFIG_SPLITTER.split(persistenceConfig)) {
            baseDataStoreInfo.put(persistenceConfigRef, "_MAIN_");
        }

        String storesProp = baseProject.getProperty(BaseProject.PropertyScope.CORE, "cuba.additionalStores");
        if (StringUtils.isNotBlank(storesProp)) {
            for (String storeName : DataStore.NAMES_SPLITTER.split(storesProp)) {
                String implProp = baseProject.getProperty(BaseProject.PropertyScope.CORE, "cuba.storeImpl_" + storeName);
                if (implProp == null) {
                    String persistenceConfigRef = baseProject.getProperty(BaseProject.PropertyScope.CORE, "cuba.persistenceConfig_" + storeName);
                    if (StringUtils.isNotBlank(persistenceConfigRef)) {
                        // Keys are unique: if a store reuses a ref already present, put overwrites
                        // the earlier store name, including "_MAIN_". Stores with an impl property
                        // or a blank ref add nothing.
                        baseDataStoreInfo.put(persistenceConfigRef, storeName);
                    }
                }
            }
        }
        return baseDataStoreInfo;
    }


    /**
     * Runs only after every base project's entity list has been rebuilt, so all base entities
     * exist before any is populated.
     */
    private void populateBaseEntities() {
        log.debug("Populate base entities");
        for (BaseProject baseProject : project.allBaseProjects()) {
            for (BaseEntity entity : baseProject.getAllEntities()) {
                entityLoader.populate(entity);
            }
        }
    }

    /**
     * Chooses the actual file from the main persistence property via
     * StudioUtils.getActualConfigFile and resolves it against the project's Global module. If the
     * property is empty or the file is absent, it returns without setting a config on the module
     * or the main store.
     */
    private void loadMainPersistenceConfig() {
        List<String> persistenceConfigs = coreAppPropertiesLoader.getProperties("cuba.persistenceConfig");
        if (persistenceConfigs.isEmpty()) {
            log.warn("cuba.persistenceConfig is empty");
            return;
        }
        Module global = project.getModule(Module.Global.class);
        String persistenceFilename = StudioUtils.getActualConfigFile(persistenceConfigs, global);
        Path path = global.getReferencePath(persistenceFilename);

        if (!Files.exists(path)) {
            log.debug("Resource {} not found", path.toString());
            return;
        }

        Path realPath;
        try {
            // toRealPath resolves symbolic links; its IOException is wrapped as unchecked so it
            // reaches onLoadedBaseSrc's catch.
            realPath = path.toRealPath();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        // The same PersistenceConfig instance is set on both the Global module and the main data
        // store, so edits made to its document through either are visible through both.
        PersistenceConfig persistenceConfig = createPersistenceConfig(global, realPath, persistenceFilename);
        global.setPersistenceConfig(persistenceConfig);
        project.getMainDataStore().setPersistenceConfig(persistenceConfig);
    }

    /**
     * Parses the file anew on every call, so each PersistenceConfig gets its own Document.
     */
    public PersistenceConfig createPersistenceConfig(Module module, Path realPath, String path) {
        Document document = StudioXml.parse(realPath);
        return new PersistenceConfig(module, realPath, path, document);
    }

    private void loadPersistentEntities(RdbmsStore dataStore) {
        PersistenceConfig persistenceConfig = dataStore.getPersistenceConfig();
        // A relational store without a persistence config throws here, which aborts the whole
        // load() call rather than just this store.
        Preconditions.checkNotNullArgument(persistenceConfig, "Persistence config is null");

        log.debug("Loading persistent entities from {}", persistenceConfig.getPath());

        Element rootElement = persistenceConfig.getDocument().getDocumentElement();
        Element persistenceUnitElement = DomUtil.getChild(rootElement, "persistence-unit");
        // Each class element's text is taken as a fully qualified class name; the reference is
        // derived from it with a ".java" suffix.
        for (Element classElement : DomUtil.getChildren(persistenceUnitElement, "class")) {
            Entity entity = new Entity();
            ClassName className = ClassName.from(classElement.getTextContent());
            entity.setPackageName(className.getPackage());
            entity.setClassName(className.getSimple());
            entity.setReference(className.getReference(".java"));
            entity.setModule(persistenceConfig.getModule());
            entity.setDataStore(dataStore);
            // The entity is added only after both its source and its nested enums load; any
            // failure is printed to the console and that entity alone is skipped.
            try {
                entityLoader.loadSource(entity);
                enumLoader.loadNested(entity);
                project.getEntities().add(entity);
                // When the check returns false, the rest of this store's classes are skipped, but
                // load() still goes on to the next store and to non-persistent entities.
                if (!subscriptionUtils.checkEntitiesNumber(true))
                    return;
            } catch (Exception e) {
                console.printlnHtml("Error loading entity " + className.getFull() + "<br/>"
                        + StudioUtils.getRootCause(e).toString());
            }
        }
    }

    /**
     * Rebuilds the Global module's metadata configs from the own metadata property and loads each
     * listed class as a non-persistent entity. The kept MetadataConfig objects hold the parsed
     * documents that updateMetadataConfig and removeFromMetadataConfig later edit and write back.
     * If the property is empty, the method returns before clearing, so the previous configs stay.
     */
    private void loadNotPersistentEntities() {
        List<String> metadataConfigs = coreAppPropertiesLoader.getOwnProperties("cuba.metadataConfig");
        if (metadataConfigs.isEmpty()) {
            log.warn("cuba.metadataConfig is empty");
            return;
        }
        final Module global = project.getModule(Module.Global.class);
        global.getMetadataConfigs().clear();
        for (String metadataFilename : metadataConfigs) {
            Path path = global.getReferencePath(metadataFilename);
            // A listed file missing on disk is logged at debug level and skipped; it gets no
            // MetadataConfig.
            if (!Files.exists(path)) {
                log.debug("Resource {} not found", path.toString());
                continue;
            }

            Path realPath;
            try {
                realPath = path.toRealPath();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }

            Document document = StudioXml.parse(path);
            // The config keeps the real path, which is where later edits are written back.
            MetadataConfig metadataConfig = new MetadataConfig(global, realPath, metadataFilename, document);
            global.getMetadataConfigs().add(metadataConfig);

            log.debug("Loading non-persistent entities from {}", metadataFilename);

            Element rootElement = document.getDocumentElement();
            Element persistenceUnitElement = DomUtil.getChild(rootElement, "metadata-model");
            for (Element classElement : DomUtil.getChildren(persistenceUnitElement, "class")) {
                Entity entity = new Entity();
                ClassName className = ClassName.from(classElement.getTextContent());
                entity.setPackageName(className.getPackage());
                entity.setClassName(className.getSimple());
                entity.setReference(className.getReference(".java"));
                entity.setModule(global);
                entity.setNonPersistent(true);
                // The store attribute is optional. When present, it must name a store returned by
                // DataStore.getAll. Otherwise an IllegalStateException is thrown outside the
                // per-entity try, so it ends the whole load() instead of skipping one entity.
                String storeName = classElement.getAttribute("store");
                if (!Strings.isNullOrEmpty(storeName)) {
                    entity.setDataStore(DataStore.getAll(project).stream()
                            .filter(ds -> ds.getName().equals(storeName))
                            .findFirst().orElseThrow(
                                    () -> new IllegalStateException("Data store " + storeName
                                            + " which is used by entity " + entity.getFqn()
                                            + " is not registered in the project")
                            )
                    );
                }
                try {
                    entityLoader.loadSource(entity);
                    enumLoader.loadNested(entity);
                    project.getEntities().add(entity);
                    // Unlike the persistent case, this return leaves the whole method, so any
                    // remaining metadata files are not processed either.
                    if (!subscriptionUtils.checkEntitiesNumber(true))
                        return;
                } catch (Exception e) {
                    console.printlnHtml("Error loading nonpersistent entity " + className.getFull() + "<br/>"
                            + StudioUtils.getRootCause(e).toString());
                }
            }
        }
    }

    private void populateEntities() {
        log.debug("Populate entities");
        for (Entity entity : project.getEntities()) {
            entityLoader.populate(entity);
        }
    }

    /**
     * Skipped entirely in read-only mode or when the database doesn't exist. Only entities of the
     * main data store are filled, all over one connection closed by try-with-resources. An
     * SQLException is posted as an event rather than thrown, so load() still runs the default and
     * parent steps.
     */
    private void populateFromDb() {
        try {
            if (config.isReadOnlyMode())
                return;
            if (!dbManager.dbExists())
                return;
            try (Connection connection = dbManager.getConnection()) {
                DatabaseMetaData metaData = connection.getMetaData();
                EntityDbLoader loader = entityDbLoaderFactory.getEntityDbLoader();
                for (Entity entity : project.getEntitiesOf(project.getMainDataStore())) {
                    loader.populate(metaData, entity);
                }
            }
        } catch (SQLException e) {
            eventEngine.post(new ExceptionEvent(this, e));
        }
    }

    /**
     * Runs after populateFromDb and only replaces the unset marker -1. A BigDecimal attribute with
     * precision -1 and scale 4 ends with precision 19 and scale 4; one with both unset gets 19 and
     * 2.
     */
    private void populateFromDefault() {
        for (Entity e : project.getEntities()) {
            for (EntityAttribute attr : e.getAttributes()) {
                if (attr.getType() == Datatypes.BasicDatatype.BigDecimal) {
                    if (attr.getPrecision() == -1) {
                        attr.setPrecision(19);
                    }
                    if (attr.getScale() == -1) {
                        attr.setScale(2);
                    }
                }
            }
        }
    }

    @Subscribe
    public void onEntityChange(EntityChangeEvent event) {
        // Events whose source is the FileWatcher are ignored, so changes read from edited files
        // are not written back into the configs.
        if (event.getSource() instanceof FileWatcher) return;
        Entity entity = event.getObject();
        Changes changes = event.getChanges();
        // The entity's current persistent flag decides which kind of config is updated;
        // cleanupConfigs then removes it from the other kind when its parent's kind switched.
        if (entity.isNonPersistent()) {
            updateMetadataConfig(entity, changes);
        } else {
            updatePersistenceConfig(entity, changes);
        }
        cleanupConfigs(entity, changes);
    }

    /**
     * When the parent switches between persistent and non-persistent, the entity is removed from
     * the config of its former kind. onEntityChange has already written it into the config of its
     * new kind. A previous or current parent of null means there is nothing to remove.
     */
    private void cleanupConfigs(Entity entity, Changes changes) {
        if (changes.isChanged("parent")) {
            Entity prevParent = changes.getPrev("parent");
            Entity currParent = changes.getCurr("parent");
            if (prevParent == null || currParent == null)
                return;
            boolean prevNonPersistent = prevParent.isNonPersistent();
            boolean currNonPersistent = currParent.isNonPersistent();


            // Equivalent to prevNonPersistent == currNonPersistent: only a switch between the two
            // kinds goes on to the removal.
            if ((prevNonPersistent && currNonPersistent) || (!prevNonPersistent && !currNonPersistent))
                return;

            if (prevNonPersistent) {
                List<MetadataConfig> metadataConfigs = entity.getModule().getMetadataConfigs();
                removeFromMetadataConfig(metadataConfigs, entity.getFqn());
            } else {
                PersistenceConfig persistenceConfig = EntityDesignHelper.getPersistenceConfig(entity);
                removeFromPersistenceConfig(persistenceConfig, entity.getFqn());
            }
        }
    }

    /**
     * Edits one parsed config document and writes it to realPathConfig only when something
     * changed, returning whether it did. Removal deletes every class element with the entity's
     * FQN. A rename rewrites the element holding the old name. Otherwise it makes sure an element
     * exists and, for metadata, syncs the store attribute.
     */
    private boolean updateConfig(Entity entity, Changes changes, Document documentConfig, Path realPathConfig, ConfigUpdateType updateType) {
        boolean updated = false;
        String configElementTagName = updateType.isMetadata() ? "metadata-model" : "persistence-unit";

        Element rootElement = documentConfig.getDocumentElement();
        Element configElement = DomUtil.getChild(rootElement, configElementTagName);
        if (updateType == ConfigUpdateType.PERSISTENCE_REMOVAL) {
            for (Element classEl : DomUtil.getChildren(configElement, "class")) {
                if (entity.getFqn().equals(DomUtil.getText(classEl))) {
                    configElement.removeChild(classEl);
                    updated = true;
                }
            }
        } else if (changes.isChanged("className") || changes.isChanged("packageName")) {
            // A name part that didn't change comes from the entity's current value. For example, a
            // package change from a to b with class Foo unchanged gives old "a.Foo" and new
            // "b.Foo".
            String prevClassName = changes.isChanged("className") ? changes.getPrev("className") : entity.getClassName();
            String prevPackageName = changes.isChanged("packageName") ? changes.getPrev("packageName") : entity.getPackageName();
            String prefFullName = prevPackageName + "." + prevClassName;
            String newFullName = entity.getPackageName() + "." + entity.getClassName();
            Element entityElement = findChildByContent(configElement, prefFullName);
            if (entityElement != null) {
                entityElement.setTextContent(newFullName);
                updated = true;
            } else if (updateType != ConfigUpdateType.METADATA_NOT_LAST) {
                Element newElement = DomUtil.appendChild(configElement, "class");
                newElement.setTextContent(newFullName);
                // Only metadata entries carry a store attribute.
                if (updateType.isMetadata() && entity.getDataStore() != null)
                    newElement.setAttribute("store", entity.getDataStore().getName());
                configElement.appendChild(newElement);
                updated = true;
            }
        } else {
            String fullName = entity.getPackageName() + "." + entity.getClassName();
            Element entityElement = findChildByContent(configElement, fullName);
            if (entityElement == null && updateType != ConfigUpdateType.METADATA_NOT_LAST) {
                entityElement = DomUtil.appendChild(configElement, "class");
                entityElement.setTextContent(fullName);
                configElement.appendChild(entityElement);
            }
            if (entityElement != null && updateType.isMetadata()) {
                if (entity.getDataStore() != null)
                    entityElement.setAttribute("store", entity.getDataStore().getName());
                else
                    entityElement.removeAttribute("store");
            }

            // True whenever the element already existed or was just created, even if nothing in it
            // changed, so the file is rewritten on each change event for a listed entity. It is
            // false only for METADATA_NOT_LAST with no existing entry, which makes the caller try
            // the next config.
            updated = entityElement != null;
        }

        if (updated) {
            String xml = StudioXml.print(documentConfig, project);
            fileProc.writeString(realPathConfig, xml);
        }
        return updated;
    }

    /**
     * Tries the module's metadata configs in list order and stops at the first one that reports an
     * update. With two configs and the entity in neither, the first returns false and the second,
     * being last, appends it. With an empty list nothing is written.
     */
    private void updateMetadataConfig(Entity entity, Changes changes) {
        List<MetadataConfig> metadataConfigs = entity.getModule().getMetadataConfigs();
        for (int i = 0; i < metadataConfigs.size(); i++) {
            MetadataConfig metadataConfig = metadataConfigs.get(i);
            ConfigUpdateType configType = (i == metadataConfigs.size() - 1) ?
                    ConfigUpdateType.METADATA_LAST : ConfigUpdateType.METADATA_NOT_LAST;
            if (updateConfig(entity, changes, metadataConfig.getDocument(), metadataConfig.getRealPath(), configType))
                break;
        }
    }

    @Subscribe
    public void onFileChange(FileChangeEvent event) {
        // File changes are not filtered by source here; each one is handed to
        // PersistenceConfigUpdater and run through the project's app lock.
        project.getAppLock().execute(new PersistenceConfigUpdater(this, event));
    }

    @Subscribe
    public void onEntityRemove(EntityRemoveEvent event) {
        // As in onEntityChange, removals that originate from the FileWatcher are ignored.
        if (event.getSource() instanceof FileWatcher) return;
        Entity entity = event.getObject();
        String fileName = entity.getPackageName() + "." + entity.getClassName();
        if (entity.isNonPersistent()) {
            removeFromMetadataConfig(entity.getModule().getMetadataConfigs(), fileName);
        } else {
            removeFromPersistenceConfig(EntityDesignHelper.getPersistenceConfig(entity), fileName);
        }
    }

    private void updatePersistenceConfig(Entity entity, Changes changes) {
        // On a data store change, the entity is removed from the previous store's config when that
        // store is relational, then added to the new store's config when it is relational. Moving
        // to a custom store therefore only removes it.
        if (changes.isChanged("dataStore")) {
            DataStore prevDataStore = changes.getPrev("dataStore");
            if (prevDataStore != null && prevDataStore instanceof RdbmsStore) {
                PersistenceConfig persistenceConfig = ((RdbmsStore) prevDataStore).getPersistenceConfig();
                updateConfig(entity, changes, persistenceConfig.getDocument(), persistenceConfig.getRealPath(), ConfigUpdateType.PERSISTENCE_REMOVAL);
            }
            if (entity.getDataStore() instanceof RdbmsStore) {
                PersistenceConfig persistenceConfig = ((RdbmsStore) entity.getDataStore()).getPersistenceConfig();
                updateConfig(entity, changes, persistenceConfig.getDocument(), persistenceConfig.getRealPath(), ConfigUpdateType.PERSISTENCE);
            }
        } else {
            // Without a data store change, the config to edit is chosen by
            // EntityDesignHelper.getPersistenceConfig.
            PersistenceConfig persistenceConfig = EntityDesignHelper.getPersistenceConfig(entity);
            updateConfig(entity, changes, persistenceConfig.getDocument(), persistenceConfig.getRealPath(), ConfigUpdateType.PERSISTENCE);
        }
    }

    /**
     * Removes only the first matching entry across the configs, writes only that file, and stops;
     * with a null name or no match, nothing is written.
     */
    private void removeFromMetadataConfig(List<MetadataConfig> metadataConfigs, String fileName) {
        for (MetadataConfig metadataConfig : metadataConfigs) {
            Element rootElement = metadataConfig.getDocument().getDocumentElement();
            Element metadataElement = DomUtil.getChild(rootElement, "metadata-model");
            Element entityElement = null;
            if (fileName != null) {
                entityElement = findChildByContent(metadataElement, fileName);
            }
            if (entityElement != null) {
                metadataElement.removeChild(entityElement);
                String xml = StudioXml.print(metadataConfig.getDocument(), project);
                fileProc.writeString(metadataConfig.getRealPath(), xml);
                break;
            }
        }
    }

    private void removeFromPersistenceConfig(PersistenceConfig persistenceConfig, String fileName) {
        Element rootElement = persistenceConfig.getDocument().getDocumentElement();
        Element persistenceElement = DomUtil.getChild(rootElement, "persistence-unit");
        Element entityElement = null;
        if (fileName != null) {
            entityElement = findChildByContent(persistenceElement, fileName);
        }
        if (entityElement != null) {
            persistenceElement.removeChild(entityElement);
        }
        // The document is printed and written even when no element matched or the name was null.
        String xml = StudioXml.print(persistenceConfig.getDocument(), project);
        fileProc.writeString(persistenceConfig.getRealPath(), xml);
    }

    /**
     * Compares the untrimmed text content of every child element, whatever its tag, and returns
     * the first exact match. An entry "com.x.Foo " with a trailing space does not match
     * "com.x.Foo". content must not be null.
     */
    private Element findChildByContent(Element rootElement, String content) {
        for (Element child : DomUtil.getChildren(rootElement)) {
            if (content.equals(child.getTextContent())) {
                return child;
            }
        }
        return null;
    }

    /**
     * PERSISTENCE_REMOVAL only deletes entries, and METADATA_NOT_LAST only edits entries that
     * already exist; the other two values may also append.
     */
    private enum ConfigUpdateType {
        PERSISTENCE,
        PERSISTENCE_REMOVAL,
        METADATA_NOT_LAST,
        METADATA_LAST;

        /**
         * Selects the metadata-model root tag instead of persistence-unit and enables the store
         * attribute handling in updateConfig.
         */
        private boolean isMetadata() {
            return (this == METADATA_NOT_LAST || this == METADATA_LAST);
        }
    }
}
